/*
 * Shows in a WebView the URL stored for the signed-in user under the Firebase "syncs" node, and
 * reloads the page whenever that entry is added or changed. onCreate configures the WebView and
 * starts subscribeToSyncs, whose listener copies each matching snapshot into currentUrl and the
 * chrome-sync preference, then calls loadSite. onDestroy removes that same listener. loadSite
 * chooses the user agent from the request-mobile preference on every load, so pull-to-refresh and
 * the options-menu toggle both reload currentUrl through it. A snackbar warns when the entry has
 * no URL, and a dialog warns when the stored sync preference is off.
 */
package eu.selvoza.webtools.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.FirebaseAuthHelper;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.utils.AppUtils;
import eu.selvoza.webtools.views.CustomSwipeRefreshLayout;

/**
 * Used to show the site user is currently viewing in their browser
 */
public class WebViewActivity extends AppCompatActivity implements CustomSwipeRefreshLayout.CanChildScrollUpCallback {

    private static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Holds the most recent no-site snackbar so that loadSite and onDestroy can dismiss it; each
     * call to showNoSiteSnackbar replaces it.
     */
    private Snackbar snackbar;
    /**
     * Last URL read from the user's sync entry. It stays null until a matching snapshot arrives,
     * or when that snapshot has no url child; while it is null, refresh and the menu toggle leave
     * the page alone.
     */
    private String currentUrl = null;
    /**
     * Time in milliseconds of the previous back press; it starts at 0, so the first press always
     * shows the toast.
     */
    private long lastBackPressTime;
    private WebView webView;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    /**
     * The syncs location and its listener, kept so onDestroy can remove the listener.
     */
    private Firebase syncsRef;
    private ChildEventListener syncsListener;

    /**
     * Loads a specified site into the web view
     * @param url the url to load
     */
    private void loadSite(String url) {
        // The no-site warning no longer applies once a URL is about to load.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(url);
        }

        // When the preference is true the app's own user agent is used, otherwise a fixed desktop
        // browser string. It is set again on every load because the menu toggle can change the
        // preference between loads.
        if (PreferencesHelper.getDefaultBoolean(getString(R.string.pref_key_request_mobile_webview), false, this)) {
            webView.getSettings().setUserAgentString(AppUtils.getUserAgent(this));
        } else {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.94 Safari/537.36");
        }
        webView.loadUrl(url);
    }

    /**
     * Shows a dialog informing user that sync is off
     */
    private void showSyncOffDialog() {
        // show dialog informing user syncs are turned off!
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, ThemeHelper.darkTheme ?
                        R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);
        // The dialog can be cancelled and OK only closes it, so nothing is stored either way.
        builder.setTitle(getString(R.string.alert_title_sync_off))
                .setMessage(getString(R.string.alert_msg_sync_off))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).create().show();
    }

    /**
     * Firebase listener for changes to the url synced from the user's browser
     */
    private void subscribeToSyncs() {
        // The listener is kept in syncsListener so onDestroy can remove exactly this registration
        // from syncsRef.
        syncsRef = DataRepository.getInstance().getFirebase().child("syncs");
        // Firebase calls onChildAdded once for every child already present when the listener is
        // attached, so a sync entry that already exists loads as soon as the activity starts.
        syncsListener = syncsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "Phrase is: " + dataSnapshot.getKey());

                // Only the child whose key equals the signed-in uid is used; when no one is signed
                // in, every event is ignored.
                if (FirebaseAuthHelper.getCurrentUid() != null) {
                    if (dataSnapshot.getKey().equals(FirebaseAuthHelper.getCurrentUid())) {
                        // A missing url child yields null and leads to the snackbar. The active
                        // child is read as a String, and parseBoolean enables the preference only
                        // for "true" in any case; a missing value gives false.
                        currentUrl = (String) dataSnapshot.child("url").getValue();

                        // sync already created by user, update pref
                        PreferencesHelper
                                .setDefaultBoolean(getString(R.string.pref_key_chrome_sync_enabled),
                                        Boolean.parseBoolean((String) dataSnapshot.child("active").getValue()),
                                        WebViewActivity.this);

                        Log.i(TAG, "Url is: " + currentUrl);
                        if (currentUrl == null) {
                            showNoSiteSnackbar();
                        } else {
                            loadSite(currentUrl);
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (FirebaseAuthHelper.getCurrentUid() != null) {
                    if (dataSnapshot.getKey().equals(FirebaseAuthHelper.getCurrentUid())) {
                        // Runs the same steps as onChildAdded, so every later edit of the user's
                        // entry reloads the page or shows the snackbar.
                        currentUrl = (String) dataSnapshot.child("url").getValue();
                        Log.i(TAG, "Url changed to: " + currentUrl);

                        // sync already created by user, update pref
                        PreferencesHelper
                                .setDefaultBoolean(getString(R.string.pref_key_chrome_sync_enabled),
                                        Boolean.parseBoolean((String) dataSnapshot.child("active").getValue()),
                                        WebViewActivity.this);

                        if (currentUrl == null) {
                            showNoSiteSnackbar();
                        } else {
                            loadSite(currentUrl);
                        }
                    }
                }
            }

            // Removal, move and cancellation are ignored, so currentUrl keeps its last value after
            // the entry disappears.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    @Override
    public boolean canChildScrollUp() {
        // The refresh gesture may start only at the top of the page: with scrollY 0 this returns
        // false and pull-to-refresh can begin, while with scrollY 350 the swipe scrolls the page
        // instead.
        return webView.getScrollY() > 0;
    }

    /**
     * Show the snackbar which informs user no url is synced
     */
    public void showNoSiteSnackbar() {
        // LENGTH_INDEFINITE keeps the bar visible until OK, the next loadSite or onDestroy
        // dismisses it. The bar is stored in the field before show so those paths can reach it.
        snackbar = Snackbar.make(webView, getString(R.string.snackbar_msg_no_site_to_display), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.alert_btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(WebViewActivity.this, R.color.colorAccent));
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        // Two presses less than 1000 ms apart close the activity. For example, a press at t=5000
        // with the previous one at 4500 finishes because 5500 > 5000, while a press at t=7000
        // after one at 5000 only shows the toast. The time is recorded after either branch.
        if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
            // double tap to exit
            finish();
        } else {
            Toast.makeText(this, R.string.toast_msg_double_tap_to_exit_sync_view, Toast
                    .LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with the dark style.
        if (ThemeHelper.darkTheme) {
            super.setTheme(R.style.AppThemeDark);
        }
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarWebView);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // This generic title shows until loadSite replaces it with the URL.
        getSupportActionBar().setTitle(getString(R.string.nav_title_browser_sync));

        swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        webView = (WebView) findViewById(R.id.webView);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled, while pages loaded from file URLs are denied
        // access to other file URLs and to other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);

        // Both the pinch zoom and the on-screen zoom buttons follow the same preference, which
        // defaults to off.
        webSettings.setBuiltInZoomControls(PreferencesHelper
                .getDefaultBoolean(getString(R.string.pref_key_enable_browser_zoom), false
                        , WebViewActivity.this));
        webSettings.setDisplayZoomControls(PreferencesHelper
                .getDefaultBoolean(getString(R.string.pref_key_enable_browser_zoom), false
                        , WebViewActivity.this));

        // Sets the desktop agent before any load; loadSite sets the agent again on every call
        // anyway.
        if (!PreferencesHelper.getDefaultBoolean(getString(R.string.pref_key_request_mobile_webview), false, this)) {
            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.94 Safari/537.36");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // returning false lets the WebView load the url itself
                return false;
            }
        });
        // load firebase synced url
        subscribeToSyncs();

        // The layout asks this activity through canChildScrollUp before starting a refresh.
        swipeRefreshLayout.setCanChildScrollUpCallback(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.material_green, R
                .color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With a synced URL the page is reloaded through loadSite, and the title is then
                // replaced by the WebView's own current URL.
                if (currentUrl != null) {
                    loadSite(currentUrl);
                    getSupportActionBar().setTitle(webView.getUrl());
                }

                // The spinner is cleared after a fixed 2000 ms, whatever the loading progress.
                // This also runs when currentUrl is null, so the gesture always ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        // if no sync found show dialog informing user syncs are off
        if (!PreferencesHelper
                .getDefaultBoolean(getString(R.string.pref_key_chrome_sync_enabled), false
                        , WebViewActivity.this)) {
            // The preference defaults to false and is read before Firebase answers, so it reflects
            // the value stored by an earlier sync event. Until an entry marks the sync active, the
            // dialog appears on every open.
            showSyncOffDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        // The checkmark starts from the stored preference, matching the user agent that loadSite
        // will pick.
        menu.findItem(R.id.action_request_mobile).setChecked(PreferencesHelper.getDefaultBoolean(getString(R.string.pref_key_request_mobile_webview), false, this));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop listening for syncs, so the listener does not outlive this activity
        if (syncsRef != null) {
            syncsRef.removeEventListener(syncsListener);
        }
        // remove snackbar if showing
        if (snackbar != null) {
            // A LENGTH_INDEFINITE bar would otherwise stay queued after the activity is gone.
            snackbar.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar home button finishes immediately, without the double-tap rule that back
            // presses use.
            case android.R.id.home:
                finish();
                break;
            // This copies the URL the WebView is showing now, which can differ from currentUrl
            // after the user follows links inside the page.
            case R.id.action_copy_url:
                // copy url to clipboard
                AppUtils.copyToClipboard(webView.getUrl(), WebViewActivity.this);
                break;
            case R.id.action_request_mobile:
                // Flips the checkmark, stores the new value, then reloads any synced url so the
                // matching user agent is used.
                item.setChecked(!item.isChecked());
                PreferencesHelper.setDefaultBoolean(getString(R.string.pref_key_request_mobile_webview), item.isChecked(), WebViewActivity.this);
                if (currentUrl != null) {
                    loadSite(currentUrl);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
