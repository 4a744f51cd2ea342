package eu.selvoza.webtools.color;

import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.helpers.AppDatabaseHelper;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.utils.DataAccess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity on a fresh colour repository, with helpers to drive it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ColorTestBase.ShadowRealMedia.class)
public abstract class ColorTestBase {

    /**
     * Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap; this
     * reads the content Uri as the framework does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowRealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            InputStream in = cr.openInputStream(url);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The repository is a process-wide singleton: load it from this test's empty database
        // before the activity starts, so ensureLoaded finds it loaded.
        // and so is the database helper: close it so that this test's empty database is opened
        AppDatabaseHelper helper = ReflectionHelpers.getStaticField(AppDatabaseHelper.class, "instance");
        if (helper != null)
            helper.close();
        ReflectionHelpers.setStaticField(AppDatabaseHelper.class, "instance", null);
        final DataRepository repo = DataRepository.getInstance();
        final Object old = repo.getReports();
        repo.loadAll(RuntimeEnvironment.getApplication());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return repo.getReports() != null && repo.getReports() != old;
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    protected Fragment openFromDrawer(int navItemId) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(navItemId));
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps a toolbar action, which must be showing. */
    protected void tapAction(int id) {
        assertTrue(menuItem(id).isVisible());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected List<DualFieldRecord> storedColors() {
        return DataAccess.getColors(activity);
    }
}
