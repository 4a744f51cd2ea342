/*
 * Robolectric tests for MainActivity's settings screen and its navigation. Turning on the dark
 * theme finishes the activity, and the captured restart intent is replayed into a new instance.
 * Drawer taps and the toolbar icon are checked against the drawer's lock mode and open state. Back
 * presses are checked both on a pushed screen and on the top-level screen. Each test starts its
 * own activity through TestSupport. ThemeHelper.darkTheme is static, so the @After hook resets it
 * between tests.
 */
package eu.selvoza.webtools.main;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.TestSupport;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.fragments.SettingsFragment;
import eu.selvoza.webtools.fragments.SyncSignInFragment;
import eu.selvoza.webtools.helpers.ThemeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: settings with the dark-theme restart, and MainActivity's navigation: first launch,
 * drawer taps, toolbar icon and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsNavigationTest {

    @After
    public void lightTheme() {
        // The flag is static and outlives every activity, so without this reset a test run after
        // the dark-theme test would start dark.
        ThemeHelper.darkTheme = false;
    }

    private static DrawerLayout drawer(MainActivity activity) {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    /**
     * Runs the drawer's slide as frames would (nothing is drawn here), then reports it open.
     */
    private static boolean drawerOpen(MainActivity activity) {
        // Sixty steps of 16 ms come to 960 ms of simulated frames. Each step moves the clock, then
        // lets the drawer's scroller advance, because computeScroll is normally driven by drawing.
        for (int i = 0; i < 60; i++) {
            TestSupport.idleFor(16);
            drawer(activity).computeScroll();
        }
        // This is read only after the frames have run, so it reports the state the slide ended in.
        return drawer(activity).isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void darkThemeRestartsOnSettingsInDarkTheme() throws Exception {
        MainActivity activity = TestSupport.start().get();
        // The third argument is how long to let pass after the tap; the same helper is given 20 ms
        // elsewhere.
        TestSupport.openFromDrawer(activity, R.id.nav_settings, 300);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("Settings", TestSupport.title(activity));
        // the screen's defaults are written as the code reads them
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_key_show_sync_notif", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_key_show_line_numbers", false));

        ((TwoStatePreference) settings.findPreference("pref_key_dark_theme")).performClick();
        // Toggling the dark-theme switch must finish this activity and start a new MainActivity,
        // since a theme takes effect when an activity is created.
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart carries the selected drawer item in a bundle extra, so the new instance can
        // reopen Settings rather than its first screen.
        assertEquals(R.id.nav_settings, restart.getBundleExtra("selectedNavItemExtraKey").getInt("selectedNavItemKey"));

        // The captured intent is replayed into a fresh activity, which stands in for the system
        // launching it.
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TestSupport.idleFor(300);
        TypedValue light = new TypedValue();
        dark.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        // isLightTheme resolves to 0 under a dark theme, so 0 here shows that the relaunched
        // activity picked up the dark theme.
        assertEquals(0, light.data);
        assertTrue(dark.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertEquals("Settings", TestSupport.title(dark));
        assertEquals(R.id.nav_settings, dark.getSelectedNavItemId());
    }

    @Test
    public void drawerOpensOnFirstLaunchOnlyAndCurrentItemJustClosesIt() throws Exception {
        MainActivity activity = TestSupport.start().get();
        // The very first launch opens the drawer by itself.
        assertTrue(drawerOpen(activity));
        Object shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();

        // Tapping the item for the screen already shown only closes the drawer: the same fragment
        // instance stays and no back-stack entry is added.
        TestSupport.openFromDrawer(activity, R.id.nav_browser_sync, 300);
        assertFalse(drawerOpen(activity));
        assertSame(shown, activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());

        // A second activity in the same test is no longer a first launch, so whatever marks the
        // first launch outlives the first activity.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(drawerOpen(second));
    }

    @Test
    public void toolbarIconSwitchesBetweenBackArrowAndDrawerToggle() throws Exception {
        MainActivity activity = TestSupport.start().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // With true, the back arrow replaces the drawer-arrow icon and the drawer is locked
        // closed, so it cannot be swiped open behind a pushed screen.
        activity.configureNavigationIcon(true);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(activity).getDrawerLockMode(GravityCompat.START));
        assertFalse(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);

        activity.configureNavigationIcon(false);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer(activity).getDrawerLockMode(GravityCompat.START));
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        // The drawer is closed without animation, so any later opening can only come from the
        // toolbar tap.
        drawer(activity).closeDrawer(GravityCompat.START, false);
        // The navigation button is reached as an ImageButton child of the toolbar and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
        assertTrue(drawerOpen(activity));
    }

    @Test
    public void backPopsSourceViewerAndDoublePressExitsElsewhere() throws Exception {
        MainActivity activity = TestSupport.start().get();
        TestSupport.openFromDrawer(activity, R.id.nav_source_viewer, 300);
        // The source viewer was added to the back stack, so one back press pops it to the sign-in
        // screen. The activity's own current-fragment record must follow the pop too.
        activity.onBackPressed();
        TestSupport.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SyncSignInFragment);
        assertTrue(activity.getCurrentFragment() instanceof SyncSignInFragment);

        // A fresh activity is on its top-level screen. The first back only shows a toast, and a
        // second back finishes it.
        activity = TestSupport.start().get();
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
