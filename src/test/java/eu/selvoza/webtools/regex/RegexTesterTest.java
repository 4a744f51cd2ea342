/*
 * Drives the regex tester as a user would. Each test opens it fresh through openTester, types into
 * the regex, row and replace fields, and reads back the background highlight ranges, view
 * visibilities, dialogs and toasts. Replacement tests first show the replace card with the toolbar
 * action, and tests that press replace more than once wait out its cooldown between presses,
 * either in the replace helper or with idleFor. The last test recreates the activity to check that
 * the regex, the rows and the flags are restored.
 */
package eu.selvoza.webtools.regex;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.PreferencesHelper;

import static eu.selvoza.webtools.TestSupport.idleFor;
import static eu.selvoza.webtools.TestSupport.title;
import static eu.selvoza.webtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The regex tester's own jobs: highlighting, rows, flags and replace.
 */
public class RegexTesterTest extends RegexTestBase {

    @Test
    public void typingRegexHighlightsMatchesInTurningColours() throws Exception {
        openTester();
        assertEquals("Regex tester", title(activity));
        row(0).setText("cat bat rat");
        regexField().setText("[cb]at");
        idle();
        // "[cb]at" on "cat bat rat" matches "cat" at 0-3 and "bat" at 4-7; "rat" fails because r
        // is not in the class.
        assertEquals(Arrays.asList("0-3", "4-7"), highlights(row(0)));
        Spanned text = row(0).getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        int[] colors = activity.getResources().getIntArray(R.array.colorHighlights);
        // Successive matches take successive entries of the colorHighlights array, so the first
        // match gets index 0 and the second gets index 1.
        assertEquals(colors[0], spans[0].getBackgroundColor());
        assertEquals(colors[1], spans[1].getBackgroundColor());
        assertEquals(View.GONE, view(R.id.validationCard).getVisibility());
        // the regex itself is coloured by its syntax, its text unchanged
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return regexField().getText().getSpans(0, 6, ForegroundColorSpan.class).length == 1;
            }
        });
        ForegroundColorSpan classColour = regexField().getText().getSpans(0, 6, ForegroundColorSpan.class)[0];
        // The span covers only the character class "[cb]", characters 0 to 4, and leaves "at"
        // uncoloured.
        assertEquals(4, regexField().getText().getSpanEnd(classColour));
        assertEquals("[cb]at", regexField().getText().toString());
    }

    @Test
    public void syntaxErrorShowsInValidationCard() throws Exception {
        openTester();
        row(0).setText("abc");
        // The valid regex "a" first highlights 0-1 in "abc", so the empty list below shows that an
        // invalid regex removes earlier highlights rather than leaving them.
        regexField().setText("a");
        regexField().setText("([a");
        idle();
        assertEquals(View.VISIBLE, view(R.id.validationCard).getVisibility());
        assertTrue(((TextView) view(R.id.regexValidationLabel)).getText().toString().contains("Unclosed"));
        assertEquals(Collections.emptyList(), highlights(row(0)));
    }

    @Test
    public void rowsAreAddedHighlightedAloneAndDeleted() throws Exception {
        openTester();
        regexField().setText("y");
        // With a single row its delete button is hidden, so the last row cannot be removed.
        assertEquals(View.GONE, rows().getChildAt(0).findViewById(R.id.regexDeleteDataBTN).getVisibility());
        view(R.id.addRegexFieldIB).performClick();
        assertEquals(2, rows().getChildCount());
        row(1).setText("xyz");
        // Each row is matched on its own: "y" highlights 1-2 in "xyz", while the empty first row
        // gets nothing.
        assertEquals(Collections.singletonList("1-2"), highlights(row(1)));
        assertEquals(Collections.emptyList(), highlights(row(0)));
        rows().getChildAt(1).findViewById(R.id.regexDeleteDataBTN).performClick();
        assertEquals(1, rows().getChildCount());
    }

    @Test
    public void flagsChangeTheMatches() throws Exception {
        openTester();
        row(0).setText("Cat\ncat");
        regexField().setText("^c.t");
        // Without flags "^c.t" can only match at index 0, where the capital C fails.
        assertEquals(Collections.emptyList(), highlights(row(0)));
        view(R.id.caseInsensitiveRB).performClick();
        // Case-insensitive matching lets "Cat" match at 0-3; "^" still anchors only at the start
        // of the text, so the second line stays unmatched.
        assertEquals(Collections.singletonList("0-3"), highlights(row(0)));
        view(R.id.matchLineBreaksRB).performClick();
        // The line-break flag lets "^" also match after the newline at index 3, which adds "cat"
        // at 4-7.
        assertEquals(Arrays.asList("0-3", "4-7"), highlights(row(0)));
        regexField().setText("t.c");
        // "t.c" would need "." to cross the newline between the "t" at 2 and the "c" at 4, which
        // it does not do by default.
        assertEquals(Collections.emptyList(), highlights(row(0)));
        view(R.id.dotMatchesAllRB).performClick();
        // With dot-matches-all on, "t\nc" matches at 2-5.
        assertEquals(Collections.singletonList("2-5"), highlights(row(0)));
    }

    @Test
    public void replaceWithGroupsThenUndo() throws Exception {
        openTester();
        assertEquals(View.GONE, view(R.id.regexReplaceCard).getVisibility());
        tapAction(R.id.action_show_replacement);
        assertTrue(menuItem(R.id.action_show_replacement).isChecked());
        // The replace toggle is persisted under "pref_key_regex_replace" and read back here.
        assertTrue(PreferencesHelper.getDefaultBoolean("pref_key_regex_replace", false, activity));
        assertEquals(View.VISIBLE, view(R.id.regexReplaceCard).getVisibility());

        row(0).setText("me@home");
        regexField().setText("(\\w+)@(\\w+)");
        replaceField().setText("$2 at $1");
        view(R.id.regexReplaceBTN).performClick();
        // Group 2 is "home" and group 1 is "me", so "$2 at $1" turns "me@home" into "home at me".
        assertEquals("home at me", row(0).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.regexReplaceUndoBTN).getVisibility());

        // Undo restores the text from before the replace and then hides its own button.
        view(R.id.regexReplaceUndoBTN).performClick();
        assertEquals("me@home", row(0).getText().toString());
        assertEquals(View.GONE, view(R.id.regexReplaceUndoBTN).getVisibility());

        tapAction(R.id.action_show_replacement);
        assertEquals(View.GONE, view(R.id.regexReplaceCard).getVisibility());
        assertFalse(PreferencesHelper.getDefaultBoolean("pref_key_regex_replace", false, activity));
    }

    /** Replaces once, then waits out the 2 s cooldown of the replace button. */
    private void replace(String regex, String with) {
        regexField().setText(regex);
        replaceField().setText(with);
        view(R.id.regexReplaceBTN).performClick();
        idle();
        // 3000 ms is longer than the 2 s cooldown, so the click in the next call is not ignored.
        idleFor(3000);
    }

    private String latestDialogMessage() {
        // Reads the message of the most recent dialog through the platform id
        // android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void replacementReferencesAreChecked() throws Exception {
        openTester();
        tapAction(R.id.action_show_replacement);
        row(0).setText("abc");

        replace("(a)b", "$3");
        // "(a)b" has one group, so "$3" is rejected with a dialog that names both numbers.
        assertEquals("The replacement refers to group 3, but the regex has only 1 group.", latestDialogMessage());
        replace("ab", "$1");
        assertEquals("The replacement refers to a group, but the regex has no groups.", latestDialogMessage());
        replace("ab", "cost $x");
        // "$x" is no group number; a dialog stays showing and the row is still "abc", so no
        // replacement was made.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("abc", row(0).getText().toString());

        replace("zz", "y");
        // Nothing matches "zz", which is reported by a toast rather than a dialog.
        assertEquals("No matches found", ShadowToast.getTextOfLatestToast());
        replace("(a)(b)", "$2$1");
        // "(a)(b)" captures "a" and "b" in "abc", and "$2$1" swaps them, giving "bac".
        assertEquals("bac", row(0).getText().toString());
    }

    @Test
    public void replaceButtonRestsTwoSeconds() throws Exception {
        openTester();
        tapAction(R.id.action_show_replacement);
        row(0).setText("aaa");
        regexField().setText("a");
        replaceField().setText("b");
        view(R.id.regexReplaceBTN).performClick();
        assertEquals("bbb", row(0).getText().toString());
        regexField().setText("b");
        replaceField().setText("c");
        // This second click falls inside the cooldown, so "b" is not replaced and the text stays
        // "bbb".
        view(R.id.regexReplaceBTN).performClick();
        assertEquals("bbb", row(0).getText().toString());
        idleFor(3000);
        // After 3000 ms of idling the same click goes through and turns every "b" into "c".
        view(R.id.regexReplaceBTN).performClick();
        assertEquals("ccc", row(0).getText().toString());
    }

    @Test
    public void stateIsKeptAcrossRotation() throws Exception {
        openTester();
        row(0).setText("one 1");
        view(R.id.addRegexFieldIB).performClick();
        row(1).setText("two 22");
        regexField().setText("\\d+");
        ((CheckBox) view(R.id.caseInsensitiveRB)).setChecked(true);

        // recreate rebuilds the activity as a rotation would, so the next line must fetch the new
        // instance; the old reference points at the destroyed one.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("\\d+", regexField().getText().toString());
        assertEquals(2, rows().getChildCount());
        assertEquals("one 1", row(0).getText().toString());
        assertEquals("two 22", row(1).getText().toString());
        assertTrue(((CheckBox) view(R.id.caseInsensitiveRB)).isChecked());
        // "\d+" matches "22" at 4-6 in "two 22", so the restored row is highlighted again.
        assertEquals(Collections.singletonList("4-6"), highlights(row(1)));
    }
}
