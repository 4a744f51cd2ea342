/*
 * Loads saved bookmark records from DataRepository's report list on a pooled background thread and
 * binds them to the parent fragment's RecyclerView through a SavedItemsAdapter. onCreate turns off
 * both color and regex mode in the shared SavedDataFragment, onActivityCreated and onStart start a
 * load, and onStop cancels it. The task marks the parent's running flag in onPreExecute and clears
 * it at the end of showUrls, which also updates the empty state. A previous multi-select selection
 * is restored in a new action mode after the list is bound.
 */
package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.SavedItemsAdapter;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DataRepository;

import java.util.ArrayList;

public class SavedUrlsFragment extends SavedDataFragment {

    /**
     * Reference used by onStop to cancel the load; it is null when no load was started or after
     * onStop.
     */
    private UrlsLoadTask loadTask = null;

    public void startLoading() {
        if (!isTaskRunning()) {
            // start new background task to load saved urls
            loadTask = new UrlsLoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load of the list; the running flag that onPreExecute sets synchronously turns the
        // later call in onStart into a no-op.
        startLoading();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getNavigationHost() != null)
            getNavigationHost().setToolbarTitle(getString(R.string.fragment_title_saved_urls));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //initialize the settings for the SavedDataFragment
        setColorMode(false);
        setRegexMode(false);
    }

    @Override
    public void onResume() {
        ((MainActivity) getActivity()).setCurrentFragment(this);
        super.onResume();
        if (getNavigationHost() != null)
            getNavigationHost().setToolbarTitle(getString(R.string.fragment_title_saved_urls));

    }

    @Override
    public void onStart() {
        super.onStart();
        // a load that onStop cancelled before the list was shown starts again
        if (getRecyclerView().getAdapter() == null) startLoading();
    }

    @Override
    public void onStop() {
        // cancel(true) may interrupt the worker thread, and a cancelled task skips onPostExecute
        // and so skips showUrls.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
        super.onStop();
    }

    /**
     * AsyncTask to load the bookmarked urls in the background.
     */
    private class UrlsLoadTask extends AsyncTask<ArrayList<AnnotatedRecord>, Void, ArrayList<AnnotatedRecord>> {
        @Override
        @SuppressWarnings("unchecked")
        protected final ArrayList<AnnotatedRecord> doInBackground(ArrayList<AnnotatedRecord>... task) {
            return loadUrls(task);
        }

        @SafeVarargs
        final ArrayList<AnnotatedRecord> loadUrls(ArrayList<AnnotatedRecord>... bookmarks) {
            // Runs on the worker thread; the list goes unchanged to onPostExecute on the UI
            // thread.
            return DataRepository.getInstance().getReports();
        }

        @Override
        protected final void onPostExecute(ArrayList<AnnotatedRecord> result) {
            showUrls(result);
        }

        protected void showUrls(ArrayList<AnnotatedRecord> urls) {
            super.onPostExecute(urls);
            // All three checks must pass before binding: a result, a task that was not cancelled,
            // and a fragment still attached to an activity.
            if (urls != null && !isCancelled() && isAdded()) {
                if (getSwipeRefreshLayout() != null) getSwipeRefreshLayout().setRefreshing(false);
                // Copying the list gives the adapter data that is separate from the returned list.
                setAdapter(new SavedItemsAdapter(new ArrayList<>(urls),
                        R.layout.row_saved_data_item, getActivity(), SavedUrlsFragment.this));
                getRecyclerView().setAdapter(getAdapter());
                if (isMultiSelect()) { //switch to action mode and select all the previous items
                    setActionMode(getActivity().startActionMode(SavedUrlsFragment.this));
                    for (Integer selectedItem : getSelectedItems()) {
                        toggleItemSelection(selectedItem);
                    }
                    //reset the selected items list
                    setSelectedItems(null);
                }
            }
            setTaskRunning(false); //task has completed
            updateEmptyState();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling UI thread, so the spinner appears before the
            // background work starts.
            if (isAdded() && getSwipeRefreshLayout() != null)
                getSwipeRefreshLayout().setRefreshing(true);
            setTaskRunning(true);
        }
    }
}
