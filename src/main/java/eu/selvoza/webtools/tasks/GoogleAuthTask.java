/*
 * Fetches an OAuth2 access token for the account connected through the GoogleApiClient, scoped to
 * Plus login, and passes it with any error text to AuthCallback on the main thread. Network
 * failures and unrecoverable auth failures become a localized message in errorMessage. A
 * user-recoverable failure instead launches the resolution activity supplied by Google Play
 * services, with request code 1, leaving both token and message null. recoveryStarted starts from
 * the caller's value, and when it is already true that activity is not launched.
 */
package eu.selvoza.webtools.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import eu.selvoza.webtools.R;

import java.io.IOException;

public class GoogleAuthTask extends AsyncTask<Void, Void, String> {

    private static final String tag = GoogleAuthTask.class.getSimpleName();
    private GoogleApiClient apiClient;
    private Activity activity;
    /**
     * Setting this to true inside fetchToken changes only this instance; the caller's own flag is
     * not changed, so a later task launches recovery again unless the caller passes true.
     */
    private boolean recoveryStarted;
    private AuthCallback callback;
    /**
     * Written on the background thread and read by deliverToken on the main thread; it stays null
     * on success and in the recoverable branch.
     */
    private String errorMessage = null;

    public GoogleAuthTask(GoogleApiClient apiClient, boolean recoveryStarted, Activity activity, AuthCallback callback) {
        this.apiClient = apiClient;
        this.recoveryStarted = recoveryStarted;
        this.activity = activity;
        this.callback = callback;
    }

    protected String fetchToken(Void... params) {
        String token = null;
        try {
            // Retrieve a token for the given account and scopes. Only call this
            // from a background task in which a blocking network call is allowed.
            String scopes = String.format("oauth2:%s", Scopes.PLUS_LOGIN);
            token = GoogleAuthUtil.getToken(activity, Plus.AccountApi.getAccountName(apiClient), scopes);

            Log.i(tag, "Got google auth token");

        } catch (IOException transientEx) {
            // network or server error
            Log.e(tag, "Error authenticating with Google: " + transientEx);
            // The exception's message is substituted into the localized resource string as its
            // format argument.
            errorMessage = activity.getString(R.string.error_tv_network, transientEx.getMessage());
        }catch (UserRecoverableAuthException e) {
            // let the user resolve the error, only once
            Log.w(tag, "Recoverable Google OAuth error: " + e.toString());
            if(!recoveryStarted) {
                recoveryStarted = true;
                Intent recover = e.getIntent();
                // The hosting activity receives the outcome of this screen in onActivityResult
                // with request code 1.
                activity.startActivityForResult(recover, 1);
            }
        } catch (GoogleAuthException authEx) {
            // unrecoverable authentication error
            Log.e(tag, "Error authenticating with Google: " + authEx.getMessage(), authEx);
            errorMessage = activity.getString(R.string.error_tv_google_auth, authEx.getMessage());
        }
        return token;
    }

    protected void deliverToken(String token) {
        // In the branches shown, a null token with a null message means the recoverable branch ran
        // and the user has been sent to resolve it, possibly not by this task.
        callback.onTokenResult(token, errorMessage);
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchToken(params);
    }

    @Override
    protected void onPostExecute(String token) {
        deliverToken(token);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public interface AuthCallback {
        void onTokenResult(String token, String errorMessage);
    }
}
