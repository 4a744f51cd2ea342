/*
 * Runs ThemeHelper.formatSource on the current text of an Editable in the background and passes
 * the resulting string to TextCallback on the main thread.
 */
package eu.selvoza.webtools.tasks;

import android.os.AsyncTask;
import android.text.Editable;

import eu.selvoza.webtools.helpers.ThemeHelper;

public class TextFormatTask extends AsyncTask<Void, Void, String> {

    private Editable text;
    private TextCallback callback;

    public TextFormatTask(Editable text, TextCallback callback) {
        this.callback = callback;
        this.text = text;
    }

    protected String formatText(Void... params) {
        // toString copies the text at the moment the background work runs, so later edits to the
        // Editable do not change this result.
        return ThemeHelper.formatSource(text.toString());
    }

    protected void deliverResult(String s) {
        // A cancelled task reports null to the callback instead of the formatted text.
        s = isCancelled() ? null : s;
        callback.onResult(s);
    }

    @Override
    protected String doInBackground(Void... params) {
        return formatText(params);
    }

    @Override
    protected void onPostExecute(String s) {
        deliverResult(s);
    }

    public interface TextCallback {
        void onResult(String string);
    }
}
