/*
 * Base for Robolectric tests of the colour screens: before each test it starts MainActivity
 * through the shared test support and keeps both the controller and the activity for subclasses.
 * Helpers then tap toolbar actions, find views, fetch the newest dialog and read the stored
 * colours. A shadow makes MediaStore decode the real bytes behind a content Uri. Every helper
 * reads activity, so none may be used before the @Before method has run.
 */
package eu.selvoza.webtools.color;

import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.utils.DataAccess;

import static eu.selvoza.webtools.TestSupport.idle;
import static eu.selvoza.webtools.TestSupport.start;
import static org.junit.Assert.assertTrue;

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
            // The stream comes from the test's ContentResolver, so the pixels of a picked image
            // reach the code under test. BitmapFactory.decodeStream returns null for bytes it
            // cannot decode, and that null is returned as is.
            InputStream in = cr.openInputStream(url);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        }
    }

    /**
     * Kept so subclasses can drive the lifecycle, for example pause and resume, on the same
     * activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        controller = start();
        activity = controller.get();
        idle();
    }

    protected MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps a toolbar action, which must be showing. */
    protected void tapAction(int id) {
        // The assertion stops a test from passing by running an action the user could not see.
        assertTrue(menuItem(id).isVisible());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * The cast is unchecked, so a wrong type shows up as a ClassCastException where the caller
     * assigns the result.
     */
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads through DataAccess rather than the repository's in-memory list, so assertions see what
     * was stored.
     */
    protected List<DualFieldRecord> storedColors() {
        return DataAccess.getColors(activity);
    }
}
