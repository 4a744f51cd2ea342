package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.TabsPagerAdapter;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.interfaces.ColorHostListener;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.dialogs.misc.BookmarkDialog;
import eu.selvoza.webtools.dialogs.AlreadyExistsDialog;
import eu.selvoza.webtools.helpers.SEOHelper;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DataRepository;

/**
 * Main SEO Fragment.
 */
public class SeoViewPagerFragment extends Fragment {

	/**
	 * Both fields survive configuration changes because the instance is retained (see onCreate).
	 */
	private SEOHelper seoHelper;
	private String url;

	// CALLBACK INTERFACES
	private ColorHostListener navigationHost;
	private NavigationHost mainActivity;

    /**
     * Creates a new instance of this fragment.
     *
     * @param helper        The SEOHelper instance of the given url.
     * @param currentUrl    The current url.
     * @param fromBookmarks If this fragment is being launched from the Bookmarks section.
     * @return A new Instance of this fragment.
     */
    public static SeoViewPagerFragment newInstance(SEOHelper helper, String currentUrl,
                                                   boolean fromBookmarks) {
        Bundle args = new Bundle();
        // Add the data to the bundle
        args.putParcelable("seoHelperKey", helper);
        args.putString("urlKey", currentUrl);
        args.putBoolean("isFromBookmarksKey", fromBookmarks);
        // Instantiate the fragment
        SeoViewPagerFragment fragment = new SeoViewPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps seoHelper and url across configuration changes instead of
		// being recreated.
		setRetainInstance(true);
		if (getArguments() != null) {
			// The bookmark menu is offered only when not opened from Bookmarks. A missing flag
			// reads as false, so the menu shows.
			setHasOptionsMenu(!getArguments().getBoolean("isFromBookmarksKey"));
			if (getArguments().containsKey("seoHelperKey")) {
				seoHelper = getArguments().getParcelable("seoHelperKey");
			}
			if (getArguments().containsKey("urlKey")) {
				url = getArguments().getString("urlKey");
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_seo_tools, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_seo_viewpager, container, false);

		final ViewPager viewPager = (ViewPager) parentView.findViewById(R.id.viewPager);
		setupViewPager(viewPager);
		TabLayout tabLayout = (TabLayout) parentView.findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);

		return parentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MainActivity) {
            // Both listener fields point at the same MainActivity. Under any other host both stay
            // null and the callbacks below are skipped.
            navigationHost = (MainActivity) activity;
            this.mainActivity = (MainActivity) activity;
            mainActivity.setShadowHidden(true);
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mainActivity != null) {
			mainActivity.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
		}
		if (navigationHost != null) {
			// Paired with configureNavigationIcon(true) in onResume, so the toggle is on only while this fragment
			// is resumed.
			navigationHost.configureNavigationIcon(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mainActivity != null) {
			// The url is pushed to the host only when one was supplied.
			if (url != null) mainActivity.setToolbarTitle(url);
			mainActivity.setShadowHidden(true);
		}
		if (navigationHost != null) {
			navigationHost.configureNavigationIcon(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_bookmark_add:
				showBookmarkDialog(url);
				break;
		}
		return true;
	}

    /**
     * Sets up the ViewPager with its Tabs.
     *
     * @param viewPager The viewPager to be setup.
     */
	private void setupViewPager(ViewPager viewPager) {
		// The child fragment manager makes the tab fragments belong to this fragment. Tab order is
		// analysis, ranking, social, all sharing the same helper.
		TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
		adapter.addFragment(SeoAnalysisFragment.newInstance(seoHelper), getActivity()
				.getString(R.string.tab_title_analysis));
		adapter.addFragment(AlexaRankingsFragment.newInstance(seoHelper), getActivity()
				.getString(R.string.tab_title_ranking));
		adapter.addFragment(SeoSocialTabFragment.newInstance(seoHelper), getActivity()
				.getString(R.string.tab_title_social));
		viewPager.setAdapter(adapter);
	}

    /**
     * Pops the back stack if it has entries.
     */
    public void navigateBack() {
        // Does nothing when detached or when the back stack is empty.
        if (getActivity() != null && getActivity().getSupportFragmentManager()
                .getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Shows a new instance of a BookmarkDialog.
     *
     * @param url The url of the site to be bookmarked.
     */
	private void showBookmarkDialog(String url) {
		// When the page title is the no-data message, an empty title is passed instead.
		BookmarkDialog bookmarkDialog = BookmarkDialog.newInstance(url,
                seoHelper.getPageAnalysisData().getTitle(getActivity()).equals(getString(R.string.msg_no_data))
                        ? "" : seoHelper.getPageAnalysisData().getTitle(getActivity()), false);
		// Request code 702 marks the naming dialog's result in onActivityResult.
		bookmarkDialog.setTargetFragment(this, 702);
		bookmarkDialog.show(getFragmentManager().beginTransaction(), "bookmarkDialog");
	}

    /**
     * Saves the item as a bookmark.
     *
     * @param bookmarkName Name of the bookmark.
     * @param bookmarkUrl The associated bookmarked url.
     */
    private void saveBookmark(String bookmarkName, String bookmarkUrl) {
        // If either value is null, nothing is saved and only the failure toast shows.
        if (bookmarkUrl != null && bookmarkName != null) {
            AnnotatedRecord bookmark = new AnnotatedRecord();
            bookmark.setName(bookmarkName);
            // The url is kept in the record's url field, and the name is what hasReportNamed
            // checks.
            bookmark.setUrl(bookmarkUrl);
            //add the bookmark
            DataRepository.getInstance().addReport(bookmark, getActivity());
            Toast.makeText(getActivity(), getActivity().getString(R.string
                    .toast_msg_data_item_saved, getString(R.string.save_type_bookmark)), Toast.LENGTH_SHORT)
                    .show();
            // hide the menu as it is no longer needed
            setHasOptionsMenu(false);
        } else {
            Toast.makeText(getActivity(), R.string.toast_msg_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String bookmarkName, bookmarkUrl;
		// A result lacking either the name or the url extra is ignored, whatever the request code.
		if (data.getExtras() != null && data.getExtras().containsKey("bookmarkedNameKey")
				&& data.getExtras().containsKey("bookmarkedUrlKey")) {
			bookmarkName = data.getExtras().getString("bookmarkedNameKey");
			bookmarkUrl = data.getExtras().getString("bookmarkedUrlKey");
		} else {
			return;
		}

        // Flow: 702 with OK checks for a duplicate name and either saves or asks via 706. 706 with
        // OK saves anyway. Any other 706 result reopens the naming dialog for the same url.
        if (requestCode == 702) {
            if (resultCode == Activity.RESULT_OK) {
                //check if a bookmark with the same name already exists
                boolean alreadyExists = DataRepository.getInstance()
                        .hasReportNamed(bookmarkName);
                if (alreadyExists) {
                    AlreadyExistsDialog alreadyExistsDialog = AlreadyExistsDialog.newInstance(
                            getActivity().getString(R.string.save_type_bookmark));
                    alreadyExistsDialog.setTargetFragment(this, 706);
                    alreadyExistsDialog.show(getFragmentManager().beginTransaction(), "alreadyExistDialog");
                } else {
                    saveBookmark(bookmarkName, bookmarkUrl);
                }
            }
        } else if (requestCode == 706) {
            if (resultCode == Activity.RESULT_OK) {
                saveBookmark(bookmarkName, bookmarkUrl);
            } else {
                showBookmarkDialog(bookmarkUrl);
            }
        }
	}
}
