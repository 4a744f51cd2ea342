package eu.selvoza.webtools.main;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.helpers.AppDatabaseHelper;
import eu.selvoza.webtools.model.DataRepository;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the main area's tests: a clean data layer, the app started, drawer taps and
 * waits for background work.
 */
final class MainTestSupport {

    private MainTestSupport() {
    }

    /**
     * The repository and the database helper are process singletons; each test gets a fresh app
     * and database, so both are dropped.
     */
    static void resetData() throws Exception {
        AppDatabaseHelper old = field(null, AppDatabaseHelper.class, "instance");
        if (old != null) old.close();
        setField(null, AppDatabaseHelper.class, "instance", null);
        for (String name : new String[]{"items", "entries", "reports", "pinnedEntries"}) {
            setField(DataRepository.getInstance(), DataRepository.class, name, null);
        }
    }

    /**
     * Starts MainActivity and waits until its onStart has loaded the repository.
     */
    static ActivityController<MainActivity> start() throws Exception {
        resetData();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitLoaded();
        return controller;
    }

    /**
     * Waits for the repository's load, including the seeding of the predefined regexes.
     */
    static void waitLoaded() throws Exception {
        int predefined = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.regex_predefined_names).length;
        waitFor(() -> DataRepository.getInstance().getPinnedEntries() != null
                && DataRepository.getInstance().getPinnedEntries().size() == predefined);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Taps a drawer item the way the NavigationView reports it.
     */
    static void tapDrawer(MainActivity activity, int itemId) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idleFor(300);
    }

    static String title(MainActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Lays the list out so its rows exist.
     */
    static RecyclerView list(MainActivity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recyclerSavedData);
        recycler.measure(1080 | (1 << 30), 1920 | (1 << 30));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
