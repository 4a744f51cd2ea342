/*
 * Lists saved records (colours, regex entries or bookmarks, picked by the mode flags) from a
 * SavedItemsAdapter handed in through setAdapter. Users select rows in a contextual action mode
 * for bulk delete or select-all, or tap a row for a bottom sheet that edits, analyses or deletes
 * it. Deletion has two phases: the adapter first drops rows and holds them as pending, a snackbar
 * offers undo through restoreRemoved, and deleteRemoved later passes whatever commitRemoved
 * returns to DataRepository. The mode flags must be set before onCreateView, which reads them, and
 * a sort choice returns from SortOptionsDialog as request 704 and is kept in preferences.
 */
package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.adapters.BaseItemFragmentAdapter;
import eu.selvoza.webtools.adapters.SavedItemsAdapter;
import eu.selvoza.webtools.dialogs.SortOptionsDialog;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.interfaces.ColorHostListener;
import eu.selvoza.webtools.interfaces.DeferredDeleteListener;
import eu.selvoza.webtools.interfaces.ItemClickListener;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.NamedRecord;
import eu.selvoza.webtools.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the action-mode callback, the adapter's click and long-click listener, and the
 * DeferredDeleteListener whose commitPendingRemovals finishes a pending bulk or single delete.
 */
public class SavedDataFragment extends Fragment implements ActionMode.Callback, BaseItemFragmentAdapter.ItemClickListener,
        ItemClickListener, DeferredDeleteListener {

    /**
     * Created in onCreateView and used only to post the delayed end of the refresh spinner;
     * onDetach drops its pending callbacks so that runnable never runs after detach.
     */
    private Handler handler;
    /**
     * Set from outside through setTaskRunning, written to the saved state and cleared in onStop.
     */
    private boolean taskRunning = false;
    /**
     * Restored in onCreate; true only when an action mode was open when state was saved.
     */
    private boolean multiSelect = false;
    /**
     * When both this and regexMode are true, colorMode decides the empty text and image; with
     * neither set the bookmark text and image are used.
     */
    private boolean colorMode = false;
    private boolean regexMode = false;

    /**
     * Both host fields point at the same activity, and only when it is a MainActivity; otherwise
     * they stay null, which onResume checks for.
     */
    private NavigationHost navigationHost;
    private ColorHostListener mainNavControl;

    /**
     * Non-null only while the contextual action mode is open; onDestroyActionMode resets it to
     * null.
     */
    private ActionMode actionMode;

    /**
     * May be null until setAdapter is called; several methods check for that, but the action-mode
     * and selection paths expect it to be set already.
     */
    private SavedItemsAdapter adapter;
    /**
     * Positions read back from saved state and handed out through getSelectedItems; also settable
     * from outside.
     */
    private ArrayList<Integer> selectedItems;

    private NestedScrollView noDataScrollView;
    private LinearLayoutCompat noDataLayout;
    private AppCompatTextView noDataText;
    private ImageView noDataImage;


    /**
     * Holds the most recent snackbar from either delete path, so commitPendingRemovals and onStop
     * can test whether it is still shown.
     */
    private Snackbar snackbar;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;

    @Override
    public void onDetach() {
        super.onDetach();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_generic_saved_data, container, false);
        handler = new Handler();
        noDataScrollView = (NestedScrollView) rootView.findViewById(R.id.nsvNoDataHolder);
        noDataLayout = (LinearLayoutCompat) rootView.findViewById(R.id.llNoDatalayout);
        noDataText = (AppCompatTextView) rootView.findViewById(R.id.tvNoData);
        noDataImage = (ImageView) rootView.findViewById(R.id.ivNoData);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerSavedData);

        // The empty message follows the same priority as the image below: colours, then regex,
        // then bookmarks.
        noDataText.setText(isColorMode() ? getActivity().getString(R.string.msg_empty_colors) :
                isRegexMode() ? getActivity().getString(R.string.msg_empty_regex) : getActivity()
                        .getString(R.string.msg_empty_bookmark));

        // Each of the three cases picks the dark drawable when ThemeHelper.darkTheme is set.
        noDataImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), isColorMode() ?
                (ThemeHelper.darkTheme ? R.drawable.ic_empty_colors_dark : R.drawable.ic_empty_colors) :
                isRegexMode() ? (ThemeHelper.darkTheme ? R.drawable.ic_empty_regex_dark : R.drawable.ic_empty_regex) :
                        (ThemeHelper.darkTheme ? R.drawable.ic_empty_bookmarks_dark
                                : R.drawable.ic_empty_bookmarks)));

        // if the device is landscape then show a grid view instead
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // use a wider grid view for tablets
            if (AppUtils.isTablet(getActivity())) {
                // Four columns for a landscape tablet, two for a landscape phone; a portrait
                // tablet also gets two.
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            }
        } else {
            // use a grid view or linear layout depending on screen sizes
            if (AppUtils.isTablet(getActivity())) {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            } else {
                // Only a portrait phone gets a single vertical list.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
        }

        // Tells the RecyclerView that adapter changes never change its own size, so it can skip a
        // full layout pass on item changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.material_green, R.color.colorAccent);

        // A pull to refresh reloads nothing: it only hides the spinner again after 2000 ms through
        // the handler.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves navigationHost and mainNavControl null.
        if (activity instanceof MainActivity) {
            navigationHost = (MainActivity) activity;
            navigationHost.setShadowHidden(false);
            mainNavControl = (MainActivity) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // These keys must match onSaveInstanceState. Selected positions are read back only when an
        // action mode was open at save time. The running flag is not read back: a recreated
        // fragment has no task running.
        if (savedInstanceState != null) {
            multiSelect = savedInstanceState.getBoolean("isMultiSelect");
            if (multiSelect) {
                selectedItems = savedInstanceState.getIntegerArrayList("selectedItems");
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates through the activity's menu inflater rather than the inflater passed in.
        getActivity().getMenuInflater().inflate(R.menu.menu_saved_data, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sort item opens a dialog; the dialog returns its choice to this fragment
        // through onActivityResult.
        if (item.getItemId() == R.id.ic_action_sort) {
            SortOptionsDialog sortDialog = new SortOptionsDialog();
            // request code 704 identifies the sort result in onActivityResult
            sortDialog.setTargetFragment(this, 704);
            sortDialog.show(getFragmentManager().beginTransaction(), "regexReplaceErrorDialog");
        }
        // Returns true for every item, whether or not it is the sort item.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
        // The adapter stays in mode 2 while the action mode exists; onDestroyActionMode puts it
        // back to 1.
        adapter.setMode(2);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False means the action menu is left as inflated.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        boolean shouldClose = false;
        switch (item.getItemId()) {
            case R.id.action_delete:
                // delete adapter items
                adapter.removeItems(adapter.getSelectedPositions());
                // update the empty view status
                updateEmptyState();
                // show a snackbar with an undo method
                int removedCount = adapter.getPendingCount();
                // The message shows the pending count, e.g. deleting 3 selected rows gives a count
                // of 3; LENGTH_INDEFINITE keeps undo available until the deferred delete or onStop
                // dismisses it.
                snackbar = Snackbar.make(swipeRefreshLayout, getString(R.string.snackbar_message_deleted_items, removedCount),
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // restore any deleted items
                        adapter.restoreRemoved();
                        // update the empty state
                        updateEmptyState();
                    }
                });

                // show the snackbar
                snackbar.show();
                // remove from our set
                if (actionMode != null) {
                    // Taken after removeItems; each returned record is removed from the adapter by
                    // record as well as by position.
                    List<NamedRecord> selectedRecords = adapter.getSelectedRecords();
                    for (NamedRecord record : selectedRecords) {
                        adapter.removeItem(record);
                    }
                }
                // with a delay of 5 seconds
                adapter.scheduleDeferredDelete(5000L, this);
                // A delete always ends the action mode.
                shouldClose = true;
                break;
            case R.id.action_select_all:
                // Select all works as a toggle: with 5 of 5 rows selected it clears them and ends
                // the mode, while with 3 of 5 it selects all and the title shows 5.
                if (adapter.getSelectedCount() == adapter.getItemCount()) {
                    // All selected then deselect all
                    adapter.clearSelection();
                    shouldClose = true;
                } else {
                    // Not all selected then select all
                    adapter.selectAll();
                    showSelectionCount(adapter.getSelectedCount());
                }
                break;
        }

        // finish calls onDestroyActionMode, which resets the adapter mode, clears the selection
        // and nulls actionMode.
        if (actionMode != null && shouldClose) {
            actionMode.finish();
        }
        // Returns false for every item, including the two it handles.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs on every way the mode ends (finish, back, done button), so the adapter never stays
        // in selection mode.
        adapter.setMode(1);
        adapter.clearSelection();

        actionMode = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when the host is not a MainActivity, as set in onAttach.
        if (navigationHost != null) {
            navigationHost.setShadowHidden(false);
        }
        if (mainNavControl != null) {
            mainNavControl.configureNavigationIcon(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("myAsyncTaskIsRunning", taskRunning); // save the task running state
        if (adapter != null) {
            // Copies the positions into a new ArrayList; they are written even without an action
            // mode, but onCreate reads them only when isMultiSelect was true.
            outState.putIntegerArrayList("selectedItems", new ArrayList<>(adapter.getSelectedPositions()));
        }
        // Stored as true exactly when an action mode is open, which decides whether onCreate
        // restores selectedItems.
        outState.putBoolean("isMultiSelect", actionMode != null);
    }


    /**
     * Every removed record still pending reaches deleteRecord; nothing happens when none is pending.
     */
    @Override
    public void commitPendingRemovals() {
        // Dismissing first removes the undo button, so undo cannot restore records that are
        // deleted just below.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        deleteRemoved();
    }

    private void deleteRemoved() {
        if (adapter != null) {
            // Each record returned by commitRemoved is deleted for good; a null adapter skips the
            // whole step.
            for (NamedRecord removedRecord : adapter.commitRemoved()) {
                deleteRecord(removedRecord);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 704 is the request code given to the sort dialog in onOptionsItemSelected.
        if (requestCode == 704) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the intent is expected to be non-null, as getExtras is called on
                // it without a check.
                Bundle extras = data.getExtras();
                if (extras != null && extras.containsKey("selectedItemKey")) {
                    // The stored int is an index into SortOptionsDialog.SortOption.values(), e.g.
                    // 1 selects the second constant; an index outside that array throws
                    // ArrayIndexOutOfBoundsException.
                    int selectedIndex = extras.getInt("selectedItemKey");
                    SortOptionsDialog.SortOption option =
                            SortOptionsDialog.SortOption.values()[selectedIndex];
                    // The index, not the option's name, goes into preferences under
                    // pref_key_sort_type, so its meaning depends on the enum's order.
                    PreferencesHelper.setDefaultInt(getString(R.string.pref_key_sort_type), selectedIndex, getActivity());
                    // without a list yet the stored choice applies when the list is made
                    if (adapter != null) adapter.setSortType(option);
                }
            }
        }
    }

    /**
     * Permanently deletes the record through DataRepository, choosing the
     * call by runtime type. A record of any other type is silently left alone.
     */
    private void deleteRecord(NamedRecord namedRecord) {
        // The three record types map to the same types that showItemOptions uses to choose the
        // edit screen.
        if (namedRecord instanceof DualFieldRecord) {
            DataRepository.getInstance().deleteItem((DualFieldRecord) namedRecord, getActivity());
        } else if (namedRecord instanceof Entry) {
            DataRepository.getInstance().deleteEntry((Entry) namedRecord, getActivity());
        } else if (namedRecord instanceof AnnotatedRecord) {
            DataRepository.getInstance().deleteReport((AnnotatedRecord) namedRecord, getActivity());
        }

    }

    /**
     * Expects an open action mode and a set adapter; both callers make sure of the action mode
     * first.
     */
    public void toggleItemSelection(final int position) {
        adapter.toggleSelection(position, true);
        // take care of the ActionMode
        int selectedItemCount = adapter.getSelectedCount();
        // Deselecting the last row, e.g. going from 1 selected to 0, ends the action mode instead
        // of showing a count of 0.
        if (selectedItemCount == 0) {
            actionMode.finish();
        } else {
            showSelectionCount(selectedItemCount);
        }
    }

    private void showSelectionCount(int selectedItemCount) {
        // The title is the formatted action_title_items_selected string with the count filled in.
        actionMode.setTitle(getString(R.string.action_title_items_selected,
                selectedItemCount));
    }

    @Override
    public boolean onItemClick(View view, int position) {
        boolean selectionToggled = true;
        // A click with no action mode, or with position -1, opens the bottom sheet instead; the
        // return value is true only when a selection was toggled.
        if (actionMode != null && position != -1) {
            toggleItemSelection(position);
        } else {
            // show item options
            selectionToggled = false;
            showItemOptions(position);
        }
        return selectionToggled;
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (actionMode == null) {
            // The first long press starts the mode, and onCreateActionMode then switches the
            // adapter to mode 2 before the row is toggled.
            actionMode = getActivity().startActionMode(this);
        }
        toggleItemSelection(position);
    }

    private void showItemOptions(final int position) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        // Inflated with no parent, because the sheet view is given to the dialog through
        // setContentView below.
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.layout_bottomsheet_saved_data, null);

        final LinearLayout editItem = (LinearLayout) sheetView.findViewById(R.id.bottomSheetViewEditItemLL);
        final LinearLayout runSeoAnalysis = (LinearLayout) sheetView.findViewById(R.id.bottomSheetRunSeoAnalysisLL);
        final LinearLayout deleteItem = (LinearLayout) sheetView.findViewById(R.id.bottomSheetDeleteItemLL);

        // With an empty adapter the analyse option gets neither its visibility nor its click
        // listener.
        if (adapter != null && adapter.getItemCount() != 0) {
            final NamedRecord selected = adapter.getItem(position);
            // The analyse row and its icon and text are made visible only for an AnnotatedRecord.
            if (selected instanceof AnnotatedRecord) {
                // it's a report so enable the analyse option
                runSeoAnalysis.setVisibility(View.VISIBLE);
                ImageView runSeoIcon = (ImageView) runSeoAnalysis.findViewById(R.id.runSeoIcon);
                TextView runSeoText = (TextView) runSeoAnalysis.findViewById(R.id.runSeoText);
                if (runSeoIcon != null) {
                    runSeoIcon.setVisibility(View.VISIBLE);
                }
                if (runSeoText != null) {
                    runSeoText.setVisibility(View.VISIBLE);
                }
            }

            runSeoAnalysis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pass the saved report to the SEO fragment
                    SeoFragment seoFragment =
                            SeoFragment.newInstance(((AnnotatedRecord) selected).getUrl(), true);
                    ((MainActivity) getActivity()).setCurrentFragment(seoFragment);
                    // switch to SEO Tools and show the analyse data
                    ((MainActivity) getActivity()).showSeoTools();
                    // The replace is added to the back stack, so back returns to this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, seoFragment, getActivity().getString(R.string.tag_seo_tools))
                            .addToBackStack(null)
                            .commit();
                    // hide the bottom sheet
                    mBottomSheetDialog.dismiss();
                }
            });
        }


        editItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = null;
                Fragment fragment = null;
                NamedRecord selected = adapter.getItem(position);
                Bundle extras = new Bundle();

                if (adapter != null && adapter.getItemCount() != 0) {
                    // Picks the edit screen from the record's runtime type; any other type leaves
                    // fragment and tag null.
                    if (selected instanceof DualFieldRecord) {
                        // is a colour type item
                        fragment = new ColorConverterFragment();
                        tag = getString(R.string.tag_saved_color);
                    } else if (selected instanceof Entry) {
                        // is a regex entry
                        fragment = new RegexTesterFragment();
                        tag = getString(R.string.tag_saved_regex);
                    } else if (selected instanceof AnnotatedRecord) {
                        // is a saved HTML source item/report
                        fragment = new SourceViewerFragment();
                        tag = getString(R.string.tag_saved_urls);
                    }
                    selected = adapter.getItem(position);
                }

                // Without a matching screen nothing is opened, but the sheet is still dismissed.
                if (fragment != null && tag != null) {
                    // put the selected item in a bundle and pass it to the new/existing fragment
                    extras.putLong("id", selected.getId());
                    fragment.setArguments(extras);
                    // set the current fragment, and add it to the container of MainActivity
                    ((MainActivity) getActivity()).setCurrentFragment(fragment);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment, tag)
                            .addToBackStack(null)
                            .commit();
                }
                // hide the bottom sheet
                mBottomSheetDialog.dismiss();

            }
        });

        // A single delete removes the row when the snackbar appears. Undo dismisses it with
        // DISMISS_EVENT_ACTION, which restores the row. Any other dismiss event (timeout, swipe, a
        // newer snackbar, leaving the screen) commits the delete.
        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetched before removal so its name can fill the snackbar message.
                final NamedRecord selected = adapter.getItem(position);
                snackbar = Snackbar.make(getView(),
                        getString(R.string.snackbar_message_deleted_item_name,
                                selected.getName()), Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
                    @Override
                    public void onShown(Snackbar snackbar) {
                        // The row is dropped only once the snackbar is shown, so undo always has a
                        // removed row to put back.
                        adapter.removeAt(position);
                        // update the empty view when removed
                        updateEmptyState();
                    }

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        switch (event) {
                            case Snackbar.Callback.DISMISS_EVENT_ACTION:
                                // Undo clicks end here, which is why the action listener below has
                                // nothing to do.
                                adapter.restoreRemoved();
                                // update empty view state
                                updateEmptyState();
                                break;
                            default:
                                // not commitPendingRemovals: that would dismiss a newer snackbar
                                deleteRemoved();
                                break;
                        }
                    }
                }).setAction(getString(R.string.action_undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // nothing to do here, the dismiss callback restores the item
                    }
                });
                // The 5000 ms duration replaces LENGTH_LONG, so without undo the record is
                // committed about five seconds after the tap.
                snackbar.setDuration(5000).show();
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();
    }


    /**
     * Changes visibility only on a transition: rows appearing while the empty layout is VISIBLE
     * hide it, and, e.g., the count dropping from 1 to 0 while it is GONE shows it; a null adapter
     * always shows it.
     */
    public void updateEmptyState() {
        if (adapter != null) {
            if (adapter.getItemCount() > 0 && noDataLayout.getVisibility() == View.VISIBLE) {
                setEmptyViewVisibility(View.GONE);
            } else if (adapter.getItemCount() == 0 && noDataLayout.getVisibility() == View.GONE) {
                setEmptyViewVisibility(View.VISIBLE);
            }
        } else {
            setEmptyViewVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty views take the given value and the list and swipe layout take the opposite: GONE
     * shows the list, while VISIBLE or INVISIBLE hides it.
     */
    public void setEmptyViewVisibility(int visibility) {
        noDataScrollView.setVisibility(visibility);
        noDataLayout.setVisibility(visibility);
        noDataText.setVisibility(visibility);
        noDataImage.setVisibility(visibility);

        swipeRefreshLayout.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * Must be called before action mode or row clicks are used, as those paths call the adapter
     * without a null check.
     */
    public void setAdapter(SavedItemsAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSelectedItems(ArrayList<Integer> selectedItems) {
        this.selectedItems = selectedItems;
    }

    public void setTaskRunning(boolean taskRunning) {
        this.taskRunning = taskRunning;
    }

    /**
     * Read in onCreateView, so it must be set before the view is created to change the empty text
     * and image.
     */
    public void setColorMode(boolean colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Returns the adapter as its base type BaseItemFragmentAdapter.
     */
    public BaseItemFragmentAdapter getAdapter() {
        return adapter;
    }

    /**
     * Same timing as setColorMode; colorMode still wins when both are true.
     */
    public void setRegexMode(boolean regexMode) {
        this.regexMode = regexMode;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public boolean isTaskRunning() {
        return taskRunning;
    }

    /**
     * May be null when nothing was restored or set.
     */
    public ArrayList<Integer> getSelectedItems() {
        return selectedItems;
    }

    public boolean isMultiSelect() {
        // the restored selection is used once: the Saved* loaders clear it after use
        return multiSelect && selectedItems != null;
    }

    public NavigationHost getNavigationHost() {
        return navigationHost;
    }

    public boolean isColorMode() {
        return colorMode;
    }

    public boolean isRegexMode() {
        return regexMode;
    }


    /**
     * With a snackbar still held, the stop path hands over to commitPendingRemovals, which commits every
     * pending removed record.
     */
    @Override
    public void onStop() {
        super.onStop();
        // the subclasses cancel their load task on stop, and a cancelled task never reaches
        // onPostExecute, so its running flag is cleared here
        taskRunning = false;
        // Pending removals are committed here only while a snackbar is still shown; once it is
        // gone, its own dismiss callback or the deferred delete has handled them.
        if (snackbar != null && snackbar.isShown()) {
            commitPendingRemovals();
        }
    }
}
