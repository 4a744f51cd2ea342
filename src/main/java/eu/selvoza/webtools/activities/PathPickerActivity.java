/*
 * Lets the user walk the file system one directory at a time and hand one folder back to the
 * caller. onCreate picks where to start: the path saved in the instance state, then the stored
 * save-location preference, then external storage. It passes that folder to showDirectory, the
 * only method that assigns currentDir and files. Row taps, the up action and the new-folder
 * callback all navigate by calling showDirectory again, so currentDir, files and the adapter
 * change together. onSaveInstanceState writes currentDir under the key that onCreate reads back.
 */
package eu.selvoza.webtools.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.FileBrowserAdapter;
import eu.selvoza.webtools.dialogs.NewFolderDialog;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.interfaces.FileListener;
import eu.selvoza.webtools.interfaces.ItemClickListener;
import eu.selvoza.webtools.utils.FastScrollerBubbleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Folder picker: browses the file system from the stored save location (or external storage),
 * creates folders through {@link NewFolderDialog} and returns the chosen folder with result code
 * 101 and its absolute path in the extra "directory".
 */
public class PathPickerActivity extends AppCompatActivity implements ItemClickListener, FileListener {

    public static final int RESULT_DIRECTORY = 101;
    public static final String EXTRA_DIRECTORY = "directory";

    private File currentDir;
    private ArrayList<File> files;
    private RecyclerView recyclerView;
    private FastScrollerBubbleListener fastScroller;
    private TextView pathText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views are
        // inflated with the default theme.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_path_picker);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        pathText = (TextView) findViewById(R.id.tvCurrentPath);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerFiles);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        fastScroller = (FastScrollerBubbleListener) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The scroller itself is the root, so the bubble and handle layout is inflated inside it.
        fastScroller.setViewsToUse(fastScroller, R.layout.fast_scroller_bubble_holder, R.id.fast_scroller_bubble,
                R.id.fast_scroller_handle);

        // The bundle is null on a first launch, and the key is the one onSaveInstanceState writes.
        String start = savedInstanceState != null ? savedInstanceState.getString("currentDirKey") : null;
        if (TextUtils.isEmpty(start)) {
            start = PreferencesHelper.getDefaultString(getString(R.string.pref_key_save_source_location), "", this);
        }
        File dir = TextUtils.isEmpty(start) ? null : new File(start);
        // This also covers a stored path that has since been deleted or now names a plain file.
        if (dir == null || !dir.isDirectory()) {
            dir = Environment.getExternalStorageDirectory();
        }
        showDirectory(dir);
    }

    /**
     * Lists dir: its folders, then a "Files" header row, then its files, each group by name.
     */
    private void showDirectory(File dir) {
        currentDir = dir;
        pathText.setText(dir.getAbsolutePath());
        // listFiles returns null for an unreadable directory or an I/O error, so such a folder
        // shows as empty instead of crashing.
        File[] children = dir.listFiles();
        if (children == null) {
            children = new File[0];
        }
        // Sorting once before the split keeps both groups sorted, because the loop keeps order;
        // for example "a.txt", "B/", "c" gives folders [B] and files [a.txt, c].
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        files = new ArrayList<>();
        ArrayList<File> plainFiles = new ArrayList<>();
        for (File child : children) {
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                files.add(child);
            } else {
                plainFiles.add(child);
            }
        }
        // -1 goes to the adapter when there are no plain files, so no header row is added; with 3
        // folders and 2 files the header sits at index 3 and the list holds 6 rows.
        int headerIndex = -1;
        if (!plainFiles.isEmpty()) {
            // the header row takes a slot of its own, holding a stand-in file named as the header
            headerIndex = files.size();
            files.add(new File(dir, "Files"));
            files.addAll(plainFiles);
        }
        recyclerView.setAdapter(new FileBrowserAdapter(files, headerIndex, this));
        fastScroller.updateScroller();
        // The menu is rebuilt so that the up item's enabled state follows the new directory.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // This rejects positions that no longer exist after the list was replaced.
        if (position == RecyclerView.NO_POSITION || position >= files.size()) {
            return false;
        }
        File file = files.get(position);
        // Only rows that are directories navigate; file rows return false and do nothing.
        if (file.isDirectory()) {
            showDirectory(file);
            return true;
        }
        return false;
    }

    @Override
    public void onNewFolder(File file) {
        // An existing folder is opened without calling mkdirs; mkdirs returns false when creation
        // fails, and that case shows the toast.
        if (file.isDirectory() || file.mkdirs()) {
            showDirectory(file);
        } else {
            Toast.makeText(this, getString(R.string.toast_msg_folder_not_created, file.getName()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_path_picker, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // getParentFile is null at the file-system root, so going up is disabled there.
        menu.findItem(R.id.action_folder_up).setEnabled(currentDir != null && currentDir.getParentFile() != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_folder_up:
                if (currentDir.getParentFile() != null) {
                    showDirectory(currentDir.getParentFile());
                }
                return true;
            case R.id.action_new_folder:
                NewFolderDialog.newInstance(currentDir.getAbsolutePath()).show(getFragmentManager(), "newFolderDialog");
                return true;
            case R.id.action_select_folder:
                // The result is always the folder being shown, not a tapped row.
                setResult(RESULT_DIRECTORY, new Intent().putExtra(EXTRA_DIRECTORY, currentDir.getAbsolutePath()));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDir != null) {
            outState.putString("currentDirKey", currentDir.getAbsolutePath());
        }
    }
}
