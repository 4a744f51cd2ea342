/*
 * Tests the sliding cheat-sheet panel, the cookbook of seven predefined regexes and the online
 * cookbook search. The panel tests run the slide frame by frame in settle, then check the arrow
 * rotation, the shadow and the copy buttons. One test binds ReferenceAdapter directly to check how
 * copied keys are decoded. The cookbook tests read the seeded entries through DataAccess and
 * DataRepository, then load one into the tester. The online test checks the browser intent and
 * that the menu item follows connectivity.
 */
package eu.selvoza.webtools.regex;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.ReferenceAdapter;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.interfaces.ColorClickListener;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.EntryPart;
import eu.selvoza.webtools.utils.DataAccess;

import static eu.selvoza.webtools.TestSupport.idleFor;
import static eu.selvoza.webtools.TestSupport.setOnline;
import static eu.selvoza.webtools.TestSupport.title;
import static eu.selvoza.webtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cheat-sheet panel, the cookbook of predefined regexes and the online cookbook.
 */
public class RegexPanelAndCookbookTest extends RegexTestBase {

    /** Runs the frames of the panel's slide: Robolectric draws nothing, so scrolls are computed here. */
    private static void settle(SlidingUpPanelLayout panel) {
        // Sixty frames of 16 ms run the slide, then half a second more lets work posted after the
        // slide ends run before the assertions.
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            panel.computeScroll();
        }
        idleFor(500);
    }

    @Test
    public void cheatSheetPanelOpensAndCopiesAKey() throws Exception {
        openTester();
        SlidingUpPanelLayout panel = view(R.id.sliding_layout);
        // While collapsed, the shadow above the panel is shown.
        assertEquals(View.VISIBLE, view(R.id.viewShadow).getVisibility());
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        settle(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // Expanded, the arrow has turned 180 degrees and the shadow is gone; the 0.1 tolerance
        // absorbs float drift in the rotation.
        assertEquals(180f, view(R.id.slidingArrowImg).getRotation(), 0.1f);
        assertEquals(View.GONE, view(R.id.viewShadow).getVisibility());

        RecyclerView references = view(R.id.recyclerReferences);
        // Row 0 has its copy button hidden, while row 2's button copies \d to the clipboard and
        // confirms with a toast.
        assertEquals(View.GONE, item(references, 0).findViewById(R.id.copyRefBtn).getVisibility());
        item(references, 2).findViewById(R.id.copyRefBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("\\d", clipboard.getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        settle(panel);
        // Collapsing again turns the arrow back to 0 and shows the shadow.
        assertEquals(0f, view(R.id.slidingArrowImg).getRotation(), 0.1f);
        assertEquals(View.VISIBLE, view(R.id.viewShadow).getVisibility());
    }

    @Test
    public void keyWithAnAngleBracketIsCopiedAsShown() {
        final String[] copied = new String[1];
        // The entities for < and > are decoded before the key reaches the listener, which gets
        // (?<year>\d{4}).
        ReferenceAdapter adapter = new ReferenceAdapter(Collections.singletonList("(?&lt;year&gt;\\d{4})"),
                Collections.singletonList("a named group"), activity, new ColorClickListener() {
            public void onTextChosen(String key) {
                copied[0] = key;
            }
        });
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(row, 0);
        row.itemView.findViewById(R.id.copyRefBtn).performClick();
        assertEquals("(?<year>\\d{4})", copied[0]);
    }

    @Test
    public void cheatSheetIsHiddenBySetting() throws Exception {
        // The setting is stored before the tester opens, because it is read when the screen is
        // built.
        PreferencesHelper.setDefaultBoolean("pref_key_hide_ref_card", true, activity);
        openTester();
        assertEquals(View.GONE, view(R.id.bottom_layout).getVisibility());
    }

    @Test
    public void predefinedRegexesAreSeededOnceAndMatchTheirOwnLines() throws Exception {
        // No tester is opened: the seven entries must already be stored once the base class's
        // activity exists.
        List<Entry> stored = DataAccess.getPredefinedRegexes(activity);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.regex_predefined_names)),
                Arrays.asList(stored.get(0).getName(), stored.get(1).getName(), stored.get(2).getName(),
                        stored.get(3).getName(), stored.get(4).getName(), stored.get(5).getName(), stored.get(6).getName()));
        // how many of each entry's test lines (email, date, phone, time, password, URL, .txt) match
        int[] matching = {2, 3, 3, 3, 2, 2, 3};
        // For each entry this counts the test lines where the pattern is found anywhere (find, not
        // a full match). It then requires at least one line without a match, so every entry shows
        // both outcomes.
        for (int i = 0; i < 7; i++) {
            Pattern pattern = Pattern.compile(stored.get(i).getRegex());
            int count = 0;
            for (EntryPart part : stored.get(i).getParts()) {
                count += pattern.matcher(part.getData()).find() ? 1 : 0;
            }
            assertEquals(stored.get(i).getName(), matching[i], count);
            assertTrue(stored.get(i).getParts().size() > count);
        }

        // a second load finds them and adds none
        final DataRepository repo = DataRepository.getInstance();
        // This keeps the current pinned-entries object. waitFor polls until the repository holds a
        // different one, which marks loadAll as done.
        final Object old = repo.getPinnedEntries();
        repo.loadAll(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return repo.getPinnedEntries() != old;
            }
        });
        // The count is still seven after the reload, so seeding does not add the entries twice.
        assertEquals(7, DataAccess.getPredefinedRegexes(activity).size());
    }

    @Test
    public void cookbookLoadsAPredefinedRegexWithItsTestRows() throws Exception {
        openTester();
        tapAction(R.id.action_show_cookbook);
        RecyclerView list = dialog("regexCookbookDialog").findViewById(R.id.recyclerRegexPredefined);
        // The cookbook dialog lists all seven predefined entries.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Time (24-hour)", ((TextView) item(list, 3).findViewById(R.id.regexItemNameTV)).getText().toString());
        // Tapping position 3, the 24-hour time entry, fills the regex field and replaces the test
        // rows with the entry's six lines.
        item(list, 3).performClick();
        idle();

        assertEquals("^([01]?\\d|2[0-3]):[0-5]\\d$", regexField().getText().toString());
        assertEquals(6, rows().getChildCount());
        assertEquals("09:30", row(0).getText().toString());
        // Highlights are start-end ranges: 0-5 covers all of 09:30, while 24:00 gets none because
        // hour 24 falls outside 2[0-3].
        assertEquals(Collections.singletonList("0-5"), highlights(row(0)));
        assertEquals("24:00", row(3).getText().toString());
        assertEquals(Collections.emptyList(), highlights(row(3)));
        // Loading from the cookbook keeps the tester's title and does not switch to an edit
        // screen.
        assertEquals("Regex tester", title(activity));
    }

    @Test
    public void onlineCookbookSearchesInTheBrowserOnlyWhenOnline() throws Exception {
        openTester();
        idle();
        // 300 ms pass before the menu item's enabled state is checked.
        idleFor(300);
        assertTrue(menuItem(R.id.action_online_cookbook).isEnabled());
        tapAction(R.id.action_online_cookbook);
        AlertDialog search = dialog("singleETDialog");
        assertEquals("Search", search.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ((TextInputLayout) search.findViewById(R.id.tilNewFolder)).getEditText().setText("email");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The typed term ends up as the query of the search page that the view intent opens.
        assertEquals("https://regexlib.com/Search.aspx?k=email", browser.getDataString());

        setOnline(activity, false);
        idle();
        // Going offline disables the menu item without the screen being reopened.
        assertFalse(menuItem(R.id.action_online_cookbook).isEnabled());
    }
}
