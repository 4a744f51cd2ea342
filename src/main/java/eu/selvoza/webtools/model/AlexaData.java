package eu.selvoza.webtools.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import eu.selvoza.webtools.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * AlexaData stores data scraped from the alexa.com webpage analyzer
 */
public class AlexaData implements Parcelable {

    private static final String tag = AlexaData.class.getSimpleName();
    /**
     * Any change text containing this character is treated as a drop by the is...Negative and
     * is...Positive checks.
     */
    private static final CharSequence minusSign = "-";
    private final String baseUrl = "http://www.alexa.com/siteinfo/";
    /**
     * The lists are reassigned only in the constructors. Getters return unmodifiable views of
     * them.
     */
    private List<String> countries = new ArrayList<>();
    private final String rankChange;
    private final String globalRank;
    private List<String> topKeywords = new ArrayList<>();
    private final String bounceRate;
    private List<String> linksIn = new ArrayList<>();
    private final String bounceRateChange;
    private List<String> subdomains = new ArrayList<>();
    private final String pageViews;
    private List<String> upstreamKeywords = new ArrayList<>();
    private final String pageViewsChange;
    private List<String> relatedLinks = new ArrayList<>();
    private final String timeOnSite;
    private final String searchPercent;
    private final String timeOnSiteChange;
    private final String linksInCount;

    private final String searchPercentChange;
    private final String loadSpeed;
    private final String domain;
    private final boolean rankImproved;

    /**
     * Blocking fetch and scrape. Jsoup throws IOException on connection or HTTP failure. A missing
     * page section leaves its String field null, or "" for the links-in count and load speed, and
     * leaves its list empty.
     */
    public AlexaData(String url) throws IOException {
        Log.i(tag, "Running...");
        domain = AppUtils.stripProtocol(url);
        // get the parsed doc object from jsoup
        Document doc = Jsoup.connect(baseUrl + domain).get();
        // parse all countries and add to list
        countries = parseCountries(doc);
        // parse the global rank change
        final String[] globalRankData = parseGlobalRank(doc);
        globalRank = globalRankData[0];
        rankChange = globalRankData[1];
        //parse the bounce rate and change
        final String[] bounceRateData = parseBounceRate(doc);
        bounceRate = bounceRateData[0];
        bounceRateChange = bounceRateData[1];
        // Boolean.valueOf gives true only for "true", in any case. A null or any other value gives
        // false. The flag is the rank's "improved" marker from parseGlobalRank.
        rankImproved = Boolean.valueOf(globalRankData[2]);
        // parse page views and change
        final String[] pageViewsData = parsePageViews(doc);
        pageViews = pageViewsData[0];
        pageViewsChange = pageViewsData[1];
        // parse time on site and change
        final String[] timeOnSiteData = parseTimeOnSite(doc);
        timeOnSite = timeOnSiteData[0];
        timeOnSiteChange = timeOnSiteData[1];
        // parse search % and change
        final String[] searchData = parseSearchPercent(doc);
        searchPercent = searchData[0];
        searchPercentChange = searchData[1];
        // parse all keywords in the list
        topKeywords = parseTopKeywords(doc);
        // parse the total number of links going into the website
        linksInCount = parseLinksInCount(doc);
        // parse the websites that will link into the main domain
        linksIn = parseLinksIn(doc);
        // parse the load speed time
        loadSpeed = parseLoadSpeed(doc);
        // parse related links to the website
        relatedLinks = parseRelatedLinks(doc);
        // parse upstream keywords
        upstreamKeywords = parseUpstreamKeywords(doc);
        // parse all websites subdomains
        subdomains = parseSubdomains(doc);
    }

    /**
     * Delimits the global rank data and change
     *
     * @param doc parsed Jsoup document
     * @return String array containing the rank, rank change and whether the rank improved
     */
    private String[] parseGlobalRank(final Document doc) {
        // A slot stays null when the span, the strong value or the change wrapper is missing. The
        // third slot is "true" when the change title contains "improved" in any case.
        String[] strArray = new String[3];
        final Elements elements = doc.select("span[data-cat=\"globalRank\"]");
        if (elements != null && !elements.isEmpty()) {
            final Element element = elements.first();
            final Elements numberElements = element.select("strong.metrics-data");
            if (numberElements != null && !numberElements.isEmpty()) {
                strArray[0] = numberElements.first().text();
                final Elements changeElements = element.select("span.change-wrapper");
                if (changeElements != null && !changeElements.isEmpty()) {
                    final Element e = changeElements.first();
                    strArray[1] = e.text();
                    strArray[2] = e.attr("title").toLowerCase().contains("improved") ? "true" : "false";
                }
            }
        }
        return strArray;
    }

    /**
     * Parses and adds all countries to a list
     *
     * @param doc parsed Jsoup document
     * @return list of all countries data
     */
    private List<String> parseCountries(final Document doc) {
        List<String> countries = new ArrayList<>();
        // One string per table row. A missing table gives an empty list.
        final Elements elements = doc.select("table#demographics_div_country_table > tbody > tr");
        if (elements != null) {
            for (Element el : elements) {
                String text = el.text();
                // clean any left over HTML code, and unwanted elements
                text = text.replaceAll("\u00a0", "");
                countries.add(text);
            }
        }
        return countries;
    }

    /**
     * Delimiters data to get the bounce rate and change
     *
     * @param doc parsed Jsoup document
     * @return String array containing the bounce rate data from doc::select
     */
    private String[] parseBounceRate(final Document doc) {
        String[] strArray = new String[3];
        // Only the first matching span is used.
        final Elements elements = doc.select("span[data-cat=\"bounce_percent\"]");
        if (elements != null && !elements.isEmpty()) {
            final Element el = elements.first();
            if (el != null) {
                String text = el.text();
                // Splits only at whitespace followed by a digit or '-', e.g. "Rate 45% -2% 3%"
                // gives ["Rate", "45%", "-2%", "3%"]. Slots 1 and 3 are kept. Any other piece
                // count leaves both results null.
                String[] dataArray = text.split("\\s+(?=\\d|-)");
                // check to make sure the split has created 4 elements
                if (dataArray.length == 4) {
                    strArray[0] = dataArray[1];
                    strArray[1] = dataArray[3];
                }
            }
        }
        return strArray;
    }

    /**
     * Delimits the page views data
     *
     * @param doc parsed Jsoup document
     * @return string array of page views and change
     */
    private String[] parsePageViews(final Document doc) {
        // Same split rule as parseBounceRate. Both results stay null unless the text splits into
        // exactly four pieces.
        String[] strArray = new String[2];
        final Elements elements = doc.select("span[data-cat=\"pageviews_per_visitor\"]");
        if (elements != null && !elements.isEmpty()) {
            String text = elements.first().text();
            String[] dataArray = text.split("\\s+(?=\\d|-)");
            // check to make sure the split has created 4 elements
            if (dataArray.length == 4) {
                strArray[0] = dataArray[1];
                strArray[1] = dataArray[3];
            }
        }
        return strArray;
    }

    /**
     * Delimits the time on site data
     *
     * @param doc parsed Jsoup document
     * @return string array of the times and change
     */
    private String[] parseTimeOnSite(final Document doc) {
        String[] strArray = new String[2];
        final Elements elements = doc.select("span[data-cat=\"time_on_site\"]");
        if (elements != null && !elements.isEmpty()) {
            String text = elements.first().text();
            String[] dataArray = text.split("\\s+(?=\\d|-)");
            // check to make sure the split has created 4 elements
            if (dataArray.length == 4) {
                strArray[0] = dataArray[1];
                strArray[1] = dataArray[3];
            }
        }
        return strArray;
    }

    /**
     * Delimits the search percentage and change data
     *
     * @param doc parsed Jsoup document
     * @return string array of the percentage and change
     */
    private String[] parseSearchPercent(final Document doc) {
        String[] strArray = new String[2];
        final Elements searchPercentElements = doc.select("span[data-cat=\"search_percent\"] > div > strong");
        if (searchPercentElements != null && !searchPercentElements.isEmpty()) {
            final Element el = searchPercentElements.first();
            if (el != null) {
                // Removes every '-' from the percentage, so the sign survives only in the change
                // value read below.
                strArray[0] = el.text().replace("-", "");
            }
        }
        // The change is read independently of the percentage, so either one can be null on its
        // own.
        final Elements searchChangeElements = doc.select("span[data-cat=\"search_percent\"] > div > span");
        if (searchChangeElements != null && !searchChangeElements.isEmpty()) {
            final Element el = searchChangeElements.first();
            if (el != null) {
                strArray[1] = el.text();
            }
        }
        return strArray;
    }

    /**
     * Parses and adds the top keywords to the list
     *
     * @param doc parsed Jsoup document
     * @return list of top keywords
     */
    private List<String> parseTopKeywords(final Document doc) {
        List<String> keywords = new ArrayList<>();
        final Elements tableEls = doc.select("table#keywords_top_keywords_table > tbody > tr");
        if (tableEls != null) {
            for (Element el : tableEls) {
                final Elements numberEls = el.select("span.table-data-order-number");
                String text = el.text();
                // clean the list item number
                text = text.replaceFirst(java.util.regex.Pattern.quote(numberEls.text()), "");
                // clean any left over HTML code, and unwanted elements
                text = text.replaceAll("\u00a0", "");
                keywords.add(text);
            }
        }
        return keywords;
    }

    /**
     * Parses and sets the top links entering the domain
     *
     * @param doc parsed Jsoup document
     * @return string value of the links in count
     */
    private String parseLinksInCount(final Document doc) {
        // Returns "" rather than null when the count is missing.
        String totalLinksIn = "";
        final Elements elements = doc.select("section#linksin-panel-content > div > span > div > span");
        if (elements != null && !elements.isEmpty()) {
            Element element = elements.first();
            if (element != null) {
                totalLinksIn = element.text();
            }
        }
        return totalLinksIn;
    }

    /**
     * Parses and adds the top links entering the domain to a list
     *
     * @param doc parsed Jsoup document
     * @return string list of all links entering the domain
     */
    private List<String> parseLinksIn(final Document doc) {
        List<String> urls = new ArrayList<>();
        final Elements elements = doc.select("table#linksin_table > tbody > tr > td > span > a");
        if (elements != null) {
            for (Element el : elements) {
                String url = el.attr("href");
                // clean the url
                url = url.replace("/siteinfo/", "");
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Parses and adds the related links into a list
     *
     * @param doc parsed Jsoup document
     * @return string list of related links
     */
    private List<String> parseRelatedLinks(final Document doc) {
        List<String> links = new ArrayList<>();
        final Elements elements = doc.select("table#related_link_table > tbody > tr");
        if (elements != null) {
            for (Element element : elements) {
                String link = element.text();
                // Removes the leading one- or two-digit rank and its dot, e.g. "12. example.com"
                // becomes " example.com". The leading space is kept.
                link = link.replaceAll("^\\s*\\d{1,2}\\.", "");
                // clean any left over HTML code, and unwanted elements
                link = link.replaceAll("\u00a0", "");
                links.add(link);
            }
        }
        return links;
    }

    /**
     * Parses and adds the upstream keywords into a list
     *
     * @param doc parsed Jsoup document
     * @return string list of upstream keywords
     */
    private List<String> parseUpstreamKeywords(final Document doc) {
        List<String> keywords = new ArrayList<>();
        final Elements elements = doc.select("table#keywords_upstream_site_table > tbody > tr");
        if (elements != null) {
            for (Element element : elements) {
                String keyword = element.text();
                // Same rank stripping as parseRelatedLinks.
                keyword = keyword.replaceAll("^\\s*\\d{1,2}\\.", "");
                // clean any left over HTML code, and unwanted elements
                keyword = keyword.replaceAll("\u00a0", "");
                keywords.add(keyword);
            }
        }
        return keywords;
    }

    /**
     * Parses domain for all subdomains listed on alexa website
     *
     * @param doc parsed Jsoup document
     * @return string list of all the subdomains
     */
    private List<String> parseSubdomains(final Document doc) {
        List<String> subdomains = new ArrayList<>();
        // Each row's text is kept as is, with no rank or U+00A0 removal.
        final Elements elements = doc.select("table#subdomain_table > tbody > tr");
        if (elements != null) {
            for (Element element : elements) {
                subdomains.add(element.text());
            }
        }
        return subdomains;
    }

    /**
     * Parses the page load speed time from the alexa webpage
     *
     * @param doc parsed Jsoup document
     * @return string time to completely load the page
     */
    private String parseLoadSpeed(final Document doc) {
        // Stays "" when the section is missing or a NullPointerException is thrown while reading
        // it.
        String loadSpeed = "";
        try {
            Elements elements = doc.select("section#loadspeed-panel-content > p");
            if (elements != null && !elements.isEmpty()) {
                Element el = elements.first();
                if (el != null) {
                    loadSpeed = el.text();
                }
            }
        } catch (java.lang.NullPointerException ignore) {
            // if this exception is thrown then dont display the load speed stuff
        }
        return loadSpeed;
    }

    public String getRankChange(Context context) {
        // The raw value may be null when the page lacked the section. It is passed to
        // AppUtils.cleanNumber unchanged.
        return AppUtils.cleanNumber(context, rankChange);
    }

    public List<String> getCountries() {
        return Collections.unmodifiableList(countries);
    }

    public String getGlobalRank(Context context) {
        return AppUtils.cleanNumber(context, globalRank);
    }

    public List<String> getTopKeywords() {
        return Collections.unmodifiableList(topKeywords);
    }

    public String getBounceRate(Context context) {
        return AppUtils.cleanNumber(context, bounceRate);
    }

    public List<String> getLinksIn() {
        return Collections.unmodifiableList(linksIn);
    }

    public String getBounceRateChange(Context context) {
        return AppUtils.cleanNumber(context, bounceRateChange);
    }

    public List<String> getSubdomains() {
        return Collections.unmodifiableList(subdomains);
    }

    public String getPageViews(Context context) {
        return AppUtils.cleanNumber(context, pageViews);
    }

    public List<String> getUpstreamKeywords() {
        return Collections.unmodifiableList(upstreamKeywords);
    }

    public String getPageViewsChange(Context context) {
        return AppUtils.cleanNumber(context, pageViewsChange);
    }

    public List<String> getRelatedLinks() {
        return Collections.unmodifiableList(relatedLinks);
    }

    public String getSearchPercent(Context context) {
        return AppUtils.cleanNumber(context, searchPercent);
    }

    public boolean isBounceRateNegative() {
        // False when no change was parsed. True whenever the change text contains '-'.
        return bounceRateChange != null && bounceRateChange.contains(minusSign);
    }

    public String getSearchPercentChange(Context context) {
        // Drops U+00A0 first. A null change is passed on as null.
        final String result = searchPercentChange != null ? searchPercentChange.replaceAll("\u00a0", "") : null;
        return AppUtils.cleanNumber(context, result);
    }

    public boolean isPageViewsPositive() {
        return pageViewsChange != null && !pageViewsChange.contains(minusSign);
    }

    public String getTimeOnSite(Context context) {
        // Time on site goes through cleanText rather than cleanNumber.
        return AppUtils.cleanText(context, timeOnSite);
    }

    public boolean isSearchPercentPositive() {
        return searchPercentChange != null && !searchPercentChange.contains(minusSign);
    }

    public String getTimeOnSiteChange(Context context) {
        return AppUtils.cleanNumber(context, timeOnSiteChange);
    }

    public boolean isPageViewsChangePositive() {
        return pageViewsChange != null && !pageViewsChange.contains(minusSign);
    }

    public boolean isTimeOnSiteChangePositive() {
        return timeOnSiteChange != null && !timeOnSiteChange.contains(minusSign);
    }

    public String getLinksInCount(Context context) {
        return AppUtils.cleanNumber(context, linksInCount);
    }

    public boolean isRankImproved() {
        return rankImproved;
    }

    public String getDomain() {
        return domain;
    }

    public String getLoadSpeed(Context context) {
        return AppUtils.cleanText(context, loadSpeed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly: six lists, then thirteen strings,
        // then one byte.
        dest.writeStringList(this.countries);
        dest.writeStringList(this.topKeywords);
        dest.writeStringList(this.linksIn);
        dest.writeStringList(this.relatedLinks);
        dest.writeStringList(this.upstreamKeywords);
        dest.writeStringList(this.subdomains);
        dest.writeString(this.rankChange);
        dest.writeString(this.globalRank);
        dest.writeString(this.bounceRate);
        dest.writeString(this.bounceRateChange);
        dest.writeString(this.pageViews);
        dest.writeString(this.pageViewsChange);
        dest.writeString(this.timeOnSite);
        dest.writeString(this.timeOnSiteChange);
        dest.writeString(this.linksInCount);
        dest.writeString(this.searchPercent);
        dest.writeString(this.searchPercentChange);
        dest.writeString(this.loadSpeed);
        dest.writeString(this.domain);
        dest.writeByte(rankImproved ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields back in writeToParcel's order. baseUrl is not parcelled because its initializer
     * sets it.
     */
    protected AlexaData(Parcel in) {
        this.countries = in.createStringArrayList();
        this.topKeywords = in.createStringArrayList();
        this.linksIn = in.createStringArrayList();
        this.relatedLinks = in.createStringArrayList();
        this.upstreamKeywords = in.createStringArrayList();
        this.subdomains = in.createStringArrayList();
        this.rankChange = in.readString();
        this.globalRank = in.readString();
        this.bounceRate = in.readString();
        this.bounceRateChange = in.readString();
        this.pageViews = in.readString();
        this.pageViewsChange = in.readString();
        this.timeOnSite = in.readString();
        this.timeOnSiteChange = in.readString();
        this.linksInCount = in.readString();
        this.searchPercent = in.readString();
        this.searchPercentChange = in.readString();
        this.loadSpeed = in.readString();
        this.domain = in.readString();
        // Any non-zero byte reads back as true.
        this.rankImproved = in.readByte() != 0;
    }

    /**
     * Parcel creator which reads the data stored in the parcelable
     */
    public static final Parcelable.Creator<AlexaData> CREATOR = new Parcelable.Creator<AlexaData>() {
        public AlexaData read(Parcel parcel) {
            return new AlexaData(parcel);
        }

        public AlexaData[] createArray(int itemCount) {
            return new AlexaData[itemCount];
        }

        @Override
        public AlexaData createFromParcel(final Parcel parcel) {
            return read(parcel);
        }

        @Override
        public AlexaData[] newArray(final int itemCount) {
            return createArray(itemCount);
        }
    };

}
