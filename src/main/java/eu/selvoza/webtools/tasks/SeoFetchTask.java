/*
 * Normalizes a URL and builds an SEOHelper from it in the background, then reports to SeoCallback
 * on the main thread. It sends either the helper with the normalized URL or an error string.
 * fetchSeo returns nothing and leaves its outcome in the seoHelper and errorMessage fields, which
 * deliverSeo reads afterwards.
 */
package eu.selvoza.webtools.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.SEOHelper;
import eu.selvoza.webtools.utils.AppUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

public class SeoFetchTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = SeoFetchTask.class.getSimpleName();
    private SeoCallback callback;
    private Context context;
    private SEOHelper seoHelper;
    private String url;
    /**
     * Set only in the IOException branch; it stays null after an InterruptedIOException.
     */
    private String errorMessage;

    public SeoFetchTask(String url, Context context, SeoCallback callback) {
        this.callback = callback;
        this.url = url;
        this.context = context;
    }

    /**
     * The IOException branch keeps its message for onPostExecute, which runs on the main thread.
     */
    protected Void fetchSeo(Void... params) {
        try {
            // The field is overwritten so that onSeoLoaded receives the normalized URL rather than
            // the one passed in.
            url = AppUtils.validateUrl(url, false);
            seoHelper = new SEOHelper(AppUtils.validateUrl(url, false));
        }catch (InterruptedIOException e){
            Log.e(tag, "AsyncTask cancelled: "+e.getMessage());
        } catch (IOException e1) {
            e1.printStackTrace();
            Log.e(tag, "Failed to fetch data: " + e1.getMessage());
            errorMessage = context.getString(R.string.error_seo_not_fetch_data, e1.getMessage());
        }
        return null;
    }

    /**
     * Any run that leaves seoHelper null sends its error here: the IOException's message when
     * there was one, else the generic error.
     */
    protected void deliverSeo(Void vd) {
        super.onPostExecute(vd);
        if (!isCancelled() && seoHelper != null) {
            callback.onSeoLoaded(seoHelper, url);
        }else {
            callback.onError(errorMessage != null ? errorMessage
                    : context.getString(R.string.error_seo_unknown));
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchSeo(params);
    }

    @Override
    protected void onPostExecute(Void vd) {
        deliverSeo(vd);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public interface SeoCallback {
        void onSeoLoaded(SEOHelper helper, String url);
        void onError(String error);
    }
}
