/*
 * Fetches one web page with Jsoup and measures it for on-page checks: counts of headings, images,
 * frames, links, inline styles and deprecated tags, a text-to-markup percentage, and the title,
 * meta tags, language and doctype. All the work happens in the public constructor. It parses the
 * page once and hands the same Document to each private extractor, then makes further requests for
 * robots.txt, sitemap.xml, a DNS lookup and the W3C validator report. Only the page fetch and the
 * URL encoding in buildValidatorUrl pass an IOException to the caller; the later network steps
 * catch their own failures and leave false, "" or 0. The finished object is immutable and is
 * passed around as a Parcelable, so the read order must stay the same as the write order.
 */
package eu.selvoza.webtools.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import eu.selvoza.webtools.utils.AppUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * A pojo regarding various on page SEO analysis data such as H1, H2 etc.. and other data, fetched with Jsoup.
 */

public class PageAnalysisData implements Parcelable {

    /**
     * Log tag. Because it is a final field with an initializer, it is also set in the Parcel
     * constructor, so it is never written to the Parcel.
     */
    private final String tag = PageAnalysisData.class.getSimpleName();
    private final String title;
    /**
     * The "charset" key holds the first charset attribute found; every other key is a lowercased
     * name attribute mapped to its lowercased content.
     */
    private final Map<String, String> metaTags;
    private final int h1Count;
    private final int h2Count;
    private final int h3Count;
    private final int h4Count;
    private final int h5Count;
    private final int h6Count;
    // img
    private final int imageCount;
    // img w/o alt
    private final int imagesWithoutAlt;

    // frame
    private final int frameCount;
    // frameset
    private final int framesetCount;
    // noframes
    private final int noframesCount;
    // text size compared to html size (integer percentage e.g. "45")
    private final int textRatio;
    // html, xhtml
    private final String lang;
    // a
    private final int linkCount;
    // deprecated tags
    private final int deprecatedTagCount;
    /**
     * Number of elements of any tag that carry a style attribute, not the number of CSS
     * declarations.
     */
    private final int inlineStyleCount;
    /**
     * The resolved address of the page's host as text, or "" when the URL is malformed or the host
     * can't be resolved.
     */
    private final String serverIp;
    /**
     * The validator check address built from the page URL and returned unchanged by
     * getValidatorUrl.
     */
    private final String validatorUrl;
    /**
     * Both counts stay 0 when the validator report can't be fetched, which looks the same as a
     * report with no findings.
     */
    private final int w3cWarnings;
    private final int w3cErrors;
    // link[rel=icon]
    private final boolean hasFavicon;
    // exists / does not exist
    private final boolean hasRobotsTxt;
    // exists / does not exist
    private final boolean hasSitemap;
    /**
     * True exactly when doctype is non-empty, so a doctype without a public identifier, other than
     * the exact HTML5 form, reads as absent.
     */
    private final boolean hasDoctype;
    /**
     * Holds "HTML5", the doctype's public identifier, or "" when the page has no doctype node.
     */
    private final String doctype;

    /**
     * Runs five network operations one after another on the calling thread: the page, robots.txt,
     * sitemap.xml, the DNS lookup and the validator. Its running time can therefore reach the sum
     * of their timeouts.
     */
    public PageAnalysisData(String url) throws IOException {
        Log.i(tag, "Running...");

        // Uses a fixed browser user agent, a fixed referrer and a 30000 ms timeout. A connection
        // failure or a non-success status throws an IOException here, and the constructor stops
        // before setting any other field.
        Document doc = Jsoup.connect(url).timeout(30000)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.94 Safari/537.36")
                .referrer("http://www.google.com").get();
        this.metaTags = extractMetaTags(doc);
        this.title = extractTitle(doc);

        // countHeadings returns h1 at index 0 through h6 at index 5.
        int[] headingCounts = countHeadings(doc);
        this.h1Count = headingCounts[0];
        this.h2Count = headingCounts[1];
        this.h3Count = headingCounts[2];
        this.h4Count = headingCounts[3];
        this.h5Count = headingCounts[4];
        this.h6Count = headingCounts[5];

        // Index 0 is the number of all img tags, index 1 the number of those without an alt
        // attribute.
        int[] imageCounts = countImages(doc);
        this.imageCount = imageCounts[0];
        this.imagesWithoutAlt = imageCounts[1];

        int[] frameCounts = countFrames(doc);
        this.frameCount = frameCounts[0];
        this.framesetCount = frameCounts[1];
        this.noframesCount = frameCounts[2];

        // Must run against the shared document after the extractors before it, and it clones that
        // document so the ones after it still see the text.
        this.textRatio = computeTextRatio(doc);

        this.linkCount = countLinks(doc);

        this.inlineStyleCount = countInlineStyles(doc);
        this.deprecatedTagCount = countDeprecatedTags(doc);

        this.hasFavicon = detectFavicon(doc);

        this.lang = extractLang(doc);

        this.doctype = extractDoctype(doc);
        this.hasDoctype = !TextUtils.isEmpty(this.doctype);

        // These checks take the original URL string rather than the document, and resolve against
        // its scheme and host.
        this.hasRobotsTxt = checkRobotsTxt(url);
        this.hasSitemap = checkSitemap(url);

        this.serverIp = fetchServerIp(url);

        // w3c validation
        this.validatorUrl = buildValidatorUrl(url);

        // fetchValidatorCounts returns warnings at index 0 and errors at index 1.
        int[] validatorCounts = fetchValidatorCounts(this.validatorUrl);
        this.w3cWarnings = validatorCounts[0];
        this.w3cErrors = validatorCounts[1];

    }

    /**
     * Returns true only for a 200 response. With redirects turned off, a 3xx reply counts as
     * missing, and the status exception Jsoup raises for 4xx or 5xx replies lands in the
     * IOException branch.
     */
    private boolean checkRobotsTxt(String domainUrl) {
        boolean hasRobotsTxt = false;
        try {
            // robots.txt is looked up at the root of the page's host, whatever the page's path.
            domainUrl = new URL(new URL(domainUrl), "/robots.txt").toString();
            hasRobotsTxt = Jsoup.connect(domainUrl).followRedirects(false).execute().statusCode() == HttpURLConnection
                    .HTTP_OK;
        } catch (InterruptedIOException ex) {
            // InterruptedIOException is a subclass of IOException, so its branch has to come first
            // for cancellation to be logged separately.
            Log.e(tag, "AsyncTask cancelled: " + ex.getMessage());
        } catch (IOException ignored) {
        }
        return hasRobotsTxt;
    }

    /**
     * getElementsByTag searches the whole tree, so nested headings are counted too.
     */
    private int[] countHeadings(Document doc) {
        return new int[]{
                doc.getElementsByTag("h1").size(),
                doc.getElementsByTag("h2").size(),
                doc.getElementsByTag("h3").size(),
                doc.getElementsByTag("h4").size(),
                doc.getElementsByTag("h5").size(),
                doc.getElementsByTag("h6").size()
        };
    }

    /**
     * Follows the same rules as checkRobotsTxt: only a 200 reply without a redirect counts as
     * present, and any IOException gives false.
     */
    private boolean checkSitemap(String domainUrl) {
        boolean hasSitemapXml = false;
        try {
            // Same root rule as checkRobotsTxt, producing "<scheme>://<host>/sitemap.xml".
            domainUrl = new URL(new URL(domainUrl), "/sitemap.xml").toString();
            hasSitemapXml = Jsoup.connect(domainUrl).followRedirects(false).execute().statusCode() == HttpURLConnection
                    .HTTP_OK;
        } catch (InterruptedIOException ex) {
            Log.e(tag, "AsyncTask cancelled: " + ex.getMessage());
        } catch (IOException ignored) {
        }
        return hasSitemapXml;
    }

    /**
     * An img with alt="" still has the attribute, so it is not counted as lacking alt text.
     */
    private int[] countImages(Document doc) {
        Elements imgs = doc.getElementsByTag("img");
        int[] imgCounts = new int[2];
        imgCounts[0] = imgs.size();
        int imgWithoutAlt = 0;
        for (Element img : imgs) {
            if (!img.hasAttr("alt")) {
                imgWithoutAlt++;
            }
        }
        imgCounts[1] = imgWithoutAlt;
        return imgCounts;
    }

    /**
     * Resolves the URL's host with InetAddress.getByName and returns that address's text form. The
     * default "" is kept on either caught exception.
     */
    private String fetchServerIp(String urlString) {
        InetAddress hostAddress = null;
        String serverIp = "";
        try {
            URL url = new URL(urlString);
            hostAddress = InetAddress.getByName(url.getHost());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.e(tag, "fetchServerIP UnknownHostException: " + e.getMessage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(tag, "fetchServerIP MalformedURLException: " + e.getMessage());
        }

        if (hostAddress != null && hostAddress.getHostAddress() != null) {
            serverIp = hostAddress.getHostAddress();
        }

        return serverIp;
    }

    /**
     * Returns the frame, frameset and noframes counts at indexes 0, 1 and 2.
     */
    private int[] countFrames(Document doc) {
        return new int[]{
                doc.getElementsByTag("frame").size(),
                doc.getElementsByTag("frameset").size(),
                doc.getElementsByTag("noframes").size()
        };

    }

    /**
     * Only anchors that have an href are counted, so name-only anchors are left out.
     */
    private int countLinks(Document doc) {
        Elements links = doc.select("a[href]");
        return links != null ? links.size() : 0;
    }

    /**
     * Throws only if UTF-8 is unsupported, which is why the constructor declares IOException for
     * this step as well.
     */
    private String buildValidatorUrl(final String url) throws IOException {
        // url is inserted URL-encoded. out=html asks for the HTML report that
        // fetchValidatorCounts parses.
        return "https://validator.w3.org/check?url=" + URLEncoder.encode(url, "UTF-8") + "&out=html";
    }

    /**
     * Returns the visible text length as a rounded percentage of the markup length once text is
     * removed.
     */
    private int computeTextRatio(Document doc) {
        Document cloned = doc.clone();
        Elements elements = cloned.select("*");
        // Removes the text nodes of each element that has own text, leaving tags and attributes
        // behind.
        for (Element e : elements) {
            if (!e.ownText().isEmpty()) {
                for (TextNode tn : e.textNodes()) {
                    tn.remove();
                }
            }
        }

        // Example: 900 characters of text against 2000 characters of markup without text gives
        // round(900 / 2000 × 100) = 45. Text longer than the markup gives a value above 100.
        int htmlLengthWithoutText = cloned.toString().length();
        int htmlTextLength = doc.text().length();

        return Math.round((float) htmlTextLength / htmlLengthWithoutText * 100.0F);
    }

    /**
     * Counts the warning and error list items in the div#results ordered list of the report. On
     * any IOException both slots stay 0.
     */
    private int[] fetchValidatorCounts(String validatorUrl) {
        int[] counts = new int[2];

        try {
            Document document = Jsoup.connect(validatorUrl).get();
            counts[0] = document.select("div#results > ol > li.warning").size();
            counts[1] = document.select("div#results > ol > li.error").size();
        } catch (InterruptedIOException ex) {
            Log.e(tag, "AsyncTask cancelled: " + ex.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return counts;
    }

    /**
     * Sums the element counts of 14 obsolete tags. Each element is counted once, even when it is
     * nested inside another deprecated tag.
     */
    private int countDeprecatedTags(Document doc) {
        Elements applets = doc.getElementsByTag("applet");
        Elements basefont = doc.getElementsByTag("basefont");
        Elements center = doc.getElementsByTag("center");
        Elements dir = doc.getElementsByTag("dir");
        Elements embed = doc.getElementsByTag("embed");
        Elements font = doc.getElementsByTag("font");
        Elements isindex = doc.getElementsByTag("isindex");
        Elements listing = doc.getElementsByTag("listing");
        Elements menu = doc.getElementsByTag("menu");
        Elements plaintext = doc.getElementsByTag("plaintext");
        Elements s = doc.getElementsByTag("s");
        Elements strike = doc.getElementsByTag("strike");
        Elements u = doc.getElementsByTag("u");
        Elements xmp = doc.getElementsByTag("xmp");

        return applets.size() + basefont.size() + center.size() + dir.size()
                + embed.size() + font.size() + listing.size() + isindex.size()
                + menu.size() + s.size() + strike.size() + u.size() + xmp.size()
                + plaintext.size();
    }

    /**
     * getAllElements includes the document root, so a style attribute on any element, including
     * html, is counted.
     */
    private int countInlineStyles(Document doc) {
        Elements allElements = doc.getAllElements();
        int inlineStyles = 0;
        for (Element element : allElements) {
            if (element.hasAttr("style")) {
                inlineStyles++;
            }
        }
        return inlineStyles;
    }

    /**
     * Joins the text of every title element; the result is "" when there is none.
     */
    private String extractTitle(Document doc) {
        return doc.getElementsByTag("title").text();
    }

    private Map<String, String> extractMetaTags(Document doc) {
        Elements elements = doc.select("meta");
        Map<String, String> metaData = new HashMap<>();

        if (elements != null) {
            // Elements.attr returns the value from the first matched element that has the
            // attribute, or "" if none has it.
            String charset = elements.attr("charset");
            metaData.put("charset", charset);

            elements = doc.select("meta");
            // A later tag with the same lowercased name overwrites an earlier one, and a meta
            // named "charset" replaces the entry put just above.
            for (Element element : elements) {
                metaData.put(element.attr("name").toLowerCase(), element.attr("content").toLowerCase());
            }
        }
        return metaData;
    }

    /**
     * Looks only at top-level nodes; if there is more than one DocumentType, the last one decides
     * the result.
     */
    private String extractDoctype(Document doc) {
        List<Node> childNodes = doc.childNodes();
        String doctype = "";
        for (Node node : childNodes) {
            if (node instanceof DocumentType) {
                DocumentType doctypeNode = (DocumentType) node;
                // Only the exact serialized text "<!DOCTYPE html>", in any letter case, maps to
                // "HTML5". Anything else falls back to the public identifier, which may be "".
                if (doctypeNode.toString().equalsIgnoreCase("<!DOCTYPE html>")) {
                    doctype = "HTML5";
                } else {
                    doctype = doctypeNode.attr("publicid");
                }
            }
        }
        return doctype;
    }

    /**
     * Reads the lang attribute of the html element and returns "" when it is missing.
     */
    private String extractLang(Document doc) {
        return doc.select("html").attr("lang");
    }

    /**
     * [rel=icon] matches only a rel value equal to icon, so a link with rel="shortcut icon" does
     * not count.
     */
    private boolean detectFavicon(Document doc) {
        boolean hasFavicon = false;

        if (!doc.select("link[rel=icon]").isEmpty()) {
            hasFavicon = true;
        }
        return hasFavicon;
    }

    public String getTitle(Context context) {
        return AppUtils.cleanText(context, title);
    }

    public Map<String, String> getMetaTags() {
        return metaTags;
    }

    public int getH1Count() {
        return h1Count;
    }

    public String getServerIp(Context context) {
        return AppUtils.cleanText(context, serverIp);
    }

    public int getH2Count() {
        return h2Count;
    }

    public String getLanguage(Context context) {
        return AppUtils.cleanText(context, lang);
    }

    public int getH3Count() {
        return h3Count;
    }

    public String getDoctype(Context context) {
        return AppUtils.cleanText(context, doctype);
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getH4Count() {
        return h4Count;
    }

    public int getH5Count() {
        return h5Count;
    }

    public int getH6Count() {
        return h6Count;
    }

    public int getImgTagCount() {
        return imageCount;
    }

    public int getImgWithoutAltCount() {
        return imagesWithoutAlt;
    }

    public int getTextHtmlRatio() {
        return textRatio;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public int getInlineCssCount() {
        return inlineStyleCount;
    }

    public String getValidatorUrl() {
        return validatorUrl;
    }

    public int getValidationWarningCount() {
        return w3cWarnings;
    }

    public int getValidationErrorCount() {
        return w3cErrors;
    }

    public boolean hasFavicon() {
        return hasFavicon;
    }

    public boolean hasRobotsTxt() {
        return hasRobotsTxt;
    }

    public boolean hasSitemap() {
        return hasSitemap;
    }

    public boolean hasDoctype() {
        return hasDoctype;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getFramesetCount() {
        return framesetCount;
    }

    public int getNoframesCount() {
        return noframesCount;
    }

    public int getDeprecatedTagCount() {
        return deprecatedTagCount;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, with errors before warnings.
     * The map arrives as its size followed by key and value pairs.
     */
    protected PageAnalysisData(Parcel in) {
        title = in.readString();
        int metaTagsSize = in.readInt();
        metaTags = new HashMap<>(metaTagsSize);
        for (int i = 0; i < metaTagsSize; i++) {
            metaTags.put(in.readString(), in.readString());
        }
        h1Count = in.readInt();
        h2Count = in.readInt();
        h3Count = in.readInt();
        h4Count = in.readInt();
        h5Count = in.readInt();
        h6Count = in.readInt();
        imageCount = in.readInt();
        imagesWithoutAlt = in.readInt();
        frameCount = in.readInt();
        framesetCount = in.readInt();
        noframesCount = in.readInt();
        textRatio = in.readInt();
        linkCount = in.readInt();
        inlineStyleCount = in.readInt();
        deprecatedTagCount = in.readInt();
        w3cErrors = in.readInt();
        w3cWarnings = in.readInt();
        validatorUrl = in.readString();
        lang = in.readString();
        serverIp = in.readString();
        hasFavicon = in.readByte() != 0;
        doctype = in.readString();
        hasRobotsTxt = in.readByte() != 0;
        hasSitemap = in.readByte() != 0;
        hasDoctype = in.readByte() != 0;
    }

    /**
     * Any field added or moved here must be moved the same way in the Parcel constructor, or every
     * value after it is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // The size is written first so the reader knows how many key and value pairs follow.
        dest.writeInt(metaTags.size());
        for (Map.Entry<String, String> metaTag : metaTags.entrySet()) {
            dest.writeString(metaTag.getKey());
            dest.writeString(metaTag.getValue());
        }
        dest.writeInt(h1Count);
        dest.writeInt(h2Count);
        dest.writeInt(h3Count);
        dest.writeInt(h4Count);
        dest.writeInt(h5Count);
        dest.writeInt(h6Count);
        dest.writeInt(imageCount);
        dest.writeInt(imagesWithoutAlt);
        dest.writeInt(frameCount);
        dest.writeInt(framesetCount);
        dest.writeInt(noframesCount);
        dest.writeInt(textRatio);
        dest.writeInt(linkCount);
        dest.writeInt(inlineStyleCount);
        dest.writeInt(deprecatedTagCount);
        dest.writeInt(w3cErrors);
        dest.writeInt(w3cWarnings);
        dest.writeString(validatorUrl);
        dest.writeString(lang);
        dest.writeString(serverIp);
        // Booleans are written as one byte, 1 or 0, and read back as byte != 0.
        dest.writeByte((byte) (hasFavicon ? 1 : 0));
        dest.writeString(doctype);
        dest.writeByte((byte) (hasRobotsTxt ? 1 : 0));
        dest.writeByte((byte) (hasSitemap ? 1 : 0));
        dest.writeByte((byte) (hasDoctype ? 1 : 0));
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the protected
     * constructor.
     */
    public static final Creator<PageAnalysisData> CREATOR = new Creator<PageAnalysisData>() {
        @Override
        public PageAnalysisData createFromParcel(Parcel in) {
            return new PageAnalysisData(in);
        }

        @Override
        public PageAnalysisData[] newArray(int size) {
            return new PageAnalysisData[size];
        }
    };
}
