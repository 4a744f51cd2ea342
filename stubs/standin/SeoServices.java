// Stand-in for the outside services the SEO tools call by fixed URL, written for this project:
// the Alexa site-info page (http://www.alexa.com/siteinfo/), the social count endpoints of
// Facebook, LinkedIn, StumbleUpon, Pinterest and Google+ (share.yandex.ru), and the W3C HTML
// validator (https://validator.w3.org/check). They are retired or can't be had, so this one
// local HTTP server answers each of them in the format the app's parsers read.
//
// What it answers comes from its input: the rank and social figures from a data file of sites
// that the run supplies, and the validator's counts from a real check of the page it fetches.
// It listens on 127.0.0.1, port 80 (http) and 443 (https, with the key in the given PKCS12 key
// store), so the run must point the services' host names at 127.0.0.1 and trust that key's
// certificate, e.g. -Djdk.net.hosts.file=<hosts> -Djavax.net.ssl.trustStore=<p12>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.ParseError;
import org.jsoup.parser.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The data file holds one "site field value" per line ('#' starts a comment). site is the host
 * name without "www." and without a port; list fields (country, keyword, linkIn, related,
 * upstream, subdomain) repeat, one entry a line, with the columns of an entry separated by '|'.
 * Fields: globalRank, rankChange, rankImproved (true/false), bounceRate, bounceRateChange,
 * pageViews, pageViewsChange, timeOnSite, timeOnSiteChange, searchPercent, searchPercentChange,
 * linksInCount, loadSpeed; facebookShares, facebookLikes, facebookComments, linkedinShares,
 * stumbleuponViews, pinterestPins, googlePlusShares. A site or field not in the file is
 * answered without that figure, as the real services answered for an unknown site.
 */
public final class SeoServices implements HttpHandler {

    private final Map<String, Map<String, List<String>>> sites;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private SeoServices(File sitesFile, File keyStore, char[] password) throws IOException {
        sites = readSites(sitesFile);
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (Exception e) {
            http.stop(0);
            https.stop(0);
            throw new IOException("Key store " + keyStore + ": " + e, e);
        }
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this);
            server.setExecutor(executor);
            server.start();
        }
    }

    /** Starts the server; it answers until stop(). */
    public static SeoServices start(File sitesFile, File keyStore, char[] password) throws IOException {
        return new SeoServices(sitesFile, keyStore, password);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: the data file of sites, the PKCS12 key store and its password. */
    public static void main(String[] args) throws IOException {
        start(new File(args[0]), new File(args[1]), args[2].toCharArray());
        System.out.println("SEO services stand-in answering on 127.0.0.1:80 and :443");
    }

    private static Map<String, Map<String, List<String>>> readSites(File file) throws IOException {
        Map<String, Map<String, List<String>>> sites = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 3) throw new IOException("Not \"site field value\": " + line);
            sites.computeIfAbsent(siteKey(parts[0]), k -> new HashMap<>())
                    .computeIfAbsent(parts[1], k -> new ArrayList<>()).add(parts[2]);
        }
        return sites;
    }

    /** "http://www.Example.com:8080/a" or "www.example.com/a" gives "example.com". */
    private static String siteKey(String urlOrDomain) {
        String s = urlOrDomain.replaceFirst("^[a-zA-Z]+://", "");
        s = s.split("[/?#]", 2)[0];
        if (!s.startsWith("[")) s = s.split(":", 2)[0];
        s = s.toLowerCase();
        return s.startsWith("www.") ? s.substring(4) : s;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = siteKey(String.valueOf(exchange.getRequestHeaders().getFirst("Host")));
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath();
            Map<String, String> query = query(uri.getRawQuery());
            String url = query.containsKey("url") ? query.get("url") : query.get("urls");
            if (host.equals("alexa.com") && path.startsWith("/siteinfo/")) {
                send(exchange, 200, "text/html", alexaPage(site(path.substring("/siteinfo/".length()))));
            } else if (host.equals("api.facebook.com") && path.equals("/restserver.php") && url != null) {
                send(exchange, 200, "text/xml", facebook(site(url)));
            } else if (host.equals("linkedin.com") && path.equals("/countserv/count/share") && url != null) {
                String n = first(site(url), "linkedinShares");
                send(exchange, 200, "text/plain", "{" + (n != null ? "\"count\":" + n + "," : "")
                        + "\"url\":\"" + json(url) + "\"}");
            } else if (host.equals("stumbleupon.com") && path.equals("/services/1.01/badge.getinfo") && url != null) {
                String n = first(site(url), "stumbleuponViews");
                send(exchange, 200, "text/plain", "{\"result\":{\"url\":\"" + json(url) + "\","
                        + (n != null ? "\"in_index\":true,\"views\":" + n + "," : "\"in_index\":false,")
                        + "\"publicid\":\"\"},\"success\":true}");
            } else if (host.equals("api.pinterest.com") && path.equals("/v1/urls/count.json") && url != null) {
                String n = first(site(url), "pinterestPins");
                send(exchange, 200, "application/json", "receiveCount({\"url\":\"" + json(url) + "\""
                        + (n != null ? ",\"count\":" + n : "") + "})");
            } else if (host.equals("share.yandex.ru") && path.equals("/gpp.xml") && url != null) {
                String n = first(site(url), "googlePlusShares");
                send(exchange, 200, "text/plain", n != null ? "\"" + n + "\"" : "");
            } else if (host.equals("validator.w3.org") && path.equals("/check") && url != null) {
                send(exchange, 200, "text/html", validate(url));
            } else {
                send(exchange, 404, "text/plain", "Not a service of the SEO stand-in: " + host + path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private Map<String, List<String>> site(String urlOrDomain) {
        Map<String, List<String>> site = sites.get(siteKey(urlOrDomain));
        return site != null ? site : new HashMap<String, List<String>>();
    }

    private static String first(Map<String, List<String>> site, String field) {
        List<String> values = site.get(field);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String[]> rows(Map<String, List<String>> site, String field) {
        List<String[]> rows = new ArrayList<>();
        List<String> values = site.get(field);
        if (values != null) for (String v : values) rows.add(v.split("\\|", -1));
        return rows;
    }

    /** A site-info page in Alexa's markup, with only the sections the site has data for. */
    private static String alexaPage(Map<String, List<String>> site) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>Site overview</title></head><body>");
        String rank = first(site, "globalRank");
        if (rank != null) {
            b.append("<span data-cat=\"globalRank\"><strong class=\"metrics-data\">").append(esc(rank)).append("</strong>");
            String change = first(site, "rankChange");
            if (change != null) {
                boolean improved = Boolean.parseBoolean(first(site, "rankImproved"));
                b.append("<span class=\"change-wrapper\" title=\"Global rank ")
                        .append(improved ? "improved" : "declined").append(" over the last 3 months\">")
                        .append(esc(change)).append("</span>");
            }
            b.append("</span>");
        }
        metric(b, site, "bounce_percent", "Bounce Rate", "bounceRate", "bounceRateChange");
        metric(b, site, "pageviews_per_visitor", "Daily Pageviews per Visitor", "pageViews", "pageViewsChange");
        metric(b, site, "time_on_site", "Daily Time on Site", "timeOnSite", "timeOnSiteChange");
        String search = first(site, "searchPercent");
        if (search != null) {
            String change = first(site, "searchPercentChange");
            b.append("<span data-cat=\"search_percent\"><div><strong>").append(esc(search)).append("</strong>")
                    .append(change != null ? "<span>" + esc(change) + "</span>" : "").append("</div></span>");
        }
        table(b, "demographics_div_country_table", rows(site, "country"), false);
        table(b, "keywords_top_keywords_table", rows(site, "keyword"), true);
        String linksIn = first(site, "linksInCount");
        if (linksIn != null) {
            b.append("<section id=\"linksin-panel-content\"><div><span><div><span>").append(esc(linksIn))
                    .append("</span></div></span></div></section>");
        }
        List<String[]> links = rows(site, "linkIn");
        if (!links.isEmpty()) {
            b.append("<table id=\"linksin_table\"><tbody>");
            for (String[] row : links) {
                b.append("<tr>");
                for (String cell : row) {
                    b.append("<td><span><a href=\"/siteinfo/").append(esc(cell)).append("\">")
                            .append(esc(cell)).append("</a></span></td>");
                }
                b.append("</tr>");
            }
            b.append("</tbody></table>");
        }
        String speed = first(site, "loadSpeed");
        if (speed != null) {
            b.append("<section id=\"loadspeed-panel-content\"><p>").append(esc(speed)).append("</p></section>");
        }
        table(b, "related_link_table", rows(site, "related"), false);
        table(b, "keywords_upstream_site_table", rows(site, "upstream"), false);
        table(b, "subdomain_table", rows(site, "subdomain"), false);
        if (site.isEmpty()) b.append("<p>We don't have data for this site.</p>");
        return b.append("</body></html>").toString();
    }

    /** "Label value 3 months change", the text the app splits into four pieces. */
    private static void metric(StringBuilder b, Map<String, List<String>> site, String cat, String label,
                               String valueField, String changeField) {
        String value = first(site, valueField);
        if (value == null) return;
        String change = first(site, changeField);
        b.append("<span data-cat=\"").append(cat).append("\">").append(label).append(" <strong>").append(esc(value))
                .append("</strong>");
        if (change != null) b.append(" <span>3 months</span> <span>").append(esc(change)).append("</span>");
        b.append("</span>");
    }

    /** Ranked tables ("related", "upstream", "keyword") number their rows as Alexa did: "1.". */
    private static void table(StringBuilder b, String id, List<String[]> rows, boolean orderSpan) {
        if (rows.isEmpty()) return;
        boolean ranked = orderSpan || id.equals("related_link_table") || id.equals("keywords_upstream_site_table");
        b.append("<table id=\"").append(id).append("\"><tbody>");
        for (int i = 0; i < rows.size(); i++) {
            b.append("<tr>");
            String[] row = rows.get(i);
            for (int c = 0; c < row.length; c++) {
                b.append("<td>");
                if (c == 0 && ranked) {
                    b.append(orderSpan ? "<span class=\"table-data-order-number\">" + (i + 1) + ".</span> "
                            : (i + 1) + ". ");
                }
                b.append(esc(row[c])).append("</td>");
            }
            b.append("</tr>");
        }
        b.append("</tbody></table>");
    }

    private static String facebook(Map<String, List<String>> site) {
        String shares = first(site, "facebookShares");
        String likes = first(site, "facebookLikes");
        String comments = first(site, "facebookComments");
        // The real links.getStats answer also carried other fields such as the URL and total and
        // click counts; only the share, like and comment counts are written here, and the
        // link_stat element is left out entirely when the site has none of them.
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><links_getStats_response>");
        if (shares != null || likes != null || comments != null) {
            b.append("<link_stat>");
            if (shares != null) b.append("<share_count>").append(esc(shares)).append("</share_count>");
            if (likes != null) b.append("<like_count>").append(esc(likes)).append("</like_count>");
            if (comments != null) b.append("<comment_count>").append(esc(comments)).append("</comment_count>");
            b.append("</link_stat>");
        }
        return b.append("</links_getStats_response>").toString();
    }

    /**
     * Fetches the page and checks it: each parse error jsoup's HTML parser tracks is an error; the
     * warnings are those the W3C checker gives for a missing html lang and for a script or style
     * type attribute that is the default one.
     */
    private static String validate(String url) {
        StringBuilder items = new StringBuilder();
        int errors = 0, warnings = 0;
        String summary;
        try {
            // Unlike the W3C checker, which runs a full HTML conformance check, this fetches the
            // page itself and counts only jsoup's parse errors plus the two warnings below, so a
            // page the real validator flags can come back clean here.
            String html = Jsoup.connect(url).ignoreContentType(true).execute().body();
            Parser parser = Parser.htmlParser().setTrackErrors(1000);
            Document doc = Jsoup.parse(html, url, parser);
            for (ParseError error : parser.getErrors()) {
                items.append("<li class=\"error\"><p>").append(esc(error.toString())).append("</p></li>");
                errors++;
            }
            Element root = doc.selectFirst("html");
            if (root == null || !root.hasAttr("lang")) {
                items.append("<li class=\"info warning\"><p>Consider adding a lang attribute to the html start tag.</p></li>");
                warnings++;
            }
            for (Element e : doc.select("script[type], style[type]")) {
                String type = e.attr("type").trim().toLowerCase();
                if (type.equals("text/javascript") || type.equals("text/css")) {
                    items.append("<li class=\"info warning\"><p>The type attribute is unnecessary for ")
                            .append(e.tagName()).append(" elements.</p></li>");
                    warnings++;
                }
            }
            summary = errors + " Errors, " + warnings + " warning(s)";
        } catch (IOException e) {
            summary = "Sorry, I am unable to validate this document: " + e.getMessage();
        }
        return "<!DOCTYPE html><html lang=\"en\"><head><title>Validation result</title></head><body><h2>"
                + esc(summary) + "</h2><div id=\"results\"><ol>" + items + "</ol></div></body></html>";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
