package eu.selvoza.webtools;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.helpers.AppDatabaseHelper;
import eu.selvoza.webtools.model.DataRepository;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps every area's tests share: a clean data layer, the app started, drawer taps, the network
 * state and waits for background work.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The repository and the database helper are process singletons; each test gets a fresh app
     * and database, so both are dropped.
     */
    public static void resetData() throws Exception {
        AppDatabaseHelper old = field(null, AppDatabaseHelper.class, "instance");
        if (old != null) old.close();
        setField(null, AppDatabaseHelper.class, "instance", null);
        for (String name : new String[]{"items", "entries", "reports", "pinnedEntries"}) {
            setField(DataRepository.getInstance(), DataRepository.class, name, null);
        }
    }

    /**
     * Starts MainActivity on a clean data layer and waits until its onStart has loaded the
     * repository.
     */
    public static ActivityController<MainActivity> start() throws Exception {
        resetData();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitLoaded();
        return controller;
    }

    /**
     * Waits for the repository's load, including the seeding of the predefined regexes.
     */
    public static void waitLoaded() throws Exception {
        int predefined = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.regex_predefined_names).length;
        waitFor(() -> DataRepository.getInstance().getPinnedEntries() != null
                && DataRepository.getInstance().getPinnedEntries().size() == predefined);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(10000, condition);
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs. */
    public static void waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Runs what is due now on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by ms. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a drawer item the way the NavigationView reports it; returns the screen shown. */
    public static Fragment openFromDrawer(MainActivity activity, int itemId) {
        return openFromDrawer(activity, itemId, 0);
    }

    /**
     * Taps a drawer item the way the NavigationView reports it, then runs the main looper for
     * ms (0: what is due now); returns the screen shown.
     */
    public static Fragment openFromDrawer(MainActivity activity, int itemId, long ms) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idleFor(ms);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Connects to Wi-Fi or drops the network, without telling the app.
     */
    public static void setNetwork(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Connects to Wi-Fi or drops the network, and broadcasts the change as the system does.
     */
    public static void setOnline(Context context, boolean online) {
        setNetwork(context, online);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static String title(MainActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Lays the saved-data list out so its rows exist.
     */
    public static RecyclerView list(MainActivity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recyclerSavedData);
        recycler.measure(1080 | (1 << 30), 1920 | (1 << 30));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    public static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
