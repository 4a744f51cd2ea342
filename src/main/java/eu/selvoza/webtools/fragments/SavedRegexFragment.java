/*
 * Loads saved regular-expression entries from the DataRepository singleton on a pooled background
 * thread and binds them to the parent fragment's RecyclerView through a SavedItemsAdapter.
 * onCreate puts the shared SavedDataFragment into regex mode, onActivityCreated and onStart start
 * a load, and onStop cancels it. The parent's task-running flag is set before the background work
 * and cleared after the result is posted, so startLoading does not overlap two loads. A selection
 * stored in multi-select mode is replayed into a new action mode after binding.
 */
package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.SavedItemsAdapter;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.Entry;

import java.util.ArrayList;

/**
 * A Fragment which contains a list of saved regular expression items.
 */
public class SavedRegexFragment extends SavedDataFragment {

    private RegexLoadTask loadTask = null;

    public void startLoading() {
        if (!isTaskRunning()) {
            // start new background task to load saved regex items
            loadTask = new RegexLoadTask();
            // The thread-pool executor keeps this load from queueing behind other AsyncTasks on
            // the default serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Because onPreExecute sets the running flag before this call returns, the startLoading
        // call in the following onStart does nothing on first creation.
        startLoading();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getNavigationHost() != null)
            getNavigationHost().setToolbarTitle(activity.getString(R.string
                    .nav_title_saved_regex));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //initialize the settings for the SavedDataFragment
        setColorMode(false);
        setRegexMode(true);
    }

    /**
     * Casts the host to MainActivity to register as its current fragment, so the cast fails in any
     * other host.
     */
    @Override
    public void onResume() {
        ((MainActivity) getActivity()).setCurrentFragment(this);
        super.onResume();
        if (getNavigationHost() != null)
            getNavigationHost().setToolbarTitle(getString(R.string
                    .nav_title_saved_regex));
    }

    @Override
    public void onStart() {
        super.onStart();
        // a load that onStop cancelled before the list was shown starts again
        if (getRecyclerView().getAdapter() == null) startLoading();
    }

    @Override
    public void onStop() {
        // On cancel, AsyncTask delivers to onCancelled rather than onPostExecute, so showRegexes
        // is skipped for that task.
        if (loadTask != null) loadTask.cancel(true);
        // An AsyncTask runs only once, so the next startLoading has to build a fresh task.
        loadTask = null;
        super.onStop();
    }

    /**
     * AsyncTask to load the saved regex in the background.
     */
    private class RegexLoadTask extends AsyncTask<ArrayList<Entry>, Void, ArrayList<Entry>> {
        @Override
        @SuppressWarnings("unchecked")
        protected final ArrayList<Entry> doInBackground(ArrayList<Entry>... task) {
            return loadRegexes(task);
        }

        @SafeVarargs
        final ArrayList<Entry> loadRegexes(ArrayList<Entry>... regexes) {
            return DataRepository.getInstance().getEntries();
        }

        @Override
        protected final void onPostExecute(ArrayList<Entry> result) {
            showRegexes(result);
        }

        protected void showRegexes(ArrayList<Entry> regexes) {
            super.onPostExecute(regexes);
            if (regexes != null && !isCancelled() && isAdded()) {
                if (getSwipeRefreshLayout() != null) getSwipeRefreshLayout().setRefreshing(false);
                setAdapter(new SavedItemsAdapter(new ArrayList<>(regexes),
                        R.layout.row_saved_data_item, getActivity(), SavedRegexFragment.this));
                getRecyclerView().setAdapter(getAdapter());
                // Each stored index is toggled again, so a stored list of [1, 4] reselects those
                // two rows; the list is then cleared so it is not replayed on the next load.
                if (isMultiSelect()) { //switch to action mode and select all the previous items
                    setActionMode(getActivity().startActionMode(SavedRegexFragment.this));
                    for (Integer selectedItem : getSelectedItems()) {
                        toggleItemSelection(selectedItem);
                    }
                    //reset the selected items list
                    setSelectedItems(null);
                }
            }
            // Also reached when binding was skipped, so the flag is cleared whenever a result is
            // posted.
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
