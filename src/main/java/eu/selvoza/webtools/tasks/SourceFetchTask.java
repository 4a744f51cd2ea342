/*
 * Downloads a page's source as a list of text lines. It first makes a separate connection whose
 * only job is to report the request properties and response headers. fetchSource normalizes the
 * URL through AppUtils.validateUrl in its mobile or desktop form, runs the header connection, and
 * reads the body through a second connection in readLines only if that step did not fail. When
 * mobile is false, both connections send the same desktop User-Agent. onError, onHeadersLoaded and
 * onRequestPropertiesLoaded are called on the background thread, while onLinesLoaded comes on the
 * main thread.
 */
package eu.selvoza.webtools.tasks;

import android.os.AsyncTask;
import android.util.Log;

import eu.selvoza.webtools.utils.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SourceFetchTask extends AsyncTask<String, Void, ArrayList<String>> {

    private static final String tag = SourceFetchTask.class.getSimpleName();
    private SourceCallback listener;
    /**
     * Written in the background and read by deliverLines; it is set to null when the header step
     * fails with an unknown host or another IOException, which also skips the body read.
     */
    private String resolvedUrl;
    private boolean mobile;

    public SourceFetchTask(boolean mobile, SourceCallback listener) {
        this.mobile = mobile;
        this.listener = listener;
    }

    private ArrayList<String> readLines(String url) {
        InputStream is = null;
        // Returned even after an error, holding whatever lines were read before the failure,
        // possibly none.
        ArrayList<String> content = new ArrayList<>();
        try {
            URLConnection conn = new URL(url).openConnection();
            // Timeouts are in milliseconds: 10 seconds to connect and 20 seconds between reads.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // request the desktop site
            if (!mobile)
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.94 Safari/537.36");

            // Retrieve the response body as an InputStream.
            is = conn.getInputStream();

            // InputStreamReader without a charset decodes with the platform default charset, and
            // readLine drops the line terminators.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                content.add(line);
            }
        } catch (InterruptedIOException e) {
            Log.e(tag, "AsyncTask cancelled: " + e.getMessage());
            listener.onError(e.getMessage());
        } catch (IOException ioe) {
            Log.e(tag, "IOException getting source: " + ioe.getMessage());
            listener.onError(ioe.getMessage());
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {}
            }
        }
        return content;
    }

    protected ArrayList<String> fetchSource(String... url) {
        // Stays null when the header step fails, and deliverLines treats null as nothing to
        // deliver.
        ArrayList<String> lines = null;
        // clean the URL
        resolvedUrl = AppUtils.validateUrl(url[0], mobile);

            try {
                // open connection early to set user agent if desktop site & read the headers
                URL validatedUrl = new URL(resolvedUrl);
                HttpURLConnection headerConnection = (HttpURLConnection) validatedUrl.openConnection();
                headerConnection.setConnectTimeout(10000);
                headerConnection.setReadTimeout(20000);
                if (!mobile)
                    headerConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.94 Safari/537.36");
                // Request properties must be read before the connection is made, since
                // URLConnection throws IllegalStateException for this call once connected;
                // getHeaderFields on the next lines is what connects.
                final Map<String, List<String>> requestProps = headerConnection.getRequestProperties();
                listener.onRequestPropertiesLoaded(requestProps);
                final Map<String, List<String>> responseHeaders = headerConnection.getHeaderFields();
                listener.onHeadersLoaded(responseHeaders);
                headerConnection.disconnect();
            }catch (InterruptedIOException e){
                Log.e(tag, "AsyncTask cancelled: " + e.getMessage());
            }catch (UnknownHostException e1) {
                Log.e(tag, "Unknown host url: " + resolvedUrl + " error: " + e1.getMessage());
                resolvedUrl = null;
                listener.onError(e1.getMessage());
            } catch (IOException e2) {
                Log.e(tag, "IOException reading HTML source: " + e2.getMessage());
                listener.onError(e2.getMessage());
                resolvedUrl = null;
            }

        if (resolvedUrl != null) {
            lines = readLines(resolvedUrl);
        }
        return lines;
    }

    protected void deliverLines(ArrayList<String> linesList) {
        super.onPostExecute(linesList);
        // An empty list, for example from a body read that failed at once, gives no onLinesLoaded
        // call; that failure has already gone to onError.
        if (!isCancelled() && linesList != null && !linesList.isEmpty()) {
            listener.onLinesLoaded(linesList, resolvedUrl);
        }
    }

    @Override
    protected ArrayList<String> doInBackground(String... params) {
        return fetchSource(params);
    }

    @Override
    protected void onPostExecute(ArrayList<String> strings) {
        deliverLines(strings);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public interface SourceCallback {
        void onError(String error);
        void onLinesLoaded(ArrayList<String> linesList, String url);
        void onHeadersLoaded(Map<String, List<String>> headers);
        void onRequestPropertiesLoaded(Map<String, List<String>> properties);
    }
}
