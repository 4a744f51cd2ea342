/*
 * Shows social share, like and view counts for an analyzed page as one tab of the SEO pager.
 * newInstance puts the SEOHelper into the arguments, onCreate reads it back, and onCreateView
 * binds seven text views and fills them from the helper's SocialData. The values animate only when
 * the view is built without saved state; after a re-creation they are set directly. While attached
 * to MainActivity, the fragment hides the toolbar shadow on attach and resume, and resets the
 * toolbar to the primary color on detach.
 */
package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.helpers.SEOHelper;
import eu.selvoza.webtools.model.SocialData;

public class SeoSocialTabFragment extends BaseAnimatedFragment {
    private AppCompatTextView facebookSharesText;
    private AppCompatTextView facebookLikesText;
    private AppCompatTextView facebookCommentsText;
    private AppCompatTextView googlePlusSharesText;
    private AppCompatTextView pinterestPinsText;
    private AppCompatTextView linkedInSharesText;
    private AppCompatTextView stumbleuponViewsText;

    /**
     * Read from the arguments in onCreate; it stays null when the fragment was created without
     * newInstance, and then no counts are loaded.
     */
    private SEOHelper seoHelper;
    /**
     * Set only when the host is MainActivity; otherwise the toolbar calls in onResume and onDetach
     * are skipped.
     */
    private NavigationHost mainActivity;

    public static SeoSocialTabFragment newInstance(SEOHelper helper) {
        Bundle args = new Bundle();
        // The helper travels as a Parcelable in the arguments, which the framework restores after
        // re-creation, so onCreate can read it again each time.
        args.putParcelable("seoHelperKey", helper);
        SeoSocialTabFragment fragment = new SeoSocialTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_seo_social_tab, container, false);

        facebookSharesText = (AppCompatTextView) parentView.findViewById(R.id.facebookSharesTV);
        facebookLikesText = (AppCompatTextView) parentView.findViewById(R.id.facebookLikesTV);
        facebookCommentsText = (AppCompatTextView) parentView.findViewById(R.id.facebookCommentsTV);
        googlePlusSharesText = (AppCompatTextView) parentView.findViewById(R.id.googlePlusSharesTV);
        pinterestPinsText = (AppCompatTextView) parentView.findViewById(R.id.pintrestPinsTV);
        linkedInSharesText = (AppCompatTextView) parentView.findViewById(R.id.linkedInSharesTV);
        stumbleuponViewsText = (AppCompatTextView) parentView.findViewById(R.id.stumbleuponViewsTV);
        // onCreate has already run, so seoHelper is available here. savedInstanceState is null
        // only on first creation, so counts animate then; after a rotation, for example, they are
        // set at once.
        if (seoHelper != null) loadData(savedInstanceState == null);
        return parentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // containsKey guards against arguments that lack the helper, which leaves seoHelper null.
        if (getArguments() != null && getArguments().containsKey("seoHelperKey")) {
            seoHelper = getArguments().getParcelable("seoHelperKey");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
            ((MainActivity) activity).setShadowHidden(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Puts the toolbar back to the primary color when this tab leaves its host.
        if (mainActivity != null) mainActivity.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainActivity != null) mainActivity.setShadowHidden(true);
    }

    private void loadData(boolean animate) {
        // Both branches use the same seven getters, each taking the activity as context, so a new
        // count must be added to both.
        SocialData socialData = seoHelper.getSocialData();
        if (animate) {
            //bit of eye-candy
            animateCountFromString(socialData.getFacebookShares(getActivity()), facebookSharesText);
            animateCountFromString(socialData.getFacebookLikes(getActivity()), facebookLikesText);
            animateCountFromString(socialData.getFacebookComments(getActivity()), facebookCommentsText);
            animateCountFromString(socialData.getGooglePlusShares(getActivity()), googlePlusSharesText);
            animateCountFromString(socialData.getPinterestPins(getActivity()), pinterestPinsText);
            animateCountFromString(socialData.getLinkedInShares(getActivity()), linkedInSharesText);
            animateCountFromString(socialData.getStumbleuponViews(getActivity()), stumbleuponViewsText);
        } else {
            facebookSharesText.setText(socialData.getFacebookShares(getActivity()));
            facebookLikesText.setText(socialData.getFacebookLikes(getActivity()));
            facebookCommentsText.setText(socialData.getFacebookComments(getActivity()));
            googlePlusSharesText.setText(socialData.getGooglePlusShares(getActivity()));
            pinterestPinsText.setText(socialData.getPinterestPins(getActivity()));
            linkedInSharesText.setText(socialData.getLinkedInShares(getActivity()));
            stumbleuponViewsText.setText(socialData.getStumbleuponViews(getActivity()));
        }
    }
}
