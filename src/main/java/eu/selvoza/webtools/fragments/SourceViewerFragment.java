/*
 * Fetches the source of the URL typed in the edit text, syntax-highlights it and lists the lines
 * in a RecyclerView with a fast scroller, a search filter and menu actions for bookmarking, saving
 * to a file, opening, validating, link checking, header info, copying and sharing. A load runs as
 * loadSource, then cancelRunningTasks, then startSourceLoad, which builds both tasks and runs the
 * SourceFetchTask; its onLinesLoaded callback passes the lines to startHighlighting, and the
 * highlighter's onHighlighted builds the adapter in displaySource. The volatile taskRunning flag
 * is shared by these callbacks and the lifecycle methods: onPause cancels a running load and
 * records it in resumeLoad, and onResume starts it again. The instance is retained, so the
 * adapter, tasks and bookmark outlive configuration changes while the views are rebuilt in
 * onCreateView. Request codes 101, 701, 702 and 706 route picker and dialog results back through
 * onActivityResult.
 */
package eu.selvoza.webtools.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.activities.PathPickerActivity;
import eu.selvoza.webtools.adapters.SourceLinesAdapter;
import eu.selvoza.webtools.interfaces.ColorHostListener;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.dialogs.AlreadyExistsDialog;
import eu.selvoza.webtools.dialogs.misc.BookmarkDialog;
import eu.selvoza.webtools.dialogs.misc.HeaderInfoDialog;
import eu.selvoza.webtools.dialogs.misc.LocationDialog;
import eu.selvoza.webtools.dialogs.misc.SaveSourceDialog;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.SyntaxPatterns;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.URLHeaderData;
import eu.selvoza.webtools.tasks.SourceFetchTask;
import eu.selvoza.webtools.tasks.SyntaxHighlightTask;
import eu.selvoza.webtools.utils.AppUtils;
import eu.selvoza.webtools.utils.FastScrollerBubbleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class SourceViewerFragment extends Fragment {

    private static final String TAG = SourceViewerFragment.class.getSimpleName();

    /**
     * getSourceTitle passes a line to TITLE_PATTERN only when the line contains this exact
     * lowercase text, so the cheap contains test comes before the regex.
     */
    private static final CharSequence TITLE_TAG = "<title>";

    /**
     * Bound in onCreateView; because the instance is retained, these view fields are reassigned
     * each time the view is rebuilt, while the task and data fields below carry over.
     */
    private RecyclerView recyclerView;
    private LinearLayoutCompat loadingLayout;
    private AppCompatTextView loadingStatusText;
    private ProgressBar progressBar;
    private AppCompatEditText urlEditText;
    private ImageView emptyImage;

    /**
     * Set in onCreateOptionsMenu and null before that, which is why setMenuItemsEnabled, the text
     * watcher and the delayed runnable check it before use.
     */
    private Menu menu;

    /**
     * Created only by displaySource, so it stays null until a first highlight finishes; the title
     * lookup, saving, search filter and rotation redisplay all read it.
     */
    private SourceLinesAdapter sourceAdapter;
    private FastScrollerBubbleListener fastScroller;
    /**
     * Holds the 400 ms menu update posted in onCreateView; onStop removes anything still queued on
     * it.
     */
    private Handler handler;
    /**
     * Both tasks are replaced with fresh objects on every load in startSourceLoad, because an
     * AsyncTask can be executed only once.
     */
    private SourceFetchTask htmlSourceTask;
    private SyntaxHighlightTask highlighterTask;
    /**
     * Replaced with a new object at the start of each fetch and filled by the header callbacks; it
     * stays null until the first fetch starts, which the header info action checks.
     */
    private URLHeaderData headerData;
    /**
     * The record found from the "id" argument in onCreate; non-null means an existing bookmark is
     * being edited, so its URL is loaded on view creation, the update item is shown and
     * saveBookmark updates it in place.
     */
    private AnnotatedRecord bookmark;

    /**
     * True from the start of a fetch until highlighting ends or endLoading runs; volatile so a
     * write made on one thread is seen by reads on another, and saved to the bundle as
     * "myAsyncTaskIsRunning".
     */
    private volatile boolean taskRunning;

    /**
     * A load that onPause cancelled, started again by onResume.
     */
    private boolean resumeLoad;

    /**
     * Both are set in onAttach only when the host is MainActivity; otherwise they stay null and
     * the calls that use them are skipped.
     */
    private NavigationHost navigationCallbacks;
    private ColorHostListener toolbarHost;

    /**
     * Name and URL returned by the bookmark dialog, held across the optional already-exists
     * confirmation (706) until saveBookmark uses and clears them.
     */
    private String savedBookmarkName;
    private String savedBookmarkUrl;

    /**
     * takes the {@link ArrayList} of url page source lines and the loaded url
     * and starts {@link #highlighterTask}
     *
     * @param sourceLines list of source code lines of url
     * @param url         url the source was loaded from
     */
    private void startHighlighting(ArrayList<String> sourceLines, String url) {
        // A task that is running cannot be executed again, so a second call while highlighting
        // only logs.
        if (highlighterTask.getStatus() != AsyncTask.Status.RUNNING) {
            // Raised again because onLinesLoaded cleared the flag when the fetch phase finished.
            taskRunning = true;
            // The task's parameters are all lists of strings, so the single url is wrapped in a
            // one-element list and passed as the second argument beside the lines.
            ArrayList<String> urlList = new ArrayList<>();
            urlList.add(url);
            highlighterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceLines, urlList);
        } else {
            Log.i(TAG, "highlighter task is already running, not running again");
        }
    }

    /**
     * takes the highlighted list of source code lines, creates and sets the {@link #sourceAdapter}
     * and attaches it to the {@link #recyclerView}
     *
     * @param sourceLinesList source code highlighted lines
     */
    private void displaySource(List<Editable> sourceLinesList) {
        // The highlight callback can arrive after the fragment has left its activity; getString
        // and getActivity need an attached fragment, so nothing is shown then.
        if (isAdded()) {
            // The line-number preference defaults to true when it has never been set.
            sourceAdapter = new SourceLinesAdapter(sourceLinesList, PreferencesHelper
                    .getDefaultBoolean(getString(R.string.pref_key_show_line_numbers), true,
                            getActivity()), getActivity());
            recyclerView.setAdapter(sourceAdapter);
            // A new layout manager is set each time, since this also runs on a rebuilt view after
            // rotation, where the new RecyclerView has none.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            // Hides the loading layout, re-enables the menu and lets the fast scroller measure the
            // new content.
            setLoadingState(false);
        }
    }

    /**
     * shows a {@link BookmarkDialog}, this allows adding a bookmark or editing and already existing
     * one.
     *
     * @param url loaded url to be saved to bookmarks
     */
    private void showBookmarkDialog(String url) {
        // When editing, the dialog is prefilled with the bookmark's stored name and told it is an
        // update; otherwise the page title is offered, which is an empty string if no source is
        // loaded.
        BookmarkDialog bookmarkDialog = BookmarkDialog.newInstance(url,
                (bookmark != null) ? bookmark.getName() : getSourceTitle(), bookmark != null);
        // Code 702 sends the dialog's result to the matching branch of onActivityResult.
        bookmarkDialog.setTargetFragment(this, 702);
        bookmarkDialog.show(getFragmentManager().beginTransaction(), "bookmarkDialog");
    }

    /**
     * either shows the loading layout or shows the {@link #recyclerView} depending on the boolean value
     * true will show the loading layout, false will show the recyclerview, it also enables or disables
     * the menu items depending on the loading state
     *
     * @param isLoading loading state
     */

    private void setLoadingState(boolean isLoading) {
        // only enable menu item if not loading
        setMenuItemsEnabled(!isLoading);

        // Loading hides the list and the empty image and shows the status text and spinner; the
        // other branch leaves the empty image as it was.
        if (isLoading) {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.GONE);
            loadingStatusText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            loadingStatusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Recalculated here because the list content and its size may have just changed.
            fastScroller.updateScroller();
        }

    }

    /**
     * Converts the highlighted lines back to plain strings and hands them, the target directory
     * and the page title to SaveSourceDialog; with no adapter yet there is nothing to save and a
     * toast says so.
     */
    private void saveSourceToFile(String path) {
        ArrayList<String> sourceList = new ArrayList<>();

        if (sourceAdapter != null) {
            List<Editable> sourceEditables = sourceAdapter.getLines();
            for (Editable s : sourceEditables) {
                sourceList.add(s.toString());
            }

            SaveSourceDialog.newInstance(sourceList, path, getSourceTitle())
                    .show(getFragmentManager().beginTransaction(), "saveSrcToFileDialog");
        } else {
            Toast.makeText(getActivity(), R.string.error_tv_no_src_to_save_to_file, Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * An empty URL only marks the field with an error. A stored directory is offered through
     * LocationDialog (code 701); without one the directory picker is opened (code 101), whose
     * result stores a directory for next time.
     */
    private void startSaveToFile() {
        if (!isUrlEmpty()) {
            // check preferences for saved directory
            String sourceSaveLocation = PreferencesHelper.getDefaultString(getActivity()
                            .getString(R.string.pref_key_save_source_location),
                    "", getActivity());
            // The preference defaults to an empty string, so an unset location falls into the
            // picker branch.
            if (!TextUtils.isEmpty(sourceSaveLocation)) {
                // saved location exists
                showSaveLocationDialog(sourceSaveLocation);
            } else {
                // no saved preference found, open directory picker activity
                startActivityForResult(new Intent(getActivity(), PathPickerActivity.class),
                        101);
            }
        }
    }

    /**
     * Does nothing when no load is marked running. When it is, each task still in RUNNING state is
     * cancelled with interruption, and the load is ended even if neither task was in that state.
     */
    private void cancelRunningTasks() {
        if (taskRunning) {
            if (htmlSourceTask != null && htmlSourceTask.getStatus() == AsyncTask.Status.RUNNING) {
                htmlSourceTask.cancel(true);
            }
            if (highlighterTask != null && highlighterTask.getStatus() == AsyncTask.Status.RUNNING) {
                highlighterTask.cancel(true);
            }
            // A cancelled task never calls back, so the load ends here.
            endLoading();
        }
    }

    /**
     * Ends a load that gets no further callback: spinner, menu and orientation lock are released.
     */
    private void endLoading() {
        // Only the spinner is hidden here; the loading layout and its status text stay, so an
        // error message set after this call remains visible. Must run while attached, since it
        // uses getActivity.
        taskRunning = false;
        progressBar.setVisibility(View.GONE);
        setMenuItemsEnabled(true);
        // Releases the orientation lock taken in executeHtmlSourceTask, letting the sensor decide
        // again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Without a network only the status text changes and nothing starts; with an empty URL
     * isUrlEmpty marks the field and nothing starts either.
     */
    private void loadSource() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (!isUrlEmpty()) {
                // A load still running is cancelled before the new loading state is shown, since
                // cancelling ends the loading state, and before startSourceLoad replaces its tasks.
                cancelRunningTasks();
                setLoadingState(true);
                progressBar.setVisibility(View.VISIBLE);
                loadingStatusText.setText(getActivity()
                        .getString(R.string.msg_status_downloading_source));
                // Clearing focus keeps the keyboard's cursor out of the field while the page
                // loads.
                urlEditText.clearFocus();
                startSourceLoad();
            }
        } else {
            loadingStatusText.setText(R.string.header_no_internet_connection);
        }
    }

    /**
     * starts loading source code; loadSource has cancelled any task that was already running
     */
    private void startSourceLoad() {
        // Order matters: loadSource has cancelled the old tasks before their fields are
        // overwritten, since afterwards they can no longer be reached. The highlighter is also
        // created before the fetch starts, because onLinesLoaded hands its lines to whatever
        // highlighterTask holds at that moment.
        createHtmlSourceTask();
        createHighlighterTask();
        executeHtmlTaskSync();
    }

    /**
     * Runs executeHtmlSourceTask while holding this fragment's monitor, so two calls on the same
     * instance cannot interleave their status check and execute.
     */
    private synchronized void executeHtmlTaskSync() {
        executeHtmlSourceTask();
    }


    /**
     * creates a {@link #htmlSourceTask} to load source code from url on background thread
     */
    private void createHtmlSourceTask() {
        // The mobile-source preference defaults to false and is read once per task, so a change
        // applies from the next load.
        htmlSourceTask = new SourceFetchTask(PreferencesHelper.getDefaultBoolean(getString(
                R.string.pref_key_mobile_source), false, getActivity()), new SourceFetchTask
                .SourceCallback() {
            @Override
            public void onError(final String message) {
                // View updates are posted to the UI thread; endLoading runs first, then the error
                // replaces the status text, which stays visible because endLoading leaves the
                // loading layout up.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // a failed load gets no further callback, so it ends here
                        endLoading();
                        loadingStatusText.setText(message);
                    }
                });
            }

            @Override
            public void onLinesLoaded(final ArrayList<String> lines, final String url) {
                // The fetch phase is over; startHighlighting raises the flag again when it
                // launches the highlighter. A null url ends the callback here without
                // highlighting.
                taskRunning = false;
                if (url != null) {
                    // The text is replaced only when it differs, which avoids moving the cursor
                    // and firing the text watcher's update-bookmark check for an unchanged URL.
                    if (!urlEditText.getText().toString().equals(url)) {
                        urlEditText.setText(url);
                    }
                    loadingStatusText.setText(R.string.msg_status_highlingting_source);
                    startHighlighting(lines, url);
                }
            }

            @Override
            public void onHeadersLoaded(Map<String, List<String>> headers) {
                // headerData was created in executeHtmlSourceTask before the task started, so it
                // exists when headers arrive.
                headerData.setHeaders(headers, getActivity());
            }

            @Override
            public void onRequestPropertiesLoaded(Map<String, List<String>> requestProperties) {
                headerData.setRequestProperties(requestProperties, getActivity());
            }
        });
    }

    /**
     * executes the {@link #htmlSourceTask} as long as it is not already running, it first locks
     * the current screen orientation while the task runs
     */
    private void executeHtmlSourceTask() {
        // Example: a portrait configuration locks SCREEN_ORIENTATION_PORTRAIT; any other value,
        // landscape or undefined, locks landscape. The lock holds until onHighlighted or
        // endLoading sets the sensor mode back.
        if (htmlSourceTask.getStatus() != AsyncTask.Status.RUNNING) {
            // save the current screen orientation
            getActivity().setRequestedOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo
                    .SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            taskRunning = true;
            // A fresh object per fetch keeps headers from the previous URL out of the new header
            // dialog.
            headerData = new URLHeaderData();
            // The URL is read from the field at the moment of execution, not when the task was
            // created.
            htmlSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    urlEditText.getText().toString());
        } else {
            Log.i(TAG, "startHtmlSourceTask not starting as it is already running");
        }

    }

    private void createHighlighterTask() {
        // The highlighter is given the activity when it is created, so it must be built while the
        // fragment is attached.
        highlighterTask = new SyntaxHighlightTask(new SyntaxHighlightTask.HighlightCallback() {
            @Override
            public void onHighlighted(ArrayList<Editable> linesHighlighted) {
                // Releases the orientation lock taken in executeHtmlSourceTask. Detached, there is
                // no activity, and displaySource's guard skips the rest.
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                displaySource(linesHighlighted);
                // Cleared after displaySource; menu and loading layout were already reset there
                // through setLoadingState.
                taskRunning = false;
            }
        }, getActivity());
    }

    private void showHeaderDialog() {
        // Shows whatever headerData holds; if the current fetch has not delivered headers yet, the
        // dialog gets the empty object made at its start.
        HeaderInfoDialog.newInstance(headerData).show(getFragmentManager().beginTransaction(), "headerDataDialog");
    }

    /**
     * Scans the adapter's lines for the first TITLE_PATTERN match; group 1 then has each run of
     * whitespace or angle brackets collapsed to one space and is trimmed, so "  Home\n   Page "
     * becomes "Home Page". Returns an empty string when no source is loaded or nothing matches.
     */
    private String getSourceTitle() {
        String title = "";
        if (sourceAdapter != null) {
            List<Editable> sourceLines = sourceAdapter.getLines();
            for (Editable line : sourceLines) {
                if (line.toString().contains(TITLE_TAG)) {
                    // extract the title from the source using pattern and matcher
                    Matcher matcher = SyntaxPatterns.TITLE_PATTERN.matcher(line);
                    if (matcher.find()) {
                        title = matcher.group(1).replaceAll("[\\s\\<>]+", " ").trim();
                        break; // title found, leave loop
                    }
                }
            }
        }
        return title;

    }

    /**
     * Needs both name and URL from the bookmark dialog. An existing bookmark is updated in place,
     * otherwise a new record is added; the URL is stored in its url field. Both fields are
     * cleared afterwards, so a second call without a new dialog result shows the failure toast.
     */
    private void saveBookmark() {
        if (savedBookmarkUrl != null && savedBookmarkName != null) {
            AnnotatedRecord annotatedRecord;

            // Editing mutates the loaded record itself, so the fragment's bookmark field also
            // holds the new name and URL afterwards.
            if (bookmark != null) {
                annotatedRecord = bookmark;
            } else {
                annotatedRecord = new AnnotatedRecord();
            }

            annotatedRecord.setName(savedBookmarkName);
            annotatedRecord.setUrl(savedBookmarkUrl);

            if (bookmark != null) {
                // An existing record goes through updateReport and a new one through addReport;
                // the toast text differs only in its saved or updated wording.
                DataRepository.getInstance().updateReport(annotatedRecord, getActivity());
                Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_data_item_updated,
                        getString(R.string.save_type_bookmark)), Toast.LENGTH_SHORT).show();
            } else {
                DataRepository.getInstance().addReport(annotatedRecord, getActivity());
                Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_data_item_saved,
                        getString(R.string.save_type_bookmark)), Toast.LENGTH_SHORT).show();
            }

            savedBookmarkName = null;
            savedBookmarkUrl = null;
        } else {
            Toast.makeText(getActivity(), R.string.toast_msg_save_failed, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Offline, any running load is cancelled, the spinner is hidden and the no-internet picture
     * and message are shown; online, the empty-source picture and the prompt to enter a URL are
     * shown. ThemeHelper.darkTheme picks the dark or light variant of each drawable.
     */
    public void updateEmptyState() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            cancelRunningTasks();
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            emptyImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    ThemeHelper.darkTheme ? R.drawable.ic_empty_no_internet_dark :
                            R.drawable.ic_empty_no_internet));
            emptyImage.setVisibility(View.VISIBLE);
            loadingStatusText.setText(getString(R.string.header_no_internet_connection));
        } else {
            emptyImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    ThemeHelper.darkTheme ? R.drawable.ic_empty_source_dark :
                            R.drawable.ic_empty_source));
            emptyImage.setVisibility(View.VISIBLE);
            loadingStatusText.setText(getString(R.string.msg_empty_enter_url_above_to_view_source_code));
        }
    }

    /**
     * Code 701: an OK result opens the directory picker to choose another place, while a cancel
     * result carries the stored location back and saves there.
     */
    public void showSaveLocationDialog(String location) {
        LocationDialog dialog = LocationDialog.newInstance(location);
        dialog.setTargetFragment(this, 701);
        dialog.show(getFragmentManager().beginTransaction(), "saveLocExistsDialog");
    }

    /**
     * enables or disables {@link #menu} items, this is used to disable the menu while loading
     *
     * @param enable enable or disable
     */
    public void setMenuItemsEnabled(boolean enable) {
        // Does nothing before the menu exists. The search item is hidden rather than disabled, and
        // the update-bookmark item is left as it is.
        if (menu != null) {
            menu.findItem(R.id.action_bookmark).setEnabled(enable);
            menu.findItem(R.id.action_save_to_file).setEnabled(enable);
            menu.findItem(R.id.action_open_url).setEnabled(enable);
            menu.findItem(R.id.action_validate).setEnabled(enable);
            menu.findItem(R.id.action_check_links).setEnabled(enable);
            menu.findItem(R.id.action_header_info).setEnabled(enable);
            menu.findItem(R.id.action_copy).setEnabled(enable);
            menu.findItem(R.id.action_share).setEnabled(enable);
            menu.findItem(R.id.search_view).setVisible(enable);
        }
    }

    /**
     * returns true if {@link #urlEditText} text is empty, false otherwise
     *
     * @return true if empty, false otherwise
     */
    public boolean isUrlEmpty() {
        // Besides answering, an empty field gets an error message, so callers use this as their
        // validation and need no toast of their own.
        boolean urlIsEmpty = TextUtils.isEmpty(urlEditText.getText().toString());
        if (urlIsEmpty) {
            urlEditText.setError(getActivity().getString(R.string.error_et_url_empty));
        }
        return urlIsEmpty;
    }

    /**
     * Pops the activity's fragment back stack only when it holds at least one entry; with none,
     * nothing happens.
     */
    public void goBack() {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null && getActivity()
                .getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Received resultCode: " + resultCode);
        // This branch tests only the result code, so any result equal to RESULT_DIRECTORY is
        // treated as a picked directory, whatever request started it.
        if (resultCode == PathPickerActivity.RESULT_DIRECTORY) {
            // directory was picked successfully
            if (data.getExtras().containsKey("directory")) {
                String directoryPath = data.getStringExtra("directory");
                Log.i(TAG, "Directory received is: " + directoryPath);

                // save the directory to shared preferences
                PreferencesHelper.setDefaultString(getActivity()
                                .getString(R.string.pref_key_save_source_location),
                        directoryPath, getActivity());
                saveSourceToFile(directoryPath);
            }
        } else if (requestCode == 701) {
            if (resultCode == Activity.RESULT_OK) {
                startActivityForResult(new Intent(getActivity(), PathPickerActivity.class),
                        101);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Bundle locationResult = data.getBundleExtra("locationResultKey");
                String saveLocation = locationResult.getString("locationKey");
                saveSourceToFile(saveLocation);
            }
        } else if (requestCode == 702) {
            if (resultCode == Activity.RESULT_OK) {
                savedBookmarkName = data.getExtras().getString("bookmarkedNameKey");
                savedBookmarkUrl = data.getExtras().getString("bookmarkedUrlKey");

                if (bookmark == null && DataRepository.getInstance().hasReportNamed(savedBookmarkName)) {
                    AlreadyExistsDialog alreadyExistsDialog = AlreadyExistsDialog.newInstance
                            (getActivity().getString(R.string.save_type_bookmark));
                    alreadyExistsDialog.setTargetFragment(this, 706);
                    alreadyExistsDialog.show(getFragmentManager().beginTransaction(), "alreadyExistDialog");
                } else {
                    saveBookmark();
                }
            }
        } else if (requestCode == 706) {
            if (resultCode == Activity.RESULT_OK) {
                saveBookmark();
            } else { // return back to bookmark dialog
                showBookmarkDialog(savedBookmarkUrl);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host provides the navigation and toolbar callbacks; any other host
        // leaves both fields null.
        if (activity instanceof MainActivity) {
            // Cast Activity as NavigationHost & ColorHostListener, communicates back to MainActivity
            navigationCallbacks = (NavigationHost) activity;
            toolbarHost = (MainActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps tasks, adapter, bookmark and flags across configuration
        // changes; only the views are recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // getLong returns 0 when "id" is absent; a lookup that finds no record leaves bookmark
            // null and the fragment acts as a plain viewer.
            long id = args.getLong("id");
            bookmark = DataRepository.getInstance().findReportById(id);
            // onAttach runs before onCreate, so toolbarHost is already set when the host is
            // MainActivity.
            if (toolbarHost != null) {
                toolbarHost.configureNavigationIcon(bookmark != null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_source_viewer, menu);
        this.menu = menu;

        // Starts hidden; the delayed runnable in onCreateView and the URL text watcher decide when
        // it appears.
        menu.findItem(R.id.action_update_bookmark).setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.search_view);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The list is filtered on every keystroke; submit returns false and is left to the
        // SearchView's own handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (sourceAdapter != null) {
                    sourceAdapter.filter(newText);
                }
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search restores the unfiltered lines; returning false lets the
                // SearchView carry out its normal close.
                if (sourceAdapter != null) {
                    sourceAdapter.resetFilter();
                }
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_source_viewer, container, false);
        // A new handler for each view; onStop clears its queue.
        handler = new Handler();
        fastScroller = (FastScrollerBubbleListener) view.findViewById(R.id.fast_scroller);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerSource);
        urlEditText = (AppCompatEditText) view.findViewById(R.id.sourceUrlEt);
        ImageButton loadSourceIB = (ImageButton) view.findViewById(R.id.getSourceIb);
        loadingLayout = (LinearLayoutCompat) view.findViewById(R.id.llLoadingLayoutHolder);
        loadingStatusText = (AppCompatTextView) view.findViewById(R.id.tvSourceLoadingStats);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarSource);
        emptyImage = (ImageView) view.findViewById(R.id.emptyIV);

        // attach the recyclerview to fastscroller
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(fastScroller, R.layout.fast_scroller_bubble_holder, R.id.fast_scroller_bubble, R.id
                .fast_scroller_handle);

        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While editing a bookmark, the update item appears only once the typed URL
                // differs from the stored one.
                if (bookmark != null && menu != null) {
                    menu.findItem(R.id.action_update_bookmark)
                            .setVisible(!bookmark.getUrl().equals(s.toString()));
                }
            }
        });
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done, go and next keyboard actions, or a hardware Enter key press, all
                // start a load and hide the keyboard; other actions are left to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT || ((event != null && event
                        .getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent
                        .KEYCODE_ENTER))) {
                    loadSource();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        ThemeHelper.hideKeyboard(urlEditText, getActivity());

        loadSourceIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSource();
                ThemeHelper.hideKeyboard(urlEditText, getActivity());

            }
        });

        // Restoring after recreation: the running flag comes from the bundle, and the source still
        // held by the retained adapter is reused instead of being fetched again.
        if (savedInstanceState != null) {
            taskRunning = savedInstanceState.getBoolean("myAsyncTaskIsRunning");
            urlEditText.clearFocus();
            ThemeHelper.hideKeyboard(urlEditText, getActivity());

            // re-add source code to recyclerView if we are not re-loading; the retained instance
            // still holds it in sourceAdapter
            final List<Editable> sourceCode = sourceAdapter != null ? sourceAdapter.getLines() : null;

            if (savedInstanceState.getBoolean("isSavedBookmarkKey") && toolbarHost != null) {
                toolbarHost.configureNavigationIcon(true);
            }

            // With a load still running the new view waits for the task callbacks; otherwise the
            // kept lines are shown at once.
            if (sourceCode != null && !taskRunning) {
                displaySource(sourceCode);
            }

            // The loading state is applied after the first layout pass, and the listener removes
            // itself so it runs only once.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onGlobalLayout() {
                    setLoadingState(taskRunning);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // For a bookmark the old status text is not restored, because the end of this method
            // loads the bookmark URL again and sets its own status.
            if (bookmark == null) {
                loadingStatusText.setText(savedInstanceState.getString("loadingTxt"));
                // The spinner comes back only when the saved text is one of the two in-progress
                // messages, downloading or highlighting.
                if (loadingStatusText.getText().toString().equals(getString(R.string.msg_status_downloading_source)) ||
                        loadingStatusText.getText().toString().equals(getString(R.string.msg_status_highlingting_source))) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            final String savedUrl = savedInstanceState.getString("url");
            if (savedUrl != null) {
                // Posted to the view's queue so the text and cursor are set after onCreateView
                // returns; the selection places the cursor after the last character.
                urlEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        urlEditText.setText(savedUrl);
                        // move the cursor to the end of the edit text
                        urlEditText.setSelection(savedUrl.length());
                    }
                });
            }
        } else {
            // A fresh view shows the loading layout only when a bookmark is about to load;
            // otherwise the list side is shown.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onGlobalLayout() {
                    setLoadingState(bookmark != null);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // After 400 ms, with the menu built, a bookmark shows the update item and hides the add
        // item, and a plain viewer the reverse.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menu != null) {
                    menu.findItem(R.id.action_update_bookmark)
                            .setVisible(bookmark != null);
                    menu.findItem(R.id.action_bookmark).setVisible(bookmark == null);
                }
            }
        }, 400);

        // Sets the empty picture and message, and when offline also cancels any running load.
        updateEmptyState();

        // Runs on every view creation, so after rotation a bookmark's URL is loaded again; offline
        // only a toast appears.
        if (bookmark != null) {
            urlEditText.setText(bookmark.getUrl());
            if (AppUtils.isNetworkAvailable(getActivity())) {
                // load the bookmark URL so user does not need to re-press it
                loadSource();
            } else {
                Toast.makeText(getActivity(), getString(R.string.header_no_internet_connection), Toast
                        .LENGTH_SHORT).show();
            }
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once up front and used by every URL-based action below.
        String url = urlEditText.getText().toString();
        switch (item.getItemId()) {
            case R.id.action_update_bookmark:
            case R.id.action_bookmark:
                if (!isUrlEmpty()) {
                    showBookmarkDialog(url);
                }
                break;
            case R.id.action_save_to_file:
                // Without write permission it is requested with code 122;
                // onRequestPermissionsResult starts the save when it is granted.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // permission has not been granted, request permission from user
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, 122);
                } else {
                    startSaveToFile();
                }
                break;
            case R.id.action_open_url:
                if (!isUrlEmpty())
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
            case R.id.action_validate:
                if (!isUrlEmpty())
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string
                            .w3_validation_link, AppUtils.stripProtocol(url)))));
                break;
            case R.id.action_check_links:
                if (!isUrlEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.w3_link_check,
                            url))));
                }
                break;
            case R.id.action_header_info:
                // headerData is null until the first fetch starts, so before any load only the
                // toast appears.
                if (headerData != null) {
                    showHeaderDialog();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string
                            .toast_msg_cannot_read_headers), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_copy:
                String textToCopy = "";
                // Copy and share read the adapter attached to the list, and join its lines into
                // one text.
                if (recyclerView.getAdapter() != null) {
                    List<Editable> sourceEditables = ((SourceLinesAdapter)
                            recyclerView.getAdapter()).getLines();
                    textToCopy = AppUtils.joinText(sourceEditables);
                }
                if (!TextUtils.isEmpty(textToCopy)) {
                    AppUtils.copyToClipboard(textToCopy, getActivity());
                } else {
                    // With nothing to copy, the message names the URL when the field is empty
                    // (isUrlEmpty also marks it) and the source code otherwise.
                    String problem = isUrlEmpty() ? getActivity().getString(R.string.probelm_url) :
                            getActivity().getString(R.string.problem_source_code);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.problem_msg, problem), Toast
                            .LENGTH_LONG).show();
                }
                break;
            case R.id.action_share:
                String textToShare = "";
                if (recyclerView.getAdapter() != null) {
                    List<Editable> sourceEditables = ((SourceLinesAdapter)
                            recyclerView.getAdapter()).getLines();
                    textToShare = AppUtils.joinText(sourceEditables);
                }
                if (!TextUtils.isEmpty(textToShare)) {
                    startActivity(Intent.createChooser(AppUtils.createShareIntent(textToShare),
                            getActivity().getString(R.string.title_chooser_share_source)));
                } else {
                    String problem = isUrlEmpty() ? getActivity().getString(R.string.probelm_url) :
                            getActivity().getString(R.string.problem_source_code);
                    Toast.makeText(getActivity(), getActivity().getString(R.string.problem_msg, problem), Toast
                            .LENGTH_LONG).show();
                }
                break;
        }
        // Returns true for every item, including ids that match no case.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tasks are cancelled whenever the fragment pauses, so a load never continues in the
        // background. onResume starts a load cancelled here again.
        resumeLoad = taskRunning;
        cancelRunningTasks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "Permission callback called in fragment");
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSaveToFile();
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_perm_save_to_file), Toast
                    .LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (navigationCallbacks != null) {
            navigationCallbacks
                    .setToolbarTitle(bookmark != null ?
                            getString(R.string.fragment_title_edit_type, getString(R.string.save_type_bookmark)) :
                            getString(R.string.nav_title_source_viewer));
            navigationCallbacks.setShadowHidden(true);
        }
        // The flag is reset before loading so a later resume does not start the same load twice;
        // the load uses the URL currently in the field.
        if (resumeLoad) {
            resumeLoad = false;
            loadSource();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save whether we have a bookmark
        outState.putBoolean("isSavedBookmarkKey", bookmark != null);

        // The highlighted source is not saved here: a large page would exceed the binder's
        // transaction limit. The retained instance keeps it in sourceAdapter, so it is shown again
        // without refetching.
        // save the current url from EditText
        if (urlEditText != null) {
            // Guarded because the view may never have been created, leaving the field null.
            outState.putString("url", urlEditText.getText().toString());
        }
        // save running state
        outState.putBoolean("myAsyncTaskIsRunning", taskRunning);

        // save the loading text
        outState.putString("loadingTxt", loadingStatusText.getText().toString());
    }

    @Override
    public void onStop() {
        if (urlEditText != null) {
            ThemeHelper.hideKeyboard(urlEditText, getActivity());
        }
        if (handler != null) {
            // Removes the pending menu update and any other queued work so none of it runs after
            // the fragment stops.
            handler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }
}
