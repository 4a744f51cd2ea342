/*
 * Gathers share, like, comment and view counts for a page URL from several public count endpoints
 * and stores them as raw strings. The public constructor queries the endpoints one after another
 * on the calling thread. Each fetch method catches its own failures and falls back to a default,
 * so network errors never stop construction. Every getter passes its stored string through
 * AppUtils.cleanNumber with a Context, and writeToParcel and the Parcel constructor handle the
 * seven counts in the same order.
 */
package eu.selvoza.webtools.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import eu.selvoza.webtools.utils.AppUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * POJO for Social data URLS and social counts
 */
public class SocialData implements Parcelable {

    /**
     * Reads the seven counts in writeToParcel order. The tag and endpoint fields are still set by
     * their initializers, which run before this body even though they are declared below it.
     */
    protected SocialData(Parcel in) {
        facebookLikes = in.readString();
        facebookShares = in.readString();
        facebookComments = in.readString();
        linkedinCount = in.readString();
        googlePlusCount = in.readString();
        pinterestCount = in.readString();
        stumbleUponCount = in.readString();
    }

    public static final Creator<SocialData> CREATOR = new Creator<SocialData>() {
        @Override
        public SocialData createFromParcel(Parcel in) {
            return new SocialData(in);
        }

        @Override
        public SocialData[] newArray(int size) {
            return new SocialData[size];
        }
    };

    private final String tag = SocialData.class.getSimpleName();
    private final String facebookLikes;
    private final String facebookShares;
    private final String facebookComments;

    /**
     * Each endpoint field is a prefix; the page URL is appended URL-encoded as UTF-8.
     */
    private final String facebookApiUrl = "https://api.facebook.com/restserver" +
            ".php?method=links.getStats&urls=";
    private final String linkedinUrl = "https://www.linkedin.com/countserv/count/share?url=";
    private final String linkedinCount;

    private final String yandexUrl = "https://share.yandex.ru/gpp.xml?url=";
    private final String googlePlusCount;

    private final String pinterestUrl = "http://api.pinterest.com/v1/urls/count.json?url=";
    private final String pinterestCount;

    private final String stumbleUponUrl = "http://www.stumbleupon.com/services/1.01/badge.getinfo?url=";
    private final String stumbleUponCount;

    public SocialData(String url) {
        Log.i(tag, "Running...");
        // fetchFacebookCounts returns shares at index 0, likes at index 1 and comments at index 2.
        // Any of them is null if the request fails before it is filled.
        String[] facebookData = fetchFacebookCounts(url);
        this.facebookShares = facebookData[0];
        this.facebookLikes = facebookData[1];
        this.facebookComments = facebookData[2];
        this.linkedinCount = fetchLinkedinCount(url);
        this.stumbleUponCount = fetchStumbleUponCount(url);
        this.pinterestCount = fetchPinterestCount(url);
        this.googlePlusCount = fetchGooglePlusCount(url);
    }

    /**
     * Uses a 20 s timeout. An element missing from the reply yields "" through select().text(),
     * while a failed request leaves all three slots null.
     */
    private String[] fetchFacebookCounts(String url) {
        // re-parse the response with the XML parser, which keeps tag names as they are
        String[] facebookCounts = new String[3];
        try {
            String xml = Jsoup.connect(facebookApiUrl + URLEncoder.encode(url, "UTF-8")).timeout(20 * 1000).get().html();
            Document parsedXML = Jsoup.parse(xml, "UTF-8", Parser.xmlParser());
            // select searches the whole tree, so several matching elements would have their texts
            // joined with spaces.
            facebookCounts[0] = parsedXML.select("share_count").text();
            facebookCounts[1] = parsedXML.select("like_count").text();
            facebookCounts[2] = parsedXML.select("comment_count").text();
        } catch (InterruptedIOException ex) {
            Log.e(tag, "AsyncTask cancelled: " + ex.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "Failed to get facebook data: " + e.getMessage());
        }
        return facebookCounts;
    }

    /**
     * Example: the body text {"count":12,"x":1} splits on the marker into "{" and "12,\"x\":1}",
     * and everything before the first comma gives "12". A missing marker throws
     * ArrayIndexOutOfBoundsException, which is caught, so "0" is kept.
     */
    private String fetchLinkedinCount(String url) {
        String linkedinCount = "0";
        try {
            linkedinCount = Jsoup.connect(linkedinUrl + URLEncoder.encode(url, "UTF-8")).get().body().text().split("\"count\":")[1].split(",")[0];
        } catch (InterruptedIOException ex) {
            Log.e(tag, "AsyncTask cancelled: " + ex.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(tag, "Failed to get LinkedIn data: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "Failed to get LinkedIn data: " + e.getMessage());
        }
        return linkedinCount;
    }

    /**
     * Checks the array length instead of relying on the exception. The text after the "views"
     * marker, up to the next comma and trimmed, becomes the count, and the default stays "0".
     */
    private String fetchStumbleUponCount(String url) {
        String stumbleUponCount = "0";
        try {
            String[] stumbleupon = Jsoup.connect(stumbleUponUrl + URLEncoder.encode(url, "UTF-8")).timeout(10 * 1000).get().body().text().split
                    ("\"views\":");
            if (stumbleupon.length > 1) {
                stumbleUponCount = stumbleupon[1].split(",")[0].trim();
            }
        } catch (InterruptedIOException ex) {
            Log.e(tag, "AsyncTask cancelled: " + ex.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(tag, "Failed to get StumbleUpon data: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "Failed to get StumbleUpon data: " + e.getMessage());
        }
        return stumbleUponCount;
    }

    /**
     * The default here is "" rather than "0". Example: receiveCount({"count":7}) becomes "7})"
     * after the marker split, and splitting on non-digits keeps "7".
     */
    private String fetchPinterestCount(String url) {
        String pinterestCount = "";
        try {
            String pinterest = Jsoup.connect(pinterestUrl + URLEncoder.encode(url, "UTF-8")).ignoreContentType(true).get().body().text();
            // Keeps the digits that follow "count":, up to the first non-digit. A missing marker
            // leaves "".
            pinterestCount = pinterest.split("\"count\":")[1].trim().split("\\D")[0];
        } catch (InterruptedIOException ex) {
            Log.e(tag, "AsyncTask cancelled: " + ex.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.e(tag, "Failed to get PinTrest data: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "Failed to get PinTrest data: " + e.getMessage());
        }
        return pinterestCount;
    }

    /**
     * The whole body text, with every double quote removed, is taken as the count. For example,
     * "5" becomes 5. It uses a 20 s timeout and returns "" on failure.
     */
    private String fetchGooglePlusCount(String url) {
        String googlePlusCount = "";
        try {
            googlePlusCount = Jsoup.connect(yandexUrl + URLEncoder.encode(url, "UTF-8")).timeout(20 * 1000).ignoreContentType(true).get().body()
                    .text();
            if (googlePlusCount.contains("\"")) {
                googlePlusCount = googlePlusCount.replaceAll("\"", "");
            }
        } catch (InterruptedIOException ex) {
            Log.e(tag, "AsyncTask cancelled: " + ex.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "Failed to get Google+ data: " + e.getMessage());
        }

        return googlePlusCount;
    }

    /**
     * All seven getters return the raw strings after AppUtils.cleanNumber, so null and "" results
     * reach that method unchanged.
     */
    public String getFacebookLikes(Context context) {
        return AppUtils.cleanNumber(context, facebookLikes);
    }

    public String getFacebookShares(Context context) {
        return AppUtils.cleanNumber(context, facebookShares);
    }

    public String getFacebookComments(Context context) {
        return AppUtils.cleanNumber(context, facebookComments);
    }

    public String getLinkedInShares(Context context) {
        return AppUtils.cleanNumber(context, linkedinCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStumbleuponViews(Context context) {
        return AppUtils.cleanNumber(context, stumbleUponCount);
    }

    public String getGooglePlusShares(Context context) {
        return AppUtils.cleanNumber(context, googlePlusCount);
    }

    public String getPinterestPins(Context context) {
        return AppUtils.cleanNumber(context, pinterestCount);
    }

    /**
     * The order must match the Parcel constructor: likes, shares, comments, then the linkedin,
     * googlePlus, pinterest and stumbleUpon counts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(facebookLikes);
        dest.writeString(facebookShares);
        dest.writeString(facebookComments);
        dest.writeString(linkedinCount);
        dest.writeString(googlePlusCount);
        dest.writeString(pinterestCount);
        dest.writeString(stumbleUponCount);
    }
}
