package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.helpers.SEOHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.tasks.SeoFetchTask;
import eu.selvoza.webtools.utils.AppUtils;

/**
 * Screen for entering a URL and starting an SEO analysis. On success it hands the result to a
 * SeoViewPagerFragment in R.id.container.
 */
public class SeoFragment extends Fragment {
    private AppCompatEditText urlInput;
    private ImageButton startButton;
    private ProgressBar progressBar;
    private AppCompatTextView statusText;
    private ImageView emptyImage;
    private NavigationHost mainActivity;
    private boolean analysisRunning;
    /**
     * An analysis that onPause cancelled, started again by onResume.
     */
    private boolean resumeAnalysis;
    private SeoFetchTask analysisTask;
    private boolean fromBookmarks;

    /**
     * A URL stored under "seoUrlKey" makes onCreateView start an analysis straight away. The
     * bookmarks flag is passed on to the results fragment.
     */
    public static SeoFragment newInstance(final String url, final boolean fromBookmarks) {
        final Bundle args = new Bundle();
        args.putString("seoUrlKey", url);
        args.putBoolean("isFromBookmarksKey", fromBookmarks);
        final SeoFragment fragment = new SeoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the loading views and clears the focus of urlInput while the analysis runs
     */
    private void showLoading() {
        ThemeHelper.resetEditTextColor(urlInput, getActivity());

        emptyImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.msg_seo_running_analysis));

        urlInput.clearFocus();

    }

    /**
     * Check if user has entered a URL
     *
     * @return if the urlInput is empty
     */
    private boolean isUrlEmpty() {
        return TextUtils.isEmpty(urlInput.getText());
    }

    /**
     * Attempts to start analysis of urlInput
     */
    private void startAnalysisIfOnline() {
        // Offline, nothing starts and the no-internet image and message are shown. Online, an
        // empty field is ignored without any message.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (!isUrlEmpty()) {
                startAnalysis();
            }
        } else {
            emptyImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    ThemeHelper.darkTheme ? R.drawable.ic_empty_no_internet_dark
                            : R.drawable.ic_empty_no_internet));

            statusText.setText(R.string.header_no_internet_connection);
        }
    }

    /**
     * Cancels the background async task
     */
    private void cancelTask() {
        // if task is running cancel it
        if (analysisRunning && analysisTask != null
                && analysisTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Only a task in RUNNING status is cancelled. A cancelled task never calls back, so
            // the analysis ends here and the orientation lock is released.
            analysisTask.cancel(true);
            analysisRunning = false;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Cancels any running analysis and starts a new one
     */
    private void startAnalysis() {
        // Cancelling before relaunching means a second start does not leave the earlier task
        // running to deliver its own result.
        cancelTask();
        analysisRunning = true;
        runAnalysis();
    }

    /**
     * Calls the helper methods to start analysis for the given urlInput
     */
    private synchronized void runAnalysis() {
        // The loading state is shown before the task is launched, so the idle image is already
        // hidden when any callback arrives.
        showLoading();
        launchAnalysisTask();
    }

    /**
     * Launches the SeoFetchTask for the urlInput
     * Uses the interface SeoFetchTask.SeoCallback for getting data back from
     * the AsyncTask to load into the ViewPager UI on the main UI thread
     */
    private void launchAnalysisTask() {
        // lock device orientation to the current one
        getActivity().setRequestedOrientation(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The task gets a snapshot of the field's text at launch, so later edits do not change the
        // URL being analysed.
        analysisTask = new SeoFetchTask(
                urlInput.getText().toString(), getActivity(),
                new SeoFetchTask.SeoCallback() {
                    @Override
                    public void onSeoLoaded(final SEOHelper seoHelper,
                                            final String urlAddress) {
                        // Restoring SCREEN_ORIENTATION_SENSOR undoes the lock set before launch.
                        // getActivity() is used without a null check, so this relies on the
                        // fragment still being attached when the result arrives.
                        analysisRunning = false;
                        // set device orientation back to sensor as it was previously locked
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        SeoViewPagerFragment fragment =
                                SeoViewPagerFragment.newInstance(
                                        seoHelper, urlAddress, fromBookmarks);
                        // Only a MainActivity host is told about the new fragment; the transaction
                        // below runs for any host.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).setCurrentFragment(fragment);
                        }
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, fragment,
                                        getActivity().getString(R.string.fragment_tag_seoviewpager))
                                .addToBackStack(null)
                                .commit();
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        // The error text replaces the loading message; the empty image stays
                        // hidden from showLoading. The orientation lock is released as on success.
                        analysisRunning = false;
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        progressBar.setVisibility(View.GONE);
                        statusText.setText(errorMessage);
                    }
                });
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        analysisTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows various images along with text to user depending on the state of
     * whether they are connected to the Internet or not.
     */
    public void showConnectionState() {
        // Going offline also cancels a running analysis. In both branches the progress bar is
        // hidden only when statusText is visible.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            cancelTask();
            if (statusText.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            emptyImage.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(),
                            ThemeHelper.darkTheme ? R.drawable.ic_empty_no_internet_dark
                                    : R.drawable.ic_empty_no_internet));
            emptyImage.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.header_no_internet_connection));
        } else {
            emptyImage.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(),
                            ThemeHelper.darkTheme ? R.drawable.ic_empty_seo_dark
                                    : R.drawable.ic_empty_seo));
            if (statusText.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            emptyImage.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.msg_seo_start_analysis));
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            mainActivity.setShadowHidden(true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps analysisTask and the flags across configuration changes,
        // while the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_seo, container, false);

        urlInput = (AppCompatEditText) rootView.findViewById(R.id.seoURLET);
        startButton = (ImageButton) rootView.findViewById(R.id.startSEOIb);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSeo);
        statusText = (AppCompatTextView) rootView.findViewById(R.id.tvSeoLoadingStats);
        emptyImage = (ImageView) rootView.findViewById(R.id.emptySEOIV);

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                // Any of these IME actions, or a hardware Enter key-down, starts the analysis.
                // event can be null for IME actions, hence the null check, and checking key-down
                // only makes one key press trigger once.
                if ((actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_NEXT)
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    startAnalysisIfOnline();

                    ((InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE
                    )).hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startAnalysisIfOnline();
            }
        });

        // This runs before the argument check, so an analysis started from the arguments replaces
        // the idle message with the loading state.
        showConnectionState();

        // if a URL was passed in the arguments
        // then add it to urlInput and run the analysis immediately
        if (getArguments() != null
                && getArguments().containsKey("seoUrlKey")) {

            // check if this has come from bookmarks or not
            fromBookmarks = getArguments().getBoolean("isFromBookmarksKey");

            String seoUrl = getArguments().getString("seoUrlKey");
            if (seoUrl != null) {
                urlInput.setText(seoUrl);
                startAnalysis();

                // remove it so it is only used once
                getArguments().remove("seoUrlKey");
            }
        }

        // restore old state if available
        if (savedInstanceState != null) {
            // This comes after the argument block, so saved values win over those read from the
            // arguments. The same key name is used in both bundles.
            analysisRunning = savedInstanceState.getBoolean("myAsyncTaskIsRunning");
            fromBookmarks = savedInstanceState.getBoolean("isFromBookmarksKey");
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any running analysis is cancelled on every pause, including a rotation, and onResume
        // starts it again.
        resumeAnalysis = analysisRunning;
        cancelTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainActivity != null) {
            mainActivity.setShadowHidden(true);
            mainActivity.setToolbarTitle(getString(R.string.nav_title_seo_tools));
            // back from the results, this is the host's current fragment again
            ((MainActivity) getActivity()).setCurrentFragment(this);
        }
        if (resumeAnalysis) {
            resumeAnalysis = false;
            startAnalysisIfOnline();
        }
    }

    /**
     * Save the state of the Fragment, i.e. is the analysisTask running
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the flag is saved; nothing in this class relaunches the task from it.
        outState.putBoolean("myAsyncTaskIsRunning", analysisRunning);
        outState.putBoolean("isFromBookmarksKey", fromBookmarks);
    }
}
