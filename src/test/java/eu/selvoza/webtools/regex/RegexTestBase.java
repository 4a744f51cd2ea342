package eu.selvoza.webtools.regex;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.fragments.RegexTesterFragment;
import eu.selvoza.webtools.helpers.AppDatabaseHelper;
import eu.selvoza.webtools.model.DataRepository;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity on a fresh repository (the predefined regexes seeded) and drives the regex
 * tester as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RegexTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The database helper is a process-wide singleton holding the last test's database: drop
        // it, so this test starts on its own empty one.
        Field helper = AppDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((AppDatabaseHelper) helper.get(null)).close();
            helper.set(null, null);
        }
        // The repository is a singleton too: load it from the empty database, which seeds the
        // predefined regexes, before the activity starts.
        final DataRepository repo = DataRepository.getInstance();
        final Object old = repo.getPinnedEntries();
        repo.loadAll(RuntimeEnvironment.getApplication());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return repo.getPinnedEntries() != old && repo.getPinnedEntries().size() == 7;
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Runs what is due on the main looper, layout frames included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    /** Opens the regex tester from the drawer and waits for its shortcut buttons. */
    protected RegexTesterFragment openTester() throws Exception {
        NavigationView nav = view(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_regex_matcher));
        idle();
        final RecyclerView buttons = view(R.id.regexBtnRecycler);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return buttons.getAdapter() != null;
            }
        });
        return (RegexTesterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected EditText regexField() {
        return ((TextInputLayout) view(R.id.regexEntryTIL)).getEditText();
    }

    protected EditText replaceField() {
        return ((TextInputLayout) view(R.id.regexReplaceTIL)).getEditText();
    }

    protected ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) view(R.id.frameHolder)).getChildAt(0);
    }

    protected EditText row(int i) {
        return ((TextInputLayout) rows().getChildAt(i).findViewById(R.id.testDataTil)).getEditText();
    }

    /** The highlighted ranges of a test row, as "start-end". */
    protected static List<String> highlights(EditText input) {
        Spanned text = input.getText();
        List<String> out = new ArrayList<>();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            out.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        java.util.Collections.sort(out);
        return out;
    }

    protected MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps a toolbar or overflow action. */
    protected void tapAction(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The row view at an adapter position, laying the list out first if needed. */
    protected static View item(RecyclerView list, int position) {
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The dialog of a support DialogFragment shown under the tag. */
    protected AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    /** Clicks the positive button of the latest dialog. */
    protected static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected String title() {
        return String.valueOf(((Toolbar) view(R.id.toolbar)).getTitle());
    }
}
