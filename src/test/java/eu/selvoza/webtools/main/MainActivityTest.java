/*
 * Checks the drawer of MainActivity. The app opens on the browser-sync screen with every item
 * listed in order, and each item shows its fragment and title and becomes the checked item. Three
 * parallel arrays drive both tests by index. The last item, About, opens a dialog instead of a
 * screen, so it is checked on its own after the loop.
 */
package eu.selvoza.webtools.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.TestSupport;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.dialogs.AboutDialogFragment;
import eu.selvoza.webtools.fragments.ColorConverterFragment;
import eu.selvoza.webtools.fragments.ColorPickerFragment;
import eu.selvoza.webtools.fragments.RegexTesterFragment;
import eu.selvoza.webtools.fragments.SavedColorsFragment;
import eu.selvoza.webtools.fragments.SavedRegexFragment;
import eu.selvoza.webtools.fragments.SavedUrlsFragment;
import eu.selvoza.webtools.fragments.SeoFragment;
import eu.selvoza.webtools.fragments.SettingsFragment;
import eu.selvoza.webtools.fragments.SourceViewerFragment;
import eu.selvoza.webtools.fragments.SyncSignInFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 3: the app starts on the browser-sync screen, and every drawer item opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * ITEMS and TITLES have eleven entries in drawer order, and SCREENS has ten, one per item
     * except About. Index i therefore names the same item in all three arrays.
     */
    private static final int[] ITEMS = {R.id.nav_browser_sync, R.id.nav_regex_matcher, R.id.nav_color_picker,
            R.id.nav_color_converter, R.id.nav_source_viewer, R.id.nav_seo_tools, R.id.nav_saved_regex,
            R.id.nav_saved_colors, R.id.nav_saved_urls, R.id.nav_settings, R.id.nav_about};
    private static final String[] TITLES = {"Browser sync", "Regex tester", "Color picker", "Color converter",
            "Source viewer", "SEO tools", "Saved regex", "Saved colors", "Saved URLs", "Settings", "About"};
    private static final Class<?>[] SCREENS = {SyncSignInFragment.class, RegexTesterFragment.class,
            ColorPickerFragment.class, ColorConverterFragment.class, SourceViewerFragment.class, SeoFragment.class,
            SavedRegexFragment.class, SavedColorsFragment.class, SavedUrlsFragment.class, SettingsFragment.class};

    @Test
    public void startsOnBrowserSyncWithEveryDrawerItem() throws Exception {
        MainActivity activity = TestSupport.start().get();

        assertEquals("Browser sync", TestSupport.title(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SyncSignInFragment);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Together, the size check and the loop fix both the count and the order of the drawer
        // items.
        assertEquals(ITEMS.length, menu.size());
        for (int i = 0; i < ITEMS.length; i++) {
            assertEquals(ITEMS[i], menu.getItem(i).getItemId());
            assertEquals(TITLES[i], menu.getItem(i).getTitle().toString());
        }
        assertTrue(menu.findItem(R.id.nav_browser_sync).isChecked());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        MainActivity activity = TestSupport.start().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // from the last screen back to the first, so that every item is a change
        for (int i = SCREENS.length - 1; i >= 0; i--) {
            TestSupport.openFromDrawer(activity, ITEMS[i], 300);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // The title is the assertion message, so a failure names the drawer item.
            assertEquals(TITLES[i], SCREENS[i], shown.getClass());
            assertEquals(TITLES[i], TestSupport.title(activity));
            assertTrue(TITLES[i], menu.findItem(ITEMS[i]).isChecked());
        }

        // After the loop the screen showing is browser sync, index 0, so the checks below show
        // that About leaves both the checked item and the container as they were.
        TestSupport.openFromDrawer(activity, R.id.nav_about, 300);
        // The About dialog lives in the platform fragment manager under the tag "about", not in
        // the support manager that holds the screens.
        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("about");
        assertTrue(about instanceof AboutDialogFragment);
        Dialog dialog = about.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.appVersionTV)).getText().toString());
        // the drawer keeps the screen that is showing
        assertTrue(menu.findItem(R.id.nav_browser_sync).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SyncSignInFragment);
    }
}
