/*
 * Static helpers used across the app: colour darkening, plain-text share intents, tidying numeric
 * and general text for display, probing a typed address over HTTP, clipboard copy with a toast,
 * screen-size and network checks, and reading the WebView user agent. The class keeps no state
 * beyond its log tag. Methods that need resources or system services take a Context from the
 * caller. validateUrl makes its HTTP requests synchronously on whatever thread calls it.
 */
package eu.selvoza.webtools.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import eu.selvoza.webtools.R;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that provides utility methods.
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Private so the class is only used through its static methods.
     */
    private AppUtils() {
    }

    /**
     * Darkens a given colour by 20%.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only brightness changes while hue and saturation are kept. For example, white (value
        // 1.0) becomes 0.8, which is the grey 204,204,204.
        hsv[2] *= 0.8f; // value component
        return Color.HSVToColor(hsv);
    }

    /**
     * Builds an ACTION_SEND intent of type text/plain carrying only EXTRA_TEXT. The caller is left
     * to start it.
     */
    public static Intent createShareIntent(String text) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.setType("text/plain");
        return share;
    }

    /**
     * Same as createShareIntent but also sets EXTRA_SUBJECT, which targets such as mail apps can
     * use as a subject line.
     */
    public static Intent createShareIntentWithSubject(String subject, String message) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.setType("text/plain");
        return share;
    }

    /**
     * Keeps only digits and dots, so "1 234,5 ms" becomes "12345". Null or empty input yields the
     * no-data resource string instead of a number.
     */
    public static String cleanNumber(Context context, String value) {
        String result;
        if (value != null && !TextUtils.isEmpty(value)) {
            result = value.replaceAll("[^\\d.]", "").replaceAll("\u00A0", "");
        } else {
            result = context.getString(R.string.msg_no_data);
        }
        return result;
    }

    public static String validateUrl(final String url, final boolean sendAcceptAll) {
        String returnedUrl = url;
        try {
            new URL(returnedUrl);
        } catch (MalformedURLException e) {
            try {
                // The text has no scheme that parses, even when it contains "http" (e.g.
                // "httpbin.org"), so http:// is added; the redirects below may lead on to https.
                returnedUrl = "http://" + returnedUrl;

                // handle redirects here
                while (true) {
                    //get a connection
                    HttpURLConnection c = (HttpURLConnection) new URL(returnedUrl).openConnection();
                    // Timeouts are in milliseconds: 10 s to connect and 20 s to read.
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(20000);
                    if (!sendAcceptAll) {
                        // Overwrite the default User-Agent
                        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.94 Safari/537.36");
                    }
                    // getHeaderField sends the first request of each round, which only reads
                    // Location; if present, that target becomes the address probed next.
                    String redirect = c.getHeaderField("Location");
                    c.disconnect();
                    if (redirect != null) {
                        returnedUrl = redirect;
                    }
                    //get the new connection
                    c = (HttpURLConnection) new URL(returnedUrl).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(20000);
                    // A second request, without the custom User-Agent, reads the status of the
                    // current address. A 301 or 302 starts another round from there, and any other
                    // status ends the loop.
                    int responseCode = c.getResponseCode();
                    c.disconnect();
                    if (responseCode != HttpURLConnection.HTTP_MOVED_PERM &&
                            responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                        /* assume we've reached our destination
                    or at least the one that is follow-location-able */
                        break;
                    }
                }
            } catch (IOException ioe) {
                Log.e(TAG, "validateURL() error..");
                Log.e(TAG, ioe.getMessage());
            }
        }
        return returnedUrl;
    }

    /**
     * Each value is followed by a newline, the last one too, so "a" and "b" give "a\nb\n". An
     * empty list gives an empty string.
     */
    public static String joinText(final List<Editable> values) {
        StringBuilder str = new StringBuilder();
        for (Editable value : values)
            str.append(value.toString()).append("\n");
        return str.toString();
    }

    /**
     * Uses the legacy android.text.ClipboardManager setText and then confirms with a short toast.
     */
    public static void copyToClipboard(final String value, final Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(value);
        Toast.makeText(context, context.getString(R.string.toast_msg_copied_to_clipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * Tablet specific check method.
     */
    public static boolean isTablet(Activity act) {
        // Works out the physical diagonal in inches from pixels divided by dots per inch. For
        // example, 1200x1920 px at 240 dpi on both axes is 5 by 8 inches, a diagonal of about
        // 9.43, which meets the 6.5 threshold.
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenHeight = dm.heightPixels / dm.ydpi;
        float screenWidth = dm.widthPixels / dm.xdpi;
        double size = Math.sqrt(screenWidth * screenWidth +
                screenHeight * screenHeight);
        return size >= 6.5;
    }

    /**
     * The API 17 call WebSettings.getDefaultUserAgent sits in this nested class and is reached
     * only when getUserAgent's SDK check passes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static class UserAgentApi17 {
        static String getDefaultUserAgent(final Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    /**
     * Get the default user agent from the WebView
     */
    public static String getUserAgent(final Context context) {
        String userAgent;
        // is SDK version >= 17?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = AppUtils.UserAgentApi17.getDefaultUserAgent(context);
        } else {
            try {
                final Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                // set accessible
                constructor.setAccessible(true);
                // The finally block restores accessibility even when newInstance throws, and that
                // exception then reaches the outer catch.
                try {
                    userAgent = constructor.newInstance(context, null).getUserAgentString();
                } finally {
                    // reset the accessible state
                    constructor.setAccessible(false);
                }
            } catch (final Exception e) {
                // get user agent for default implementation as above
                userAgent = new WebView(context).getSettings().getUserAgentString();
            }
        }
        return userAgent;
    }

    /**
     * True only when an active network exists and its type is mobile or Wi-Fi. Any other type
     * (such as Ethernet), no active network, or an exception during the lookup gives false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        try {
            final int[] NETWORK_TYPES = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                for (int networkType : NETWORK_TYPES) {
                    if (networkType == netInfo.getType()) {
                        return true; // network connection
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Removes only non-breaking spaces (U+00A0) and keeps all other text. Null or empty input
     * yields the no-data resource string.
     */
    public static String cleanText(final Context context, final String text) {
        String msg;
        if (text != null && !TextUtils.isEmpty(text)) {
            msg = text.replaceAll("\u00A0", "");
        } else {
            msg = context.getString(R.string.msg_no_data);
        }
        return msg;
    }

    public static String stripProtocol(final String input) {
        String siteUrl = input;
        Pattern p = Pattern.compile("((https?|http):(//)(www.|))", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(siteUrl);
        int i = 0;
        while (m.find()) {
            siteUrl = siteUrl.replaceAll(m.group(i), "").trim();
            i++;
        }
        return siteUrl;
    }
}
