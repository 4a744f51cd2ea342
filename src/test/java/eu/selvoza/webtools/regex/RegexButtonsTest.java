/*
 * Tests the regex tester's row of shortcut buttons: the default keys stored on first run,
 * inserting a key at the cursor, the one-time hint, long-press reassignment and hidden rows.
 * RegexTestBase helpers open the tester and find views and dialogs. reopenTester goes to another
 * drawer screen and back, so the buttons are rebuilt from stored preferences. The last test drives
 * RegexKeyAdapter directly to check that escaped brackets in a key reach the listener decoded.
 */
package eu.selvoza.webtools.regex;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import org.junit.Test;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.RegexKeyAdapter;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.interfaces.ColorClickListener;

import static eu.selvoza.webtools.TestSupport.openFromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The shortcut buttons: seeding, insert, the hint, re-assigning and the row settings.
 */
public class RegexButtonsTest extends RegexTestBase {

    private RecyclerView buttons() {
        return view(R.id.regexBtnRecycler);
    }

    private Button button(int position) {
        // Positions count only the buttons the adapter currently holds, so once a row is hidden
        // button(0) is no longer stored key 0.
        return (Button) item(buttons(), position);
    }

    private void reopenTester() throws Exception {
        // Leaving for the browser-sync screen and opening the tester again forces the buttons to
        // be built again from what was stored.
        openFromDrawer(activity, R.id.nav_browser_sync, 20);
        openTester();
    }

    @Test
    public void firstRunSeedsTheEighteenDefaults() throws Exception {
        openTester();
        String[] defaults = activity.getResources().getStringArray(R.array.regex_btn_default_text);
        assertEquals(18, defaults.length);
        assertEquals(18, buttons().getAdapter().getItemCount());
        for (int i = 0; i < 18; i++) {
            // Each button's text is stored under its index as a string key, "0" through "17".
            assertEquals(defaults[i], PreferencesHelper.getRegexPref(String.valueOf(i), activity));
        }
        assertEquals("\\d", button(1).getText().toString());
    }

    @Test
    public void tapInsertsAtCursorAndHintShowsUntilLearned() throws Exception {
        openTester();
        regexField().setText("ab");
        // The cursor sits after "a" at position 1. Inserting the two characters of \d gives a\db
        // and leaves the cursor at 1 + 2 = 3.
        regexField().setSelection(1);
        button(1).performClick();
        idle();
        assertEquals("a\\db", regexField().getText().toString());
        assertEquals(3, regexField().getSelectionEnd());

        // The hint is a framework DialogFragment, so it is found in the framework fragment manager
        // and not the support one.
        android.app.DialogFragment hint = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("regexBtnDialog");
        ((CheckBox) hint.getDialog().findViewById(R.id.regexBtnExplCBX)).setChecked(true);
        // Ticking the box stores the learned flag at once, before the dialog is dismissed.
        assertTrue(PreferencesHelper.getDefaultBoolean("pref_key_user_learned_regex_btns", false, activity));
        hint.dismiss();
        idle();

        reopenTester();
        button(0).performClick();
        idle();
        assertEquals(".", regexField().getText().toString());
        // Once the flag is stored, a tap only inserts its key and no hint dialog appears.
        assertNull(activity.getFragmentManager().findFragmentByTag("regexBtnDialog"));
    }

    @Test
    public void longPressReassignsFromKeysOrFreeText() throws Exception {
        openTester();
        button(2).performLongClick();
        idle();
        RecyclerView keys = dialog("regexKeyChooserDialog").findViewById(R.id.recyclerRegexKeys);
        // position 3 is "\d" in regex_keys
        item(keys, 3).performClick();
        idle();
        assertEquals("\\d", button(2).getText().toString());
        assertEquals("\\d", PreferencesHelper.getRegexPref("2", activity));

        button(3).performLongClick();
        idle();
        keys = dialog("regexKeyChooserDialog").findViewById(R.id.recyclerRegexKeys);
        // Position 0 of the key list leads to a free-text dialog instead of a fixed key.
        item(keys, 0).performClick();
        idle();
        AlertDialog input = dialog("singleETDialog");
        ((TextInputLayout) input.findViewById(R.id.tilNewFolder)).getEditText().setText("(?<c>[A-Z])");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("(?<c>[A-Z])", button(3).getText().toString());

        reopenTester();
        // Both reassignments survive the rebuild, so they were written to preferences and not only
        // to the adapter.
        assertEquals("\\d", button(2).getText().toString());
        assertEquals("(?<c>[A-Z])", button(3).getText().toString());
    }

    @Test
    public void hiddenRowsAreLeftOutAndReassignKeepsItsKey() throws Exception {
        openTester();
        PreferencesHelper.setDefaultBoolean("pref_key_reggex_btn_row_one", false, activity);
        reopenTester();
        // With row one hidden, 18 - 6 = 12 buttons remain, and the first shown is stored key 6,
        // whose default is "*".
        assertEquals(12, buttons().getAdapter().getItemCount());
        assertEquals("*", button(0).getText().toString());

        button(0).performLongClick();
        idle();
        item((RecyclerView) dialog("regexKeyChooserDialog").findViewById(R.id.recyclerRegexKeys), 3).performClick();
        idle();
        // Reassigning the first shown button writes to key 6, its stored index, and leaves key 0
        // at ".". Shown position and stored key must be kept apart.
        assertEquals("\\d", PreferencesHelper.getRegexPref("6", activity));
        assertEquals(".", PreferencesHelper.getRegexPref("0", activity));

        PreferencesHelper.setDefaultBoolean("pref_key_reggex_btn_row_three", false, activity);
        reopenTester();
        // Hiding row three as well leaves 6 buttons, keys 6 to 11, so the first shown is still key
        // 6, now \d.
        assertEquals(6, buttons().getAdapter().getItemCount());
        assertEquals("\\d", button(0).getText().toString());
    }

    @Test
    public void shortcutWithAnAngleBracketIsReportedAsShown() {
        final String[] chosen = new String[1];
        // The key holds HTML entities for its brackets, and the click must hand the listener the
        // real angle brackets a user sees.
        RegexKeyAdapter adapter = new RegexKeyAdapter(new String[]{"(?&lt;year&gt;x)"}, new String[]{"a named group"},
                activity, new ColorClickListener() {
            public void onTextChosen(String key) {
                chosen[0] = key;
            }
        }, null);
        // A bare FrameLayout is enough as parent, since the holder is only created and bound and
        // never laid out in a list.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(row, 0);
        row.itemView.performClick();
        assertEquals("(?<year>x)", chosen[0]);
    }
}
