/*
 * Stand-in server (not app code): the deals feeds that the configuration's DealAPIURL names (HotURL,
 * StoreURL, CategoryURL on barcode.scanapp.example/Barcode/deals/...), the deal images and the page a deal's link opens.
 * The deals come from data/deals/deals.tsv; expiry dates are counted from today, so they stay current.
 */
package stubserver;

import static stubserver.StubServer.escape;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class DealsEndpoints {

    private static final String HOST = "barcode.scanapp.example";

    private DealsEndpoints() {
    }

    static void register(StubServer server) {
        server.route(HOST, "/Barcode/deals/hot", ex -> feed(ex, null, null));
        server.route(HOST, "/Barcode/deals/store", ex -> feed(ex, StubServer.query(ex).get("keyword"), null));
        server.route(HOST, "/Barcode/deals/category", ex -> feed(ex, null, StubServer.query(ex).get("keyword")));
        server.route(HOST, "/Barcode/deals/image/", ex -> StubServer.sendFile(ex,
                StubServer.data("deals/images/" + new File(ex.getRequestURI().getPath()).getName()), "image/png"));
        server.route(HOST, "/Barcode/deals/go/", DealsEndpoints::page);
    }

    /** The deals in the feed's XML (deal/DealParser): all, or those of one store or category keyword. */
    private static void feed(HttpExchange ex, String store, String category) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss xmlns:szgd=\"urn:stub:deals\"><channel><title>Deals</title>\n");
        int rank = 0;
        for (String[] d : deals()) {
            if ((store != null && !key(d[2]).equals(key(store))) || (category != null && !d[3].equalsIgnoreCase(category))) {
                continue;
            }
            Calendar expiry = Calendar.getInstance();
            expiry.add(Calendar.DAY_OF_YEAR, Integer.parseInt(d[1]));
            String base = "http://" + HOST + "/Barcode/deals/";
            xml.append("<item><title>").append(escape(d[6])).append("</title><link>").append(base).append("go/").append(d[0])
                    .append("</link><description>").append(escape(d[6])).append("</description>")
                    .append(el("price", d[4])).append(el("merchant", d[2])).append(el("oldprice", d[5]))
                    .append(el("imagelink", base + "image/" + d[3] + ".png")).append(el("category", d[3]))
                    .append(el("expdate", new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(expiry.getTime())))
                    .append(el("instore", "1")).append(el("web", "1")).append(el("dealid", d[0]))
                    .append(el("rank", String.valueOf(++rank))).append("</item>\n");
        }
        xml.append("</channel></rss>\n");
        StubServer.send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A deal's link: a small page with its title, or 404 for an unknown id. */
    private static void page(HttpExchange ex) throws IOException {
        String id = new File(ex.getRequestURI().getPath()).getName();
        for (String[] d : deals()) {
            if (d[0].equals(id)) {
                String html = "<html><body><h1>" + escape(d[6]) + "</h1><p>" + escape(d[2]) + " " + escape(d[4]) + "</p></body></html>";
                StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        StubServer.send(ex, 404, "text/plain", ("no deal " + id).getBytes(StandardCharsets.UTF_8));
    }

    private static java.util.List<String[]> deals() throws IOException {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(StubServer.data("deals/deals.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    /** A store name as a query keyword: lower case, letters and digits only ("Sam's Grocer" = "samsgrocer"). */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static String el(String name, String value) {
        return "<szgd:" + name + ">" + escape(value) + "</szgd:" + name + ">";
    }
}
