/*
 * Drives the saved-data screens through the drawer under Robolectric. Each test starts
 * MainActivity, adds records through the DataRepository singleton, opens a list, waits for its
 * load task and then reads the rows shown by their title views. Deletes are checked in three
 * places: the rows, the records DataAccess reads back and the repository lists. Undo goes through
 * the fragment's private snackbar and selection through its private action mode, both read by
 * reflection.
 */
package eu.selvoza.webtools.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.TestSupport;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.fragments.ColorConverterFragment;
import eu.selvoza.webtools.fragments.SavedDataFragment;
import eu.selvoza.webtools.fragments.SavedRegexFragment;
import eu.selvoza.webtools.fragments.SeoFragment;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.EntryPart;
import eu.selvoza.webtools.utils.DataAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the saved lists: loading, empty state, sort, the item sheet, single and multiple
 * delete with undo, and multi-select across rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest {

    /**
     * Set at the start of each test. Every helper below reads it, so none may run before it is
     * assigned.
     */
    private MainActivity activity;

    /**
     * Every entry gets the same pattern and an empty parts list; only the names differ, so the
     * tests can sort and delete by name.
     */
    private void addRegexes(String... names) {
        for (String name : names) {
            Entry entry = new Entry();
            entry.setName(name);
            entry.setRegex("[a-z]+");
            entry.setParts(new ArrayList<EntryPart>());
            DataRepository.getInstance().addEntry(entry, activity);
        }
    }

    private void addColors(String... names) {
        for (String name : names) {
            DualFieldRecord color = new DualFieldRecord();
            color.setName(name);
            color.setHex("43A047");
            color.setArgb("1.00,67,160,71");
            DataRepository.getInstance().addItem(color, activity);
        }
    }

    /**
     * Opens a saved list through the drawer and waits for its load task.
     */
    private SavedDataFragment open(int navItem) throws Exception {
        // The wait needs both an adapter to exist and the fragment's task to have ended; otherwise
        // rows could be read from an empty or stale list.
        TestSupport.openFromDrawer(activity, navItem, 300);
        final SavedDataFragment fragment = (SavedDataFragment) container();
        TestSupport.waitFor(() -> fragment.getAdapter() != null && !fragment.isTaskRunning());
        return fragment;
    }

    private Fragment container() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private List<String> rows() {
        RecyclerView recycler = TestSupport.list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // this relies on every row being on screen, which holds for the few rows these tests
            // add.
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        }
        return names;
    }

    private View row(int position) {
        return TestSupport.list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickUndo(SavedDataFragment fragment) throws Exception {
        // The snackbar and actionMode fields are private to SavedDataFragment and are read by
        // reflection, so these names must match those fields.
        Snackbar snackbar = TestSupport.field(fragment, SavedDataFragment.class, "snackbar");
        snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        TestSupport.idleFor(1000);
    }

    private ActionMode actionMode(SavedDataFragment fragment) throws Exception {
        // Null when no selection is active, which the tests use to check that a delete or a new
        // load ended the mode.
        return TestSupport.field(fragment, SavedDataFragment.class, "actionMode");
    }

    @Test
    public void savedRegexListLoadsSortedAndSortChoiceIsKept() throws Exception {
        activity = TestSupport.start().get();
        addRegexes("beta", "Alpha", "gamma");
        open(R.id.nav_saved_regex);
        assertEquals("Saved regex", TestSupport.title(activity));
        // Rows come back in name order, whatever the order in which they were added.
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), rows());

        shadowOf(activity).clickMenuItem(R.id.ic_action_sort);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choice 0 is checked at first. Choosing 1 and confirming stores 1 under
        // pref_key_sort_type and reverses the rows, so "Alpha" moves from first to last.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals(1, PreferencesHelper.getDefaultInt("pref_key_sort_type", 0, activity));
        assertEquals(Arrays.asList("gamma", "beta", "Alpha"), rows());
    }

    @Test
    public void emptyColorListShowsItsText() throws Exception {
        activity = TestSupport.start().get();
        open(R.id.nav_saved_colors);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNoDatalayout).getVisibility());
        assertEquals("No saved colors yet", ((TextView) activity.findViewById(R.id.tvNoData)).getText().toString());
        assertFalse(activity.findViewById(R.id.recyclerSavedData).isShown());
    }

    @Test
    public void loadStoppedBeforeItShowsRunsAgainOnStart() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.start();
        activity = controller.get();
        addColors("Leaf");
        // the screen is left before its load task gets to run
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        TestSupport.openFromDrawer(activity, R.id.nav_saved_colors, 300);
        // Restored before the lifecycle calls so that the load started on the next start can run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        final SavedDataFragment fragment = (SavedDataFragment) container();
        controller.pause().stop();
        // After the stop the fragment reports no running task, even though its first load never
        // ran.
        assertFalse(fragment.isTaskRunning());

        controller.start().resume();
        TestSupport.waitFor(() -> fragment.getAdapter() != null && !fragment.isTaskRunning());
        assertEquals(Arrays.asList("Leaf"), rows());
        // The refresh indicator is off once the reload has filled the list.
        assertFalse(fragment.getSwipeRefreshLayout().isRefreshing());
    }

    @Test
    public void itemSheetEditsColorAndRunsSeoForBookmark() throws Exception {
        activity = TestSupport.start().get();
        addColors("Leaf");
        open(R.id.nav_saved_colors);
        row(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // For a colour the sheet hides the SEO row, while for a bookmark the same row is shown, so
        // one sheet serves both lists.
        assertEquals(View.GONE, sheet.findViewById(R.id.bottomSheetRunSeoAnalysisLL).getVisibility());
        sheet.findViewById(R.id.bottomSheetViewEditItemLL).performClick();
        TestSupport.idleFor(500);
        assertTrue(container() instanceof ColorConverterFragment);
        // The converter opens on the stored colour, whose id is passed in the fragment arguments
        // under "id".
        assertEquals(DataRepository.getInstance().getItems().get(0).getId(), container().getArguments().getLong("id"));

        AnnotatedRecord bookmark = new AnnotatedRecord();
        bookmark.setName("Local");
        bookmark.setUrl("http://127.0.0.1:1/");
        DataRepository.getInstance().addReport(bookmark, activity);
        open(R.id.nav_saved_urls);
        row(0).performClick();
        sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.bottomSheetRunSeoAnalysisLL).getVisibility());
        sheet.findViewById(R.id.bottomSheetRunSeoAnalysisLL).performClick();
        TestSupport.idle();
        assertTrue(container() instanceof SeoFragment);
        // Running SEO from the sheet also moves the drawer selection to SEO tools.
        assertEquals(R.id.nav_seo_tools, activity.getSelectedNavItemId());
    }

    /**
     * Opens the item sheet of the first row and deletes from it. The row leaves the list at once
     * while the snackbar offers undo.
     */
    private void deleteFirstRow() {
        row(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottomSheetDeleteItemLL).performClick();
        TestSupport.idleFor(1000);
    }

    @Test
    public void singleDeleteUndoRestoresOtherwiseDeletesForGood() throws Exception {
        activity = TestSupport.start().get();
        addColors("Leaf", "Moss", "Sage");
        SavedDataFragment fragment = open(R.id.nav_saved_colors);
        deleteFirstRow();
        assertEquals(Arrays.asList("Moss", "Sage"), rows());
        clickUndo(fragment);
        assertEquals(Arrays.asList("Leaf", "Moss", "Sage"), rows());
        // After undo the database still holds all three, so a single delete is not written while
        // its snackbar can still undo it.
        assertEquals(3, DataAccess.getColors(activity).size());

        // a second delete replaces the first snackbar, then the second one times out
        deleteFirstRow();
        deleteFirstRow();
        // Once the second snackbar has timed out, both Leaf and Moss are gone from the rows, the
        // database and the repository.
        TestSupport.idleFor(7000);
        assertEquals(Arrays.asList("Sage"), rows());
        assertEquals(1, DataAccess.getColors(activity).size());
        assertEquals("Sage", DataAccess.getColors(activity).get(0).getName());
        assertEquals(1, DataRepository.getInstance().getItems().size());

        // leaving the screen while the snackbar shows deletes for good
        deleteFirstRow();
        // The delete is already committed when the drawer switch returns, without waiting for the
        // snackbar.
        TestSupport.openFromDrawer(activity, R.id.nav_settings, 300);
        assertTrue(DataAccess.getColors(activity).isEmpty());
    }

    @Test
    public void multiSelectDeleteUndoesAndCommitsEveryRecord() throws Exception {
        activity = TestSupport.start().get();
        addRegexes("a", "b", "c", "d");
        SavedDataFragment fragment = open(R.id.nav_saved_regex);

        // A long click starts selection on row b, and a plain click then adds row d, giving two
        // selected. Deleting ends the mode and leaves a and c.
        assertTrue(row(1).performLongClick());
        row(3).performClick();
        assertEquals("2 selected", actionMode(fragment).getTitle().toString());
        fragment.onActionItemClicked(actionMode(fragment), actionMode(fragment).getMenu().findItem(R.id.action_delete));
        TestSupport.idleFor(1000);
        assertNull(actionMode(fragment));
        assertEquals(Arrays.asList("a", "c"), rows());
        // Undo brings both rows back in their places.
        clickUndo(fragment);
        assertEquals(Arrays.asList("a", "b", "c", "d"), rows());

        row(0).performLongClick();
        ActionMode mode = actionMode(fragment);
        // Select all marks all four rows. This time no undo is clicked, so after the wait every
        // record is gone from the adapter, SQLite and the repository.
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_select_all));
        assertEquals("4 selected", mode.getTitle().toString());
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        TestSupport.idleFor(7000);
        assertEquals(0, fragment.getAdapter().getItemCount());
        assertTrue(DataAccess.getRegexes(activity).isEmpty());
        assertTrue(DataRepository.getInstance().getEntries().isEmpty());
    }

    @Test
    public void selectionSurvivesRotation() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.start();
        activity = controller.get();
        addRegexes("a", "b", "c");
        open(R.id.nav_saved_regex);
        // Selecting the third row starts the action mode that must come back after recreate.
        row(2).performLongClick();

        activity = controller.recreate().get();
        final SavedRegexFragment fragment = (SavedRegexFragment) container();
        TestSupport.waitFor(() -> fragment.getAdapter() != null && !fragment.isTaskRunning());
        assertNotNull(actionMode(fragment));
        // The selected position, 2, is kept across the recreated activity and fragment.
        assertEquals(Arrays.asList(2), fragment.getAdapter().getSelectedPositions());
        // a later load of the same screen starts without the old selection
        actionMode(fragment).finish();
        // startLoading after the mode is finished reloads the list, the mode stays closed and all
        // three rows show.
        fragment.startLoading();
        TestSupport.waitFor(() -> !fragment.isTaskRunning());
        assertNull(actionMode(fragment));
        assertEquals(3, rows().size());
    }
}
