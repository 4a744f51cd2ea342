/*
 * Loads saved color records from the DataRepository singleton on a pooled background thread and
 * binds them to the parent fragment's RecyclerView through a SavedItemsAdapter. onCreate puts the
 * shared SavedDataFragment into color mode, onActivityCreated and onStart start a load, and onStop
 * cancels it. The task sets the parent's task-running flag before its background work and clears
 * it after the result is posted, which keeps loads from overlapping. When the parent is in
 * multi-select, the stored selection is replayed into a new action mode once the list is bound.
 */
package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.SavedItemsAdapter;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.DualFieldRecord;

import java.util.ArrayList;

/**
 * A Fragment which contains a list of saved colors.
 */
public class SavedColorsFragment extends SavedDataFragment {

    /**
     * Kept so onStop can cancel the load; it is reset to null there because an AsyncTask can
     * execute only once.
     */
    private ColorsLoadTask loadTask = null;

    public void startLoading() {
        if (!isTaskRunning()) {
            // start new background task to load saved colors
            loadTask = new ColorsLoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onPreExecute sets the running flag synchronously inside this call, so on first creation
        // the startLoading call that follows in onStart returns without starting a second load.
        startLoading();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getNavigationHost() != null)
            getNavigationHost().setToolbarTitle(activity.getString(R.string.fragment_title_saved_colors));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //initialize the settings for the SavedDataFragment
        setColorMode(true);
        setRegexMode(false);
    }

    /**
     * Registers with the host as its current fragment, which assumes the host is MainActivity; any
     * other host makes the cast throw.
     */
    @Override
    public void onResume() {
        ((MainActivity) getActivity()).setCurrentFragment(this);
        super.onResume();
        if (getNavigationHost() != null)
            getNavigationHost().setToolbarTitle(getString(R.string.fragment_title_saved_colors));
    }

    @Override
    public void onStart() {
        super.onStart();
        // a load that onStop cancelled before the list was shown starts again
        if (getRecyclerView().getAdapter() == null) startLoading();
    }

    @Override
    public void onStop() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so showColors does not
        // run for it.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
        super.onStop();
    }

    /**
     * AsyncTask to load the saved colors in the background.
     */
    private class ColorsLoadTask extends AsyncTask<ArrayList<DualFieldRecord>, Void, ArrayList<DualFieldRecord>> {
        @Override
        @SuppressWarnings("unchecked")
        protected final ArrayList<DualFieldRecord> doInBackground(ArrayList<DualFieldRecord>... params) {
            return loadColors(params);
        }

        @SafeVarargs
        final ArrayList<DualFieldRecord> loadColors(ArrayList<DualFieldRecord>... params) {
            return DataRepository.getInstance().getItems();
        }

        @Override
        protected final void onPostExecute(ArrayList<DualFieldRecord> result) {
            showColors(result);
        }

        protected void showColors(ArrayList<DualFieldRecord> colors) {
            super.onPostExecute(colors);
            // Binding needs a result, a task that was not cancelled and a fragment still attached,
            // since the adapter and the action mode both use getActivity().
            if (colors != null && !isCancelled() && isAdded()) {
                if (getSwipeRefreshLayout() != null) getSwipeRefreshLayout().setRefreshing(false);
                // The adapter gets its own copy, so later changes to the returned list do not
                // reach it.
                setAdapter(new SavedItemsAdapter(new ArrayList<>(colors),
                        R.layout.row_saved_data_item, getActivity(), SavedColorsFragment.this));
                getRecyclerView().setAdapter(getAdapter());
                if (isMultiSelect()) { //switch to action mode and select all the previous items
                    setActionMode(getActivity().startActionMode(SavedColorsFragment.this));
                    for (Integer selectedItem : getSelectedItems()) {
                        toggleItemSelection(selectedItem);
                    }
                    //reset the selected items list
                    setSelectedItems(null);
                }
            }
            // Runs even when binding was skipped, for example for a null result, so the flag is
            // cleared and the empty state is refreshed either way.
            setTaskRunning(false); //task has completed
            updateEmptyState();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            if (isAdded() && getSwipeRefreshLayout() != null)
                getSwipeRefreshLayout().setRefreshing(true);
            setTaskRunning(true);
        }
    }
}
