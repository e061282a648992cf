/*
 * Stand-in server (not app code): the small product catalogue (stubs/server/data/catalogue.xml) that the
 * price sources, review pages, store and Places searches of the stand-in answer from (LookupEndpoints),
 * shared with the title search.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Catalogue {

    public static final class Offer {
        public String source, seller, currency, condition, url, country;
        public double price;
    }

    public static final class Store {
        public String source, address, phone;
        public double lat, lng;
        public boolean available;
    }

    public static final class Place {
        public String name, vicinity, types;
        public double lat, lng;
    }

    public static final class Product {
        public String barcode, title, image, description;
        public int reviewCount;
        public String stars;
        public final List<Offer> offers = new ArrayList<>();
        public final List<Store> stores = new ArrayList<>();

        public List<Offer> offersFrom(String source) {
            return offersFrom(source, null);
        }

        /** The offers of source; an offer bound to a country is listed only when country names it. */
        public List<Offer> offersFrom(String source, String country) {
            List<Offer> list = new ArrayList<>();
            for (Offer o : offers) {
                if (o.source.equals(source) && (o.country.isEmpty() || o.country.equals(country))) {
                    list.add(o);
                }
            }
            return list;
        }
    }

    private Catalogue() {
    }

    public static List<Product> products() {
        List<Product> products = new ArrayList<>();
        NodeList nodes = root().getElementsByTagName("product");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Product p = new Product();
            p.barcode = e.getAttribute("barcode");
            p.title = e.getAttribute("title");
            p.image = e.getAttribute("image");
            p.description = e.getElementsByTagName("description").item(0).getTextContent();
            Element reviews = (Element) e.getElementsByTagName("reviews").item(0);
            p.reviewCount = Integer.parseInt(reviews.getAttribute("count"));
            p.stars = reviews.getAttribute("stars");
            NodeList offers = e.getElementsByTagName("offer");
            for (int j = 0; j < offers.getLength(); j++) {
                Element o = (Element) offers.item(j);
                Offer offer = new Offer();
                offer.source = o.getAttribute("source");
                offer.seller = o.getAttribute("seller");
                offer.price = Double.parseDouble(o.getAttribute("price"));
                offer.currency = o.getAttribute("currency");
                offer.condition = o.getAttribute("condition");
                offer.url = o.getAttribute("url");
                offer.country = o.getAttribute("country");
                p.offers.add(offer);
            }
            NodeList stores = e.getElementsByTagName("store");
            for (int j = 0; j < stores.getLength(); j++) {
                Element s = (Element) stores.item(j);
                Store store = new Store();
                store.source = s.getAttribute("source");
                store.address = s.getAttribute("address");
                store.phone = s.getAttribute("phone");
                store.lat = Double.parseDouble(s.getAttribute("lat"));
                store.lng = Double.parseDouble(s.getAttribute("lng"));
                store.available = Boolean.parseBoolean(s.getAttribute("available"));
                p.stores.add(store);
            }
            products.add(p);
        }
        return products;
    }

    /** The product whose barcode equals code once leading zeros are ignored (12- and 13-digit forms), or null. */
    public static Product find(String code) {
        if (code == null) {
            return null;
        }
        for (Product p : products()) {
            if (stripZeros(p.barcode).equals(stripZeros(code))) {
                return p;
            }
        }
        return null;
    }

    public static List<Place> places() {
        List<Place> places = new ArrayList<>();
        NodeList nodes = root().getElementsByTagName("place");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            Place p = new Place();
            p.name = e.getAttribute("name");
            p.vicinity = e.getAttribute("vicinity");
            p.types = e.getAttribute("types");
            p.lat = Double.parseDouble(e.getAttribute("lat"));
            p.lng = Double.parseDouble(e.getAttribute("lng"));
            places.add(p);
        }
        return places;
    }

    /** Great-circle distance in miles. */
    public static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String stripZeros(String code) {
        return code.replaceFirst("^0+", "");
    }

    private static Element root() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(StubServer.data("catalogue.xml"))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read catalogue.xml", e);
        }
    }
}
