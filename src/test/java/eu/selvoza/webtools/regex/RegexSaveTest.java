/*
 * Tests saving from the regex tester: a new regex, the prompt on a duplicate name, a blank regex
 * being refused, editing a stored entry, renames, the back prompt after a rotation, and sharing.
 * openSaved stores an entry through DataRepository and opens it by id in a RegexTesterFragment, as
 * an edit. rotate rebuilds the activity through the base class controller and replaces the
 * activity field, so views and menu items are fetched again after it. The save item's visibility
 * serves as the sign that there are unsaved changes.
 */
package eu.selvoza.webtools.regex;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.fragments.RegexTesterFragment;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.EntryPart;
import eu.selvoza.webtools.utils.DataAccess;

import static eu.selvoza.webtools.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving, editing a saved regex, the unsaved-changes prompt and sharing.
 */
public class RegexSaveTest extends RegexTestBase {

    private void nameInSaveDialog(String name) {
        // The save dialog is found by its tag; its name field is filled and its positive button
        // pressed.
        AlertDialog save = dialog("dialogSaveDataItemKey");
        ((TextInputLayout) save.findViewById(R.id.tilNewFolder)).getEditText().setText(name);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<Entry> storedRegexes() {
        return DataAccess.getRegexes(activity);
    }

    /** Opens a saved regex for editing the way the saved-regex list does. */
    private Entry openSaved() {
        ArrayList<EntryPart> parts = new ArrayList<>();
        parts.add(new EntryPart(-1, -1, "in 2017"));
        Entry entry = new Entry();
        entry.setName("Year");
        entry.setRegex("\\d{4}");
        entry.setReplacement("YYYY");
        entry.setParts(parts);
        entry.setCaseInsensitive(true);
        // addEntry gives the entry the id that is then handed to the fragment as its "id"
        // argument.
        DataRepository.getInstance().addEntry(entry, activity);

        RegexTesterFragment fragment = new RegexTesterFragment();
        Bundle extras = new Bundle();
        extras.putLong("id", entry.getId());
        fragment.setArguments(extras);
        // The test commits the transaction itself, so it also sets the activity's current-fragment
        // record, which the back-handling tests later read.
        activity.setCurrentFragment(fragment);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "tag_saved_regex").addToBackStack(null).commit();
        idle();
        return entry;
    }

    /** Turns the device: the activity is built again, and its options menu with it. */
    private void rotate() {
        // The current configuration is copied and only its orientation flipped.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange returns a new activity instance, so the field is replaced and later
        // lookups see the rebuilt views and menu.
        activity = controller.configurationChange(landscape).visible().get();
        idle();
    }

    @Test
    public void savesANewRegexAndAsksOnADuplicateName() throws Exception {
        openTester();
        // With nothing entered there is nothing to save, so the save item is hidden until the
        // fields get text.
        assertFalse(menuItem(R.id.action_save_regex).isVisible());
        row(0).setText("a1");
        regexField().setText("\\d");
        assertTrue(menuItem(R.id.action_save_regex).isVisible());
        tapAction(R.id.action_save_regex);
        nameInSaveDialog("Digit");
        assertEquals("Regex saved", ShadowToast.getTextOfLatestToast());
        // After a save the item hides again until the next change.
        assertFalse(menuItem(R.id.action_save_regex).isVisible());
        assertEquals(1, storedRegexes().size());
        assertEquals("\\d", storedRegexes().get(0).getRegex());
        // The test row is stored with the regex as the entry's first part.
        assertEquals("a1", storedRegexes().get(0).getParts().get(0).getData());

        regexField().setText("\\d+");
        tapAction(R.id.action_save_regex);
        nameInSaveDialog("Digit");
        // the name exists: Cancel asks for a name again, with the one given filled in
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog again = dialog("dialogSaveDataItemKey");
        assertEquals("Digit", ((TextInputLayout) again.findViewById(R.id.tilNewFolder)).getEditText().getText().toString());
        // Confirming the duplicate name stores a second entry after the first instead of replacing
        // it.
        nameInSaveDialog("Digit");
        confirmLatestDialog();
        assertEquals(2, storedRegexes().size());
        assertEquals("\\d+", storedRegexes().get(1).getRegex());
    }

    @Test
    public void blankRegexIsNotSaved() throws Exception {
        openTester();
        row(0).setText("text only");
        tapAction(R.id.action_save_regex);
        // With no regex, saving is refused with an error on the regex field and no name dialog is
        // opened.
        assertEquals("Enter a regex", ((TextInputLayout) view(R.id.regexEntryTIL)).getError().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogSaveDataItemKey"));
    }

    @Test
    public void editsASavedRegex() throws Exception {
        openSaved();
        // Opened with an id, the tester shows the Edit Regex title and the name field, and it
        // fills in the stored regex, replacement and case flag.
        assertEquals("Edit Regex", title(activity));
        EditText name = view(R.id.editRegexNameET);
        assertEquals(View.VISIBLE, view(R.id.editRegexNameLL).getVisibility());
        assertEquals("Year", name.getText().toString());
        assertEquals("\\d{4}", regexField().getText().toString());
        assertEquals("YYYY", replaceField().getText().toString());
        assertTrue(((CheckBox) view(R.id.caseInsensitiveRB)).isChecked());
        // 3-7 is where \d{4} matches "2017" in "in 2017".
        assertEquals(Collections.singletonList("3-7"), highlights(row(0)));
        // In edit mode the cookbook item is hidden, and the save item stays hidden until something
        // changes.
        assertFalse(menuItem(R.id.action_show_cookbook).isVisible());
        assertFalse(menuItem(R.id.action_save_regex).isVisible());

        regexField().setText("\\d{2}");
        row(0).setText("in 1999");
        assertTrue(menuItem(R.id.action_save_regex).isVisible());
        tapAction(R.id.action_save_regex);
        // An edit updates the same entry in place: the count stays one, and the replacement and
        // case flag, left untouched, keep their values.
        assertEquals("Regex updated", ShadowToast.getTextOfLatestToast());
        Entry stored = storedRegexes().get(0);
        assertEquals("\\d{2}", stored.getRegex());
        assertEquals("in 1999", stored.getParts().get(0).getData());
        assertEquals("YYYY", stored.getReplacement());
        assertTrue(stored.isCaseInsensitive());
        assertEquals(1, storedRegexes().size());
    }

    @Test
    public void renameIsSavedAfterTheRegexIsChangedBack() throws Exception {
        openSaved();
        ((EditText) view(R.id.editRegexNameET)).setText("Year 2");
        regexField().setText("\\d");
        regexField().setText("\\d{4}");
        // Changing the regex and setting it back must not drop the pending rename: the save item
        // still shows, and saving stores the new name.
        assertTrue(menuItem(R.id.action_save_regex).isVisible());
        tapAction(R.id.action_save_regex);
        assertEquals("Year 2", storedRegexes().get(0).getName());
    }

    @Test
    public void backWithUnsavedChangesOffersToSave() throws Exception {
        openSaved();
        // Rotating first checks that the edit state and the back handling survive the activity
        // being rebuilt.
        rotate();
        ((EditText) view(R.id.editRegexNameET)).setText("Year 2");
        activity.onBackPressed();
        idle();
        // Back with an unsaved rename shows a prompt, and confirming it saves the name and leaves
        // the tester.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        confirmLatestDialog();
        assertEquals("Year 2", storedRegexes().get(0).getName());
        assertFalse(activity.getCurrentFragment() instanceof RegexTesterFragment);

        openSaved();
        rotate();
        // With nothing changed after the rotation, back leaves the tester at once without a
        // prompt.
        activity.onBackPressed();
        idle();
        assertFalse(activity.getCurrentFragment() instanceof RegexTesterFragment);
    }

    @Test
    public void sharesTheRegex() throws Exception {
        openTester();
        tapAction(R.id.action_share_regex);
        // With an empty regex field, share starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        regexField().setText("a+b");
        tapAction(R.id.action_share_regex);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser that wraps the send intent, which carries the regex as
        // text and a fixed subject.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a+b", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Shared regex", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
