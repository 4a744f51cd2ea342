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
import org.robolectric.annotation.ConscryptMode;

import java.io.File;

import eu.selvoza.webtools.activities.MainActivity;
import standin.SeoServices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric and prints what shows: the toolbar title and the drawer's items
 * (the checked one marked with *), with the SEO services' stand-in answering beside it on
 * 127.0.0.1 (the test configuration points their host names there). Not part of the test suite;
 * run it by name:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        SeoServices services = SeoServices.start(new File("src/test/resources/seo/sites.txt"),
                new File(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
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
        services.stop();
    }
}
