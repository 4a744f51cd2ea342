/*
 * Drives the bookmark and save-to-file flows of the source viewer end to end, through
 * MainActivity, its dialog fragments and PathPickerActivity, and checks the toasts, the stored
 * bookmarks and the written file. After each menu action or button click the test calls idle()
 * before it looks a dialog up by its fragment tag, so that pending fragment transactions and
 * toasts are in place. Permission answers and the picker's result are handed to the activity by
 * the test itself, not through a system prompt or a running second activity. Each test starts the
 * app through the base class and reads bookmarks back through DataAccess.
 */
package eu.selvoza.webtools.source;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.PathPickerActivity;
import eu.selvoza.webtools.fragments.SavedDataFragment;
import eu.selvoza.webtools.fragments.SourceViewerFragment;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.utils.DataAccess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static eu.selvoza.webtools.TestSupport.idle;
import static eu.selvoza.webtools.TestSupport.idleFor;
import static eu.selvoza.webtools.TestSupport.openFromDrawer;
import static eu.selvoza.webtools.TestSupport.title;
import static eu.selvoza.webtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookmarking the URL, opening and updating a bookmark, and saving the source to a file.
 */
public class SourceSaveTest extends SourceTestBase {

    /**
     * Returns the dialog of the DialogFragment attached under the tag. If no fragment with that
     * tag is attached yet, f is null and getDialog() throws a NullPointerException, so the
     * transaction must have been run (menu() and idle() do this) before the call.
     */
    private AlertDialog shownDialog(String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) f.getDialog();
    }

    /**
     * The dialog layouts wrap their inputs in TextInputLayout, so looking up the wrapper's id and
     * taking its EditText reaches the text without knowing the inner field's own id.
     */
    private TextView field(Dialog dialog, int tilId) {
        return ((TextInputLayout) dialog.findViewById(tilId)).getEditText();
    }

    /**
     * Called again for each assertion, so every check reads the bookmarks as they stand after the
     * last action.
     */
    private List<AnnotatedRecord> stored() {
        return DataAccess.getBookmarks(activity);
    }

    @Test
    public void bookmarkTheUrlAndHandleADuplicateName() throws Exception {
        openViewer();
        load(base + "/page.html");
        menu(R.id.action_bookmark);
        AlertDialog dialog = shownDialog("bookmarkDialog");
        // The name field is prefilled with the page's <title> text, "My Test Page".
        assertEquals("My Test Page", field(dialog, R.id.tilBookmarkName).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bookmark saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());
        assertEquals("My Test Page", stored().get(0).getName());
        assertEquals("http://" + base + "/page.html", stored().get(0).getUrl());

        // the same name again: Cancel goes back to the bookmark dialog, Save saves anyway
        menu(R.id.action_bookmark);
        // Saving the same name a second time brings up the "alreadyExistDialog" warning instead of
        // a save.
        shownDialog("bookmarkDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog warning = shownDialog("alreadyExistDialog");
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        dialog = shownDialog("bookmarkDialog");
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shownDialog("alreadyExistDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The second Save on the warning stores a second record, so two bookmarks now share the
        // name.
        assertEquals(2, stored().size());
    }

    @Test
    public void openUpdateAndLeaveASavedBookmark() throws Exception {
        startApp();
        AnnotatedRecord record = new AnnotatedRecord();
        record.setName("Local page");
        record.setUrl("http://" + base + "/page.html");
        // The record goes straight into the repository before the drawer opens, so the saved-data
        // list shows it without the viewer ever bookmarking it.
        DataRepository.getInstance().addReport(record, activity);
        SavedDataFragment saved = (SavedDataFragment) openFromDrawer(activity, R.id.nav_saved_urls, 500);
        // The list fills after the fragment opens, so the test polls until its adapter holds the
        // single record.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recyclerSavedData)).getAdapter().getItemCount() == 1);
        // Clicking position 0 opens a bottom sheet, the latest dialog, whose edit row hands the
        // record to the source viewer.
        saved.onItemClick(null, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottomSheetViewEditItemLL).performClick();
        idleFor(500);
        // The viewer was reached through the saved list and not through openViewer(), so the base
        // class's fragment field has to be set here; menu() calls through it.
        fragment = (SourceViewerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // loaded at once, titled as an edit, with a back arrow
        waitFor(() -> list().getAdapter() != null && list().getVisibility() == View.VISIBLE);
        assertEquals("Edit Bookmark", title(activity));
        assertEquals(R.drawable.ic_ab_back, shadowOf(((Toolbar) activity.findViewById(R.id.toolbar))
                .getNavigationIcon()).getCreatedFromResId());
        // PAGE has ten lines (nine newlines), so the adapter holds ten rows.
        assertEquals(10, list().getAdapter().getItemCount());

        ((TextView) activity.findViewById(R.id.sourceUrlEt)).setText("http://" + base + "/ua.txt");
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_update_bookmark).isVisible());
        menu(R.id.action_update_bookmark);
        AlertDialog dialog = shownDialog("bookmarkDialog");
        // In edit mode the dialog is prefilled with the record's stored name, not with the page
        // title.
        assertEquals("Local page", field(dialog, R.id.tilBookmarkName).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bookmark updated", ShadowToast.getTextOfLatestToast());
        // The count is still one, so the existing record was changed in place and no new one was
        // added.
        assertEquals(1, stored().size());
        assertEquals("http://" + base + "/ua.txt", stored().get(0).getUrl());

        activity.onBackPressed();
        idle();
        // Back returns to the saved-data list, because that is where the edit was started from.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SavedDataFragment);
    }

    @Test
    public void saveSourceToAPickedNewFolder() throws Exception {
        // A folder and a file are created at the storage root, so the picker shows a folder row, a
        // "Files" header and a file row.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "docs").mkdirs();
        Files.write(new File(root, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        openViewer();
        load(base + "/page.html");
        menu(R.id.action_save_to_file);
        // the permission is asked for; MainActivity hands the answer on
        activity.onRequestPermissionsResult(122, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The granted permission leads to the picker being started for a result. The intent is
        // kept so the result can later be delivered back against it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PathPickerActivity.class.getName(), pick.getComponent().getClassName());

        // Robolectric only records the started intent and does not launch the activity, so the
        // picker is built from that intent by hand.
        ActivityController<PathPickerActivity> pickerController = Robolectric.buildActivity(PathPickerActivity.class, pick).setup();
        PathPickerActivity picker = pickerController.get();
        RecyclerView files = (RecyclerView) picker.findViewById(R.id.recyclerFiles);
        // The RecyclerView creates child rows only after it has been measured and laid out. Here
        // child 0 is the "docs" folder, child 1 the "Files" header and child 2 "notes.txt".
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 800);
        assertEquals(root.getAbsolutePath(), ((TextView) picker.findViewById(R.id.tvCurrentPath)).getText().toString());
        assertEquals("Files", ((TextView) files.getChildAt(1).findViewById(R.id.headerTV)).getText().toString());
        assertEquals("notes.txt", ((TextView) files.getChildAt(2).findViewById(R.id.item_title)).getText().toString());
        files.getChildAt(0).performClick();
        assertEquals(new File(root, "docs").getAbsolutePath(), ((TextView) picker.findViewById(R.id.tvCurrentPath)).getText().toString());

        // The new folder is created inside the current folder, which is "docs" after the click
        // above, so "out" ends up at docs/out.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_folder));
        idle();
        Dialog newFolder = ShadowDialog.getLatestDialog();
        field(newFolder, R.id.tilNewFolder).setText("out");
        ((AlertDialog) newFolder).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File out = new File(root, "docs/out");
        assertTrue(out.isDirectory());
        // Selecting the folder finishes the picker with result code 101 and the chosen path in the
        // "directory" extra.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_folder));
        assertEquals(101, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(out.getAbsolutePath(), result.getStringExtra("directory"));

        // Delivering the result makes the main activity store the folder in preferences and open
        // the save dialog.
        shadowOf(activity).receiveResult(pick, 101, result);
        idle();
        assertEquals(out.getAbsolutePath(), PreferencesHelper.getDefaultString("pref_key_save_source_location", "", activity));
        AlertDialog save = shownDialog("saveSrcToFileDialog");
        // The file name comes from the page title: "My Test Page" becomes "my_test_page.txt".
        File target = new File(out, "my_test_page.txt");
        // The save dialog reuses the tilNewFolder id, and its field holds the full target path.
        assertEquals(target.getAbsolutePath(), field(save, R.id.tilNewFolder).getText().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Every line is written followed by "\n", so the file holds PAGE plus one trailing
        // newline.
        assertEquals(PAGE + "\n", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals("Source saved to " + target.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedFolderIsOfferedAndPermissionDenialIsToasted() throws Exception {
        openViewer();
        load(base + "/page.html");
        File dir = Environment.getExternalStorageDirectory();
        // A stored folder exists before the menu action, which is what leads to
        // "saveLocExistsDialog" rather than straight to the picker.
        PreferencesHelper.setDefaultString("pref_key_save_source_location", dir.getAbsolutePath(), activity);
        // The denial goes straight to the activity, with no menu action before it, and by itself
        // produces the toast.
        activity.onRequestPermissionsResult(122, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is needed to save the source to a file", ShadowToast.getTextOfLatestToast());

        // The permission is granted up front, so the menu action goes on without asking for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(R.id.action_save_to_file);
        AlertDialog location = shownDialog("saveLocExistsDialog");
        // The message names the stored folder.
        assertTrue(((TextView) location.findViewById(android.R.id.message)).getText().toString()
                .contains(dir.getAbsolutePath()));
        // Yes picks another folder
        location.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PathPickerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // No saves to the stored one
        menu(R.id.action_save_to_file);
        // The stored folder is still set in preferences, so the same question comes up again.
        shownDialog("saveLocExistsDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog save = shownDialog("saveSrcToFileDialog");
        // The target path is built from the stored folder and the title-derived file name.
        assertEquals(new File(dir, "my_test_page.txt").getAbsolutePath(), field(save, R.id.tilNewFolder).getText().toString());
    }
}
