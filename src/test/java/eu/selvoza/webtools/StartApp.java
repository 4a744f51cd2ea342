package eu.selvoza.webtools;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.selvoza.webtools.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric and prints what shows: the toolbar title and the drawer's items
 * (the checked one marked with *). Not part of the test suite; run it by name:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        System.out.println("Drawer:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println((item.isChecked() ? " * " : "   ") + item.getTitle());
        }
        System.out.println("Screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
    }
}
