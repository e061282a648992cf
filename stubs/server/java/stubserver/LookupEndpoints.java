/*
 * Stand-in server (not app code): the product lookup services, answering from the catalogue
 * (Catalogue, data/catalogue.xml). Replaces the barcode price proxy /Barcode/query on
 * barcode.scanapp.example and api.pricelookup.example (s = source: 1 Amazon item lookup XML, 2 Best Buy
 * products XML, 3 eBay items XML, 5 Best Buy stores near lat/lng JSON, 6 shopping offers JSON, 7 PriceGrabber
 * XML; /Barcode/stores is source 5 too), the review and offer pages and product images it links to, the
 * Google Shopping cookie and result pages (www.google.*), Google Places search (maps.googleapis.com) and
 * the error report (reports.example).
 */
package stubserver;

import static stubserver.StubServer.escape;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LookupEndpoints {

    private static final String BASE = "http://barcode.scanapp.example/Barcode/";
    /** Best Buy's store search covers this many miles around the position. */
    private static final double STORE_RADIUS_MILES = 25;
    /**
     * Store stock goes out this long after the last online offer list: the app keeps store results only once
     * an online offer is in, and its requests are answered in any order here.
     */
    private static final long STOCK_AFTER_OFFERS_MS = 1500;
    private static volatile long lastOffers;

    private static final String[] GOOGLE_HOSTS = {"www.google.com", "www.google.co.uk", "www.google.ca", "www.google.de",
            "www.google.fr", "www.google.co.jp"};

    private LookupEndpoints() {
    }

    static void register(StubServer server) {
        server.route("barcode.scanapp.example", "/Barcode/query", LookupEndpoints::query);
        server.route("api.pricelookup.example", "/Barcode/query", LookupEndpoints::query);
        server.route("barcode.scanapp.example", "/Barcode/stores", LookupEndpoints::query);
        for (String google : GOOGLE_HOSTS) {
            server.route(google, "/shopping", LookupEndpoints::shoppingCookie);
            server.route(google, "/shopping/search", LookupEndpoints::shoppingPage);
            server.route(google, "/shopping/product/", ex -> send(ex, "text/html",
                    "<html><head><title>Product</title></head><body><h1>Offer " + escape(last(ex)) + "</h1></body></html>"));
        }
        server.route("barcode.scanapp.example", "/Barcode/reviews/", LookupEndpoints::reviews);
        server.route("barcode.scanapp.example", "/Barcode/offer/", ex -> send(ex, "text/html",
                "<html><head><title>Offer</title></head><body><h1>Offer " + escape(last(ex)) + "</h1></body></html>"));
        server.route("barcode.scanapp.example", "/Barcode/images/", ex -> StubServer.sendFile(ex,
                StubServer.data("lookup/images/" + new File(last(ex)).getName()), "image/png"));
        server.route("maps.googleapis.com", "/maps/api/place/search/json", LookupEndpoints::places);
        server.route("reports.example", "/Barcode/error", ex -> send(ex, "text/plain", "OK"));
    }

    private static void query(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        Catalogue.Product p = Catalogue.find(q.get("q"));
        String s = String.valueOf(q.get("s"));
        if ("5".equals(s)) {
            awaitOffers();
        }
        switch (s) {
            case "1":
                send(ex, "text/xml", amazon(p, q.get("c")));
                break;
            case "2":
                send(ex, "text/xml", bestBuy(p));
                break;
            case "3":
                send(ex, "text/xml", ebay(p, q.get("c")));
                break;
            case "5":
                send(ex, "application/json", stores(p, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))));
                break;
            case "6":
                send(ex, "application/json", shopping(p));
                break;
            case "7":
                send(ex, "text/xml", priceGrabber(p));
                break;
            default:
                StubServer.send(ex, 400, "text/plain", ("unknown source " + s).getBytes(StandardCharsets.UTF_8));
        }
        if (!"5".equals(s)) {
            lastOffers = System.currentTimeMillis();
        }
    }

    private static void awaitOffers() {
        long arrived = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() - Math.max(arrived, lastOffers) < STOCK_AFTER_OFFERS_MS) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String amazon(Catalogue.Product p, String country) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><ItemLookupResponse><Items>");
        if (p != null && !p.offersFrom("Amazon", country).isEmpty()) {
            b.append("<Item><DetailPageURL>").append(escape(p.offersFrom("Amazon", country).get(0).url)).append("</DetailPageURL>")
                    .append("<LargeImage><URL>").append(escape(p.image)).append("</URL></LargeImage>")
                    .append("<ItemAttributes><Title>").append(escape(p.title)).append("</Title></ItemAttributes>")
                    .append("<EditorialReview><Content>").append(escape(p.description)).append("</Content></EditorialReview>")
                    .append("<CustomerReviews><IFrameURL>").append(BASE).append("reviews/").append(p.barcode)
                    .append("</IFrameURL></CustomerReviews>");
            for (Catalogue.Offer o : p.offersFrom("Amazon", country)) {
                // Condition, Amount and CurrencyCode sit straight under Offer here, while the
                // Product Advertising API nests Condition under OfferAttributes and Amount and
                // CurrencyCode under OfferListing's Price.
                b.append("<Offer><Condition>").append(o.condition).append("</Condition><Amount>")
                        .append(Math.round(o.price * 100)).append("</Amount><CurrencyCode>").append(o.currency)
                        .append("</CurrencyCode></Offer>");
            }
            b.append("</Item>");
        }
        return b.append("</Items></ItemLookupResponse>").toString();
    }

    private static String bestBuy(Catalogue.Product p) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><products>");
        if (p != null) {
            for (Catalogue.Offer o : p.offersFrom("Best Buy")) {
                b.append("<product><name>").append(escape(p.title)).append("</name><salePrice>").append(o.price)
                        .append("</salePrice><image>").append(escape(p.image)).append("</image><linkShareAffiliateUrl>")
                        .append(escape(o.url)).append("</linkShareAffiliateUrl></product>");
            }
        }
        return b.append("</products>").toString();
    }

    private static String ebay(Catalogue.Product p, String country) {
        // The reply holds only searchResult and its items, without the ack element that the
        // Finding API puts in each response.
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><findItemsByProductResponse><searchResult>");
        if (p != null) {
            for (Catalogue.Offer o : p.offersFrom("eBay", country)) {
                b.append("<item><title>").append(escape(p.title)).append("</title><subtitle>").append(escape(p.description))
                        .append("</subtitle><galleryURL>").append(escape(p.image)).append("</galleryURL><viewItemURL>")
                        .append(escape(o.url)).append("</viewItemURL><sellingStatus><currentPrice currencyId=\"")
                        .append(o.currency).append("\">").append(o.price).append("</currentPrice></sellingStatus>")
                        .append("<condition><conditionDisplayName>").append(o.condition)
                        .append("</conditionDisplayName></condition></item>");
            }
        }
        return b.append("</searchResult></findItemsByProductResponse>").toString();
    }

    private static String stores(Catalogue.Product p, double lat, double lng) {
        StringBuilder b = new StringBuilder("{\"stores\":[");
        if (p != null) {
            String sep = "";
            for (Catalogue.Store s : p.stores) {
                double miles = Catalogue.miles(lat, lng, s.lat, s.lng);
                if (!s.source.equals("Best Buy") || miles > STORE_RADIUS_MILES) {
                    continue;
                }
                b.append(sep).append("{\"address\":").append(json(s.address)).append(",\"lat\":\"").append(s.lat)
                        .append("\",\"lng\":\"").append(s.lng).append("\",\"phone\":").append(json(s.phone))
                        .append(",\"distance\":\"").append(String.format(Locale.US, "%.2f", miles))
                        .append("\",\"products\":[{\"inStoreAvailability\":").append(s.available).append("}]}");
                sep = ",";
            }
        }
        return b.append("]}").toString();
    }

    private static String shopping(Catalogue.Product p) {
        StringBuilder b = new StringBuilder("{");
        if (p != null) {
            List<Catalogue.Offer> offers = p.offersFrom("Google");
            for (int i = 0; i < offers.size(); i++) {
                Catalogue.Offer o = offers.get(i);
                b.append(i == 0 ? "" : ",").append('"').append(i).append("\":{\"productname\":").append(json(p.title))
                        .append(",\"storename\":").append(json(o.seller)).append(",\"price\":\"").append(o.price)
                        .append("\",\"currency\":").append(json(o.currency)).append(",\"imageurl\":").append(json(p.image))
                        .append(",\"producturl\":").append(json(o.url)).append('}');
            }
        }
        return b.append('}').toString();
    }

    private static String priceGrabber(Catalogue.Product p) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><response>");
        if (p != null && !p.offersFrom("PriceGrabber").isEmpty()) {
            b.append("<title>").append(escape(p.title)).append("</title>");
            for (Catalogue.Offer o : p.offersFrom("PriceGrabber")) {
                b.append("<offer><price>$").append(String.format(Locale.US, "%,.2f", o.price)).append("</price><quality>")
                        .append(o.condition).append("</quality><url>").append(escape(o.url)).append("</url><retailer>")
                        .append(escape(o.seller)).append("</retailer><image_large>").append(escape(p.image))
                        .append("</image_large></offer>");
            }
        }
        return b.append("</response>").toString();
    }

    /** The shopping start page: sets the session cookie that the result pages expect. */
    private static void shoppingCookie(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("Set-Cookie", "NID=" + Integer.toHexString(String.valueOf(StubServer.query(ex).get("q")).hashCode())
                + "; Path=/");
        send(ex, "text/html", "<html><body><form action=\"/shopping/search\"><input name=\"q\"></form></body></html>");
    }

    /**
     * A shopping result page: the offers of source "Google", ten a page from start, one element of class
     * "product" each (title link, desc, price inside condition, seller with its rating, image). Without the
     * start page's session cookie the page lists no offers.
     */
    private static void shoppingPage(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        Catalogue.Product p = Catalogue.find(q.get("q"));
        int start = q.get("start") == null ? 0 : Integer.parseInt(q.get("start"));
        StringBuilder b = new StringBuilder("<html><head><title>Shopping</title></head><body><div id=\"results\">");
        boolean session = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("NID=");
        List<Catalogue.Offer> offers = p == null || !session ? java.util.Collections.<Catalogue.Offer>emptyList() : p.offersFrom("Google");
        for (int i = start; i < offers.size() && i < start + 10; i++) {
            Catalogue.Offer o = offers.get(i);
            String price = String.format(Locale.US, "$%,.2f", o.price);
            b.append("<div class=\"product\"><img id=\"img").append(i).append("\" src=\"").append(escape(p.image))
                    .append("\"><a class=\"title\" href=\"/shopping/product/").append(p.barcode).append('-').append(i)
                    .append("\">").append(escape(p.title)).append("</a><div class=\"desc\">").append(escape(p.description))
                    .append("</div><div class=\"condition\"><span class=\"price\">").append(price).append("</span>")
                    .append(o.condition.equals("Used") ? " used" : "").append("</div><div class=\"seller\">from ")
                    .append(escape(o.seller)).append("<span class=\"rating\">4 stars</span></div></div>");
        }
        send(ex, "text/html", b.append("</div></body></html>").toString());
        lastOffers = System.currentTimeMillis();
    }

    /** The review page of a product, in the layout of the store's review frame. */
    private static void reviews(HttpExchange ex) throws IOException {
        Catalogue.Product p = Catalogue.find(last(ex));
        if (p == null) {
            StubServer.send(ex, 404, "text/plain", "no such product".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = p.reviewCount == 0
                ? "<h1>Customer Reviews</h1><div>Customer Reviews</div><h1>Customer Reviews</h1>There are no customer reviews yet.<br />"
                : "<h1>Customer Reviews</h1><div>Customer Reviews<span>" + escape(p.title) + "</span><span>("
                        + String.format(Locale.US, "%,d", p.reviewCount) + ")</span><span>" + p.stars
                        + " out of 5 stars</span></div>";
        send(ex, "text/html", "<html><body>" + body + "</body></html>");
    }

    /** Places search: the catalogue's places whose name starts with name, within radius metres of location. */
    private static void places(HttpExchange ex) throws IOException {
        // The key and sensor parameters are not read, any radius is taken, and a missing location,
        // radius or name makes the request fail, whereas the Places API caps the radius at 50000
        // metres and answers a missing key or parameter with the status REQUEST_DENIED or
        // INVALID_REQUEST.
        Map<String, String> q = StubServer.query(ex);
        String[] location = q.get("location").split(",");
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        double radiusMiles = Double.parseDouble(q.get("radius")) / 1609.344;
        String name = q.get("name").toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder("{\"results\":[");
        String sep = "";
        int n = 0;
        for (Catalogue.Place p : Catalogue.places()) {
            if (!p.name.toLowerCase(Locale.ROOT).startsWith(name) || Catalogue.miles(lat, lng, p.lat, p.lng) > radiusMiles) {
                continue;
            }
            b.append(sep).append("{\"name\":").append(json(p.name)).append(",\"vicinity\":").append(json(p.vicinity))
                    .append(",\"reference\":\"ref").append(n++).append("\",\"types\":[");
            String[] types = p.types.split(",");
            for (int i = 0; i < types.length; i++) {
                b.append(i == 0 ? "" : ",").append(json(types[i]));
            }
            b.append("],\"geometry\":{\"location\":{\"lat\":").append(p.lat).append(",\"lng\":").append(p.lng).append("}}}");
            sep = ",";
        }
        send(ex, "application/json", b.append("],\"status\":\"").append(n == 0 ? "ZERO_RESULTS" : "OK").append("\"}").toString());
    }

    private static String last(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        StubServer.send(ex, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
