/*
 * Loads one image off the main thread. It asks the shared cache first and only downloads and
 * decodes over HTTP on a miss. Back on the main thread, a non-null result is stored in the cache
 * and shown in the given view. decodeUrl keeps the URL in a field so that showBitmap can later use
 * it as the cache key. A null result from a failed decode or a network error leaves both the cache
 * and the view untouched.
 */
package eu.selvoza.webtools.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import eu.selvoza.webtools.utils.BitmapCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

    private static final String tag = BitmapLoadTask.class.getSimpleName();
    private ImageView imageView;
    private Bitmap bitmap = null;
    /**
     * Set on the background thread by decodeUrl and read on the main thread by showBitmap as the
     * cache key.
     */
    private String url;
    private BitmapCache cache;

    public BitmapLoadTask(BitmapCache cache, ImageView imageView) {
        this.cache = cache;
        this.imageView = imageView;
    }

    /**
     * Returns the cached bitmap for this URL, and only downloads when the cache holds nothing for
     * it. Lookup and network errors are only logged, leaving the result null.
     */
    private Bitmap downloadBitmap(String bmpUrl) {
        bitmap = cache.getBitmap(bmpUrl);
        if (bitmap == null) {
            try {
                URL imageUrl = new URL(bmpUrl);
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                try {
                    // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                    // image, so a bad response ends as a null result rather than an exception; the
                    // finally block disconnects even if reading throws.
                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } catch (UnknownHostException e1) {
                Log.e(tag, e1.toString());
            } catch (IOException e1) {
                Log.e(tag, e1.toString());
            }
        }
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... bitmapUrls) {
        return decodeUrl(bitmapUrls);
    }

    protected Bitmap decodeUrl(String... bitmapUrls) {
        // Only the first URL is used and any others are ignored; an empty argument array throws
        // ArrayIndexOutOfBoundsException.
        url = bitmapUrls[0];
        return downloadBitmap(url);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    protected void showBitmap(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if(bitmap != null){
            // add new bitmap to cache
            cache.putBitmap(url, bitmap);
            if(imageView != null) {
                imageView.setImageBitmap(bitmap);
            }else {
                Log.e(tag, "ImageView is null");
            }

        }
    }
}
