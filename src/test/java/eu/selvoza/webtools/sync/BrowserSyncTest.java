/*
 * Exercises sign-in, sign-out, the background sync watch and the synced web view by driving
 * MainActivity and WebViewActivity under Robolectric against the in-process Firebase client from
 * the stubs package. Each test builds its own state: it creates an account, optionally signs in
 * and writes a sync record, then launches the activity and checks views, toasts, dialogs,
 * notifications and preferences. The Firebase session, its auth listeners and its data
 * registrations live in static state for the whole process. freshProcess and close therefore reset
 * that state around every test, and helpers call settle after each action so posted main-thread
 * work runs before assertions.
 */
package eu.selvoza.webtools.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.activities.WebViewActivity;
import eu.selvoza.webtools.dialogs.misc.BookmarkDialog;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.tasks.BitmapLoadTask;
import eu.selvoza.webtools.utils.BitmapCache;

import static eu.selvoza.webtools.TestSupport.idle;
import static eu.selvoza.webtools.TestSupport.idleFor;
import static eu.selvoza.webtools.TestSupport.openFromDrawer;
import static eu.selvoza.webtools.TestSupport.setOnline;
import static eu.selvoza.webtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browser sync and sign-in, run from MainActivity through the Firebase and Google stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSyncTest {
    /**
     * Text the tests expect in the web view's user agent while the mobile site is not requested;
     * requestMobileSiteToggles checks that it is present, then absent, then present again.
     */
    private static final String DESKTOP_UA_PART = "Windows NT 10.0";
    /**
     * Shared by all tests in the process and paired with System.nanoTime so each new account gets
     * a fresh address, since nothing in freshProcess removes accounts made by earlier tests.
     */
    private static int counter;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set only by openWebView; it stays null in tests that never open the synced view, and close
     * skips it then.
     */
    private ActivityController<WebViewActivity> webController;

    /**
     * Clears the listener lists by reflection, since the Firebase classes offer no reset. Clearing
     * them before unauth means the sign-out reaches no activity left over from an earlier test.
     */
    @Before
    public void freshProcess() throws Exception {
        // The stand-in keeps its session and listeners per process; activities of earlier tests
        // (which a real process would not hold) must not hear this test's writes.
        ((List<?>) ReflectionHelpers.getStaticField(Class.forName("com.firebase.client.LocalData"), "registrations")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(Class.forName("com.firebase.client.LocalAuth"), "listeners")).clear();
        firebase().unauth();
    }

    /**
     * The web activity is torn down before the main one. A test that destroys it itself sets
     * webController to null so it is not destroyed twice.
     */
    @After
    public void close() {
        if (webController != null) webController.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
        firebase().unauth();
    }

    // ---- helpers ----

    private static Firebase firebase() {
        // The session is one for the whole process, so the auth seen through this reference is the
        // same as the app's own.
        return DataRepository.getInstance().getFirebase();
    }

    /**
     * The handler is null and no result is checked. The account exists as soon as the call
     * returns, because the Firebase class runs handlers before returning.
     */
    private static String newAccount(String password) {
        String email = "user" + (++counter) + "-" + System.nanoTime() + "@test.example";
        firebase().createUser(email, password, null);
        return email;
    }

    /**
     * Reads the uid right after signing in; this works because the call completes on the calling
     * thread before it returns.
     */
    private static String signIn(String email, String password) {
        firebase().authWithPassword(email, password, null);
        return firebase().getAuth().getUid();
    }

    /** What the outside browser client writes. */
    private static void sync(String uid, String url, String active) {
        Map<String, Object> record = new HashMap<>();
        record.put("url", url);
        record.put("active", active);
        firebase().child("syncs").child(uid).setValue(record);
    }

    /**
     * setup() takes the activity through create, start and resume. settle then lets the work
     * posted during startup run.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /**
     * Called after each launch, click and rotation so main-thread work, such as the auth state
     * changes the Firebase class posts there, runs before assertions.
     */
    private static void settle() {
        idleFor(200);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Views in the navigation drawer live in header 0, not in the activity's content, so
     * findViewById on the activity would not reach them.
     */
    private <T extends View> T header(int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    /**
     * Does not settle. emptyFieldsShowRequiredErrors relies on the field's error clearing as soon
     * as the text is set.
     */
    private void type(int tilId, String text) {
        ((TextInputLayout) view(tilId)).getEditText().setText(text);
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    /**
     * Formats a string resource with arguments; for example, s(R.string.toast_msg_reset_wait_time,
     * 30) gives the toast for 30 seconds left.
     */
    private String s(int id, Object... args) {
        return activity.getString(id, args);
    }

    /**
     * Settles first because showing a DialogFragment commits a fragment transaction that runs
     * later. If no fragment has the tag, the assertion fails with the tag as its message.
     */
    private AlertDialog dialog(String tag) {
        settle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * provider is the word shown through logged_in_type ("email" or "google" in these tests), not
     * AuthData's provider value.
     */
    private void assertSignedIn(String name, String provider) {
        assertEquals(name, ((TextView) header(R.id.usernameTxt)).getText().toString());
        assertEquals(View.VISIBLE, header(R.id.navLogOutBtn).getVisibility());
        assertEquals(s(R.string.info_title_start), ((TextView) view(R.id.infoTitleTV)).getText().toString());
        assertEquals(s(R.string.logged_in_type, provider), ((TextView) view(R.id.signInStatusTV)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.startWebViewBTN).getVisibility());
        assertEquals(View.GONE, view(R.id.emailTIL).getVisibility());
    }

    private void assertSignedOut() {
        assertNull(firebase().getAuth());
        assertEquals(s(R.string.nav_not_logged_in), ((TextView) header(R.id.usernameTxt)).getText().toString());
        assertEquals(View.GONE, header(R.id.navLogOutBtn).getVisibility());
    }

    /**
     * Looks up notification id 132 and returns null when it was never posted or has been
     * cancelled.
     */
    private Notification syncNotification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(132);
    }

    /**
     * Uses the application, not the activity, so it can run before launch, as
     * zoomSettingTurnsOnZoomControls needs. commit() writes synchronously, so the value is in
     * place when the next step reads it.
     */
    private void setPref(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /**
     * A key that was never written reads as false.
     */
    private boolean pref(int key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(s(key), false);
    }

    /** Signs in, lets the browser client sync url, then opens the synced view from the screen. */
    private WebViewActivity openWebView(String url, String active) {
        String uid = signIn(newAccount("pw1234"), "pw1234");
        if (url != null || active != null) sync(uid, url, active);
        launch();
        click(R.id.startWebViewBTN);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        webController = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        settle();
        return webController.get();
    }

    private static WebView webView(WebViewActivity web) {
        return web.findViewById(R.id.webView);
    }

    /**
     * recreate() replaces the activity instance, so the field must be refreshed or later lookups
     * would hit the destroyed one.
     */
    private void rotate() {
        controller.recreate();
        activity = controller.get();
        settle();
    }

    /** The stand-in's child listeners now attached. */
    private static List<?> syncWatches() throws Exception {
        return ReflectionHelpers.getStaticField(Class.forName("com.firebase.client.LocalData"), "registrations");
    }

    // ---- sign-in screen ----

    @Test
    public void emailSignInShowsSignedInScreenAndHeader() {
        String email = newAccount("secret1");
        launch();
        type(R.id.emailTIL, email);
        type(R.id.passwordTIL, "secret1");
        click(R.id.signInEmailBTN);

        assertNotNull(firebase().getAuth());
        assertSignedIn(email, "email");
        // After a successful sign-in the password field is expected to be emptied.
        assertEquals("", ((TextInputLayout) view(R.id.passwordTIL)).getEditText().getText().toString());
    }

    @Test
    public void emptyFieldsShowRequiredErrors() {
        launch();
        click(R.id.signInEmailBTN);
        assertEquals(s(R.string.error_til_email_required), ((TextInputLayout) view(R.id.emailTIL)).getError());

        type(R.id.emailTIL, "a@test.example");
        assertNull(((TextInputLayout) view(R.id.emailTIL)).getError());
        click(R.id.signInEmailBTN);
        assertEquals(s(R.string.alert_error_password_required), ((TextInputLayout) view(R.id.passwordTIL)).getError());
        assertNull(firebase().getAuth());
    }

    @Test
    public void unknownEmailCreatesAccountAndSignsIn() {
        String email = "new" + System.nanoTime() + "@test.example";
        launch();
        type(R.id.emailTIL, email);
        type(R.id.passwordTIL, "pw5678");
        click(R.id.signInEmailBTN);

        // An unknown address does not fail outright; the app offers to create the account in this
        // dialog.
        AlertDialog offer = dialog("newUserDialog");
        assertEquals(s(R.string.alert_msg_new_user), message(offer));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(s(R.string.toast_msg_create_user_success, email), ShadowToast.getTextOfLatestToast());
        assertSignedIn(email, "email");
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        String email = newAccount("right1");
        launch();
        type(R.id.emailTIL, email);
        type(R.id.passwordTIL, "wrong1");
        click(R.id.signInEmailBTN);

        // The expected text ends in a newline, exactly as the app builds the message from the
        // Firebase error.
        assertEquals("The specified password is incorrect.\n", message(dialog("loginErrorDialog")));
        assertNull(firebase().getAuth());
    }

    @Test
    public void passwordResetMailThenWaitOf30Seconds() {
        String email = newAccount("old123");
        launch();
        type(R.id.emailTIL, email);
        click(R.id.forgottenPasswordBTN);
        assertEquals(s(R.string.toast_msg_pass_reset_email_sent, email), ShadowToast.getTextOfLatestToast());

        click(R.id.forgottenPasswordBTN);
        assertEquals(s(R.string.toast_msg_reset_wait_time, 30), ShadowToast.getTextOfLatestToast());

        // leave the app to read the mail, come back: the wait still runs out
        controller.pause().stop().restart().resume();
        idleFor(12000);
        click(R.id.forgottenPasswordBTN);
        assertEquals(s(R.string.toast_msg_reset_wait_time, 18), ShadowToast.getTextOfLatestToast());
        idleFor(20000);
        click(R.id.forgottenPasswordBTN);
        assertEquals(s(R.string.toast_msg_pass_reset_email_sent, email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void temporaryPasswordIsChangedAfterSignIn() {
        String email = newAccount("old123");
        firebase().resetPassword(email, null);
        // resetPassword logs under the tag "Firebase", and the temporary password is taken as the
        // last space-separated word of the newest log line.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Firebase");
        String msg = logs.get(logs.size() - 1).msg;
        String temp = msg.substring(msg.lastIndexOf(' ') + 1);

        launch();
        type(R.id.emailTIL, email);
        type(R.id.passwordTIL, temp);
        click(R.id.signInEmailBTN);
        AlertDialog change = dialog("resetTempPassDialog");
        ((TextInputLayout) change.findViewById(R.id.passwordResetTIL)).getEditText().setText("new123");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(s(R.string.toast_msg_firebase_pass_reset_success), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isShowing());
        // A one-element array lets the anonymous handler hand its result out. It is filled before
        // authWithPassword returns, because handlers run on the calling thread.
        final AuthData[] auth = new AuthData[1];
        firebase().authWithPassword(email, "new123", new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                auth[0] = authData;
            }

            @Override
            public void onAuthenticationError(FirebaseError error) {
            }
        });
        assertNotNull(auth[0]);
        assertFalse(DataRepository.getInstance().isTemporaryPassword());
    }

    @Test
    public void googlePermissionDeniedShowsToast() {
        launch();
        click(R.id.signInGoogleBTN);
        // 122 is checked as the request code of the permission request; the result is then
        // delivered by hand because Robolectric shows no permission prompt.
        assertEquals(122, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(122, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(s(R.string.toast_msg_perm_google_login), ShadowToast.getTextOfLatestToast());
        assertNull(firebase().getAuth());
    }

    @Test
    public void googleSignInAfterPermissionGrant() throws Exception {
        launch();
        click(R.id.signInGoogleBTN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // no Google account on the device yet: the connection fails and the app stops retrying
        activity.onRequestPermissionsResult(122, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNull(firebase().getAuth());

        // Adding a "com.google" account makes the second attempt able to connect, unlike the
        // first.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("jane@test.example", "com.google"));
        click(R.id.signInGoogleBTN);
        waitFor(() -> firebase().getAuth() != null && view(R.id.startWebViewBTN).getVisibility() == View.VISIBLE);
        assertEquals("google", firebase().getAuth().getProvider());
        assertSignedIn("jane@test.example", "google");

        // after a rotation, signing out still ends the Google connection made for the sign-in
        GoogleApiClient google = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentByTag(s(R.string.tag_browser_sync_frag)), "googleApiClient");
        rotate();
        click(R.id.logOutBTN);
        assertSignedOut();
        assertFalse(google.isConnected());
    }

    @Test
    public void signOutFromScreenEndsSessionAndNotification() {
        String uid = signIn(newAccount("pw1234"), "pw1234");
        // An active sync written before launch makes the screen show the sync notification at
        // start.
        sync(uid, "http://127.0.0.1/page", "true");
        launch();
        assertNotNull(syncNotification());

        click(R.id.logOutBTN);
        assertSignedOut();
        assertEquals(s(R.string.info_title_login), ((TextView) view(R.id.infoTitleTV)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.signInGoogleBTN).getVisibility());
        assertNull(syncNotification());
    }

    @Test
    public void signOutFromHeaderOnAnotherScreen() {
        String email = newAccount("pw1234");
        signIn(email, "pw1234");
        launch();
        // Signs out from the drawer header while another screen is shown, to check that the header
        // works away from the sign-in screen too.
        openFromDrawer(activity, R.id.nav_settings, 200);
        assertEquals(email, ((TextView) header(R.id.usernameTxt)).getText().toString());

        header(R.id.navLogOutBtn).performClick();
        settle();
        assertSignedOut();
    }

    @Test
    public void offlineAndOnlineStates() {
        launch();
        setOnline(activity, false);
        settle();
        assertEquals(View.VISIBLE, view(R.id.llNoInternetLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.signInLayoutNSV).getVisibility());
        assertEquals(View.VISIBLE, header(R.id.noInternetTv).getVisibility());

        setOnline(activity, true);
        settle();
        assertEquals(View.GONE, view(R.id.llNoInternetLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.signInEmailBTN).getVisibility());
        assertEquals(View.GONE, header(R.id.noInternetTv).getVisibility());
    }

    @Test
    public void headerPictureIsCachedAndKeptOnRotation() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/res/mipmap-mdpi/ic_launcher.png").toPath());
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the OS pick a free port, read back below through getAddress(). The handler
        // counts requests so the test can prove the picture is fetched only once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/me.png", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/me.png";
            launch();
            activity.updateProfile("Jane", "jane@test.example", url);
            waitFor(() -> ((ImageView) header(R.id.userImage)).getDrawable() instanceof BitmapDrawable);
            assertNotNull(BitmapCache.getInstance().getBitmap(url));

            // A second updateProfile for the same URL must come from BitmapCache; hits stays 1.
            activity.updateProfile("Jane", "jane@test.example", url);
            assertEquals(1, hits.get());

            // a load task for a url that is already cached shows the cached picture
            ImageView picture = header(R.id.userImage);
            picture.setImageDrawable(null);
            new BitmapLoadTask(BitmapCache.getInstance(), picture).execute(url);
            waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
            assertEquals(1, hits.get());

            // After the activity is recreated, the header still shows the picture, the name and
            // the sign-out button, and the server is not asked again.
            controller.recreate();
            activity = controller.get();
            settle();
            assertTrue(((ImageView) header(R.id.userImage)).getDrawable() instanceof BitmapDrawable);
            assertEquals("jane@test.example", ((TextView) header(R.id.usernameTxt)).getText().toString());
            assertEquals(View.VISIBLE, header(R.id.navLogOutBtn).getVisibility());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    // ---- background watch ----

    @Test
    public void syncWritesShowAndCancelNotification() throws Exception {
        String uid = signIn(newAccount("pw1234"), "pw1234");
        launch();
        // a rotation leaves one watch on the syncs: the new activity's
        int watches = syncWatches().size();
        rotate();
        assertEquals(watches, syncWatches().size());
        sync(uid, "http://127.0.0.1/a", "true");
        Notification n = syncNotification();
        assertEquals("http://127.0.0.1/a", shadowOf(n).getContentText().toString());
        assertEquals(s(R.string.title_notif_sync_enabled), shadowOf(n).getContentTitle().toString());
        assertTrue(pref(R.string.pref_key_chrome_sync_enabled));

        // An active flag of "false" cancels the notification and turns the sync preference off.
        sync(uid, "http://127.0.0.1/a", "false");
        assertNull(syncNotification());
        assertFalse(pref(R.string.pref_key_chrome_sync_enabled));

        // With notifications turned off, an active sync still sets the preference but posts
        // nothing.
        setPref(R.string.pref_key_show_sync_notif, false);
        sync(uid, "http://127.0.0.1/b", "true");
        assertNull(syncNotification());
        assertTrue(pref(R.string.pref_key_chrome_sync_enabled));
    }

    // ---- synced web view ----

    @Test
    public void webViewLoadsAndFollowsSyncedUrl() {
        WebViewActivity web = openWebView("http://127.0.0.1/one", "true");
        assertEquals("http://127.0.0.1/one", shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/one", web.getSupportActionBar().getTitle().toString());
        assertFalse(webView(web).getSettings().getBuiltInZoomControls());

        sync(firebase().getAuth().getUid(), "http://127.0.0.1/two", "true");
        assertEquals("http://127.0.0.1/two", shadowOf(webView(web)).getLastLoadedUrl());

        // once the view is left, later syncs no longer reach it
        webController.pause().stop().destroy();
        webController = null;
        sync(firebase().getAuth().getUid(), "http://127.0.0.1/three", "true");
        assertEquals("http://127.0.0.1/two", shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void syncOffDialogAndNoSiteSnackbar() {
        // The record has a null url and active "false", which gives both the sync-off dialog and
        // the no-site snackbar.
        WebViewActivity web = openWebView(null, "false");
        assertEquals(s(R.string.alert_msg_sync_off), message(ShadowDialog.getLatestDialog()));
        TextView snack = web.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(s(R.string.snackbar_msg_no_site_to_display), snack.getText().toString());
    }

    @Test
    public void pullToRefreshReloadsSyncedUrl() {
        WebViewActivity web = openWebView("http://127.0.0.1/one", "true");
        // Loading another page first makes the reload to the synced URL observable.
        webView(web).loadUrl("http://127.0.0.1/elsewhere");
        SwipeRefreshLayout swipe = web.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        // The support SwipeRefreshLayout has no getter for its listener, so it is read from the
        // field mListener and called as a swipe would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals("http://127.0.0.1/one", shadowOf(webView(web)).getLastLoadedUrl());
        // 2100 ms is long enough for the activity to have cleared the refreshing state.
        idleFor(2100);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void copyUrlPutsItOnClipboard() {
        WebViewActivity web = openWebView("http://127.0.0.1/one", "true");
        web.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy_url));
        ClipboardManager cb = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1/one", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void requestMobileSiteToggles() {
        WebViewActivity web = openWebView("http://127.0.0.1/one", "true");
        assertTrue(webView(web).getSettings().getUserAgentString().contains(DESKTOP_UA_PART));
        RoboMenuItem item = new RoboMenuItem(R.id.action_request_mobile);
        // Made checkable so the activity can flip its checked state; two selections turn the
        // mobile site on and then off again.
        item.setCheckable(true);

        web.onOptionsItemSelected(item);
        assertTrue(pref(R.string.pref_key_request_mobile_webview));
        assertFalse(webView(web).getSettings().getUserAgentString().contains(DESKTOP_UA_PART));
        assertEquals("http://127.0.0.1/one", shadowOf(webView(web)).getLastLoadedUrl());

        web.onOptionsItemSelected(item);
        assertFalse(pref(R.string.pref_key_request_mobile_webview));
        assertTrue(webView(web).getSettings().getUserAgentString().contains(DESKTOP_UA_PART));
    }

    @Test
    public void zoomSettingTurnsOnZoomControls() {
        // Written before the web view is opened, so the setting is in place when the view is set
        // up.
        setPref(R.string.pref_key_enable_browser_zoom, true);
        WebViewActivity web = openWebView("http://127.0.0.1/one", "true");
        assertTrue(webView(web).getSettings().getBuiltInZoomControls());
        assertTrue(webView(web).getSettings().getDisplayZoomControls());
    }

    @Test
    public void doubleBackLeavesAndUpFinishes() {
        WebViewActivity web = openWebView("http://127.0.0.1/one", "true");
        web.onBackPressed();
        assertFalse(web.isFinishing());
        assertEquals(s(R.string.toast_msg_double_tap_to_exit_sync_view), ShadowToast.getTextOfLatestToast());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // Built without an intent, so the Up action finishes the activity without any synced page.
        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(other.isFinishing());
    }

    // ---- bookmark dialog (the source viewer and SEO screens use it) ----

    @Test
    public void bookmarkDialogNeedsNameAndReturnsBoth() {
        launch();
        BookmarkDialog bookmark = BookmarkDialog.newInstance("http://127.0.0.1/page", "", false);
        // The dialog reports to the current fragment with request code 702. The result is checked
        // below as the name and URL extras on the activity's intent.
        bookmark.setTargetFragment(activity.getCurrentFragment(), 702);
        bookmark.show(activity.getSupportFragmentManager(), "bookmarkDialog");
        AlertDialog d = dialog("bookmarkDialog");

        // Confirming with an empty name keeps the dialog open and shows the name-required error
        // instead of closing.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextInputLayout name = d.findViewById(R.id.tilBookmarkName);
        assertEquals(s(R.string.error_alert_et_name_required), name.getError());
        assertTrue(d.isShowing());

        name.getEditText().setText("My page");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(d.isShowing());
        assertEquals("My page", activity.getIntent().getStringExtra("bookmarkedNameKey"));
        assertEquals("http://127.0.0.1/page", activity.getIntent().getStringExtra("bookmarkedUrlKey"));
    }
}
