package eu.selvoza.webtools.regex;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.fragments.RegexTesterFragment;

import static eu.selvoza.webtools.TestSupport.idleFor;
import static eu.selvoza.webtools.TestSupport.openFromDrawer;
import static eu.selvoza.webtools.TestSupport.start;
import static eu.selvoza.webtools.TestSupport.waitFor;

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
        controller = start();
        activity = controller.get();
        idle();
    }

    /** Runs what is due on the main looper, layout frames included. */
    protected static void idle() {
        idleFor(20);
    }

    /** Opens the regex tester from the drawer and waits for its shortcut buttons. */
    protected RegexTesterFragment openTester() throws Exception {
        RegexTesterFragment tester = (RegexTesterFragment) openFromDrawer(activity, R.id.nav_regex_matcher, 20);
        final RecyclerView buttons = view(R.id.regexBtnRecycler);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return buttons.getAdapter() != null;
            }
        });
        return tester;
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
}
