/*
 * Stand-in server (not app code): the title search (Amazon Product Advertising ItemSearch on
 * ecs.amazonaws.<tld>/onca/xml; no key or signature is checked), the popular products list
 * (barcode.example/Barcode/popular) and the Home page's recommendations (barcode.example/Barcode/recommend),
 * all answered from the catalogue (Catalogue, data/catalogue.xml).
 */
package stubserver;

import static stubserver.StubServer.escape;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SearchEndpoints {

    /** Items per ItemSearch page (the stand-in's choice; the catalogue is small). */
    static final int PAGE_SIZE = 2;

    private SearchEndpoints() {
    }

    static void register(StubServer server) {
        for (String tld : new String[] {"com", "co.uk", "jp", "ca", "fr", "de"}) {
            server.route("ecs.amazonaws." + tld, "/onca/xml", SearchEndpoints::itemSearch);
        }
        server.route("barcode.example", "/Barcode/popular", ex -> products(ex, Comparator.comparingInt(p -> -p.reviewCount)));
        server.route("barcode.example", "/Barcode/recommend",
                ex -> products(ex, Comparator.comparingDouble(p -> -Double.parseDouble(p.stars))));
    }

    /** The products whose title holds every word of Keywords, ItemPage by ItemPage. */
    private static void itemSearch(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        // Only Operation and Keywords are read here. SearchIndex, which the real ItemSearch
        // requires, is ignored, and so is ResponseGroup, which picks the returned elements there.
        // Every hit therefore comes back with the same ASIN, image, title and EAN.
        if (!"ItemSearch".equals(q.get("Operation")) || q.get("Keywords") == null) {
            StubServer.send(ex, 400, "text/plain", "ItemSearch with Keywords only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Catalogue.Product> hits = new ArrayList<>();
        for (Catalogue.Product p : Catalogue.products()) {
            boolean all = true;
            for (String word : q.get("Keywords").toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                all &= p.title.toLowerCase(Locale.ROOT).contains(word);
            }
            if (all) {
                hits.add(p);
            }
        }
        int page = q.get("ItemPage") == null ? 1 : Integer.parseInt(q.get("ItemPage"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ItemSearchResponse><Items>")
                .append("<TotalResults>").append(hits.size()).append("</TotalResults><TotalPages>")
                .append((hits.size() + PAGE_SIZE - 1) / PAGE_SIZE).append("</TotalPages>\n");
        // The real ItemSearch gives up to ten items a page; this stub gives PAGE_SIZE.
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < hits.size() && i < page * PAGE_SIZE; i++) {
            Catalogue.Product p = hits.get(i);
            xml.append("<Item><ASIN>").append(p.barcode).append("</ASIN><MediumImage><URL>").append(escape(p.image))
                    .append("</URL></MediumImage><ItemAttributes><Title>").append(escape(p.title)).append("</Title><EAN>")
                    .append(p.barcode).append("</EAN></ItemAttributes></Item>\n");
        }
        xml.append("</Items></ItemSearchResponse>\n");
        StubServer.send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The reviewed products in the given order, each with its cheapest offer's link and price. */
    private static void products(HttpExchange ex, Comparator<Catalogue.Product> order) throws IOException {
        List<Catalogue.Product> list = new ArrayList<>();
        for (Catalogue.Product p : Catalogue.products()) {
            if (p.reviewCount > 0 && !p.offers.isEmpty()) {
                list.add(p);
            }
        }
        list.sort(order);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<products>\n");
        for (Catalogue.Product p : list) {
            Catalogue.Offer best = p.offers.get(0);
            for (Catalogue.Offer o : p.offers) {
                best = o.price < best.price ? o : best;
            }
            xml.append("<product><url>").append(escape(best.url)).append("</url><image_large>").append(escape(p.image))
                    .append("</image_large><title>").append(escape(p.title)).append("</title><price qlty=\"")
                    .append(best.condition.toLowerCase(Locale.ROOT)).append("\">")
                    .append("USD".equals(best.currency) ? "$" : best.currency + " ")
                    .append(String.format(Locale.US, "%.2f", best.price)).append("</price></product>\n");
        }
        xml.append("</products>\n");
        StubServer.send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }
}
