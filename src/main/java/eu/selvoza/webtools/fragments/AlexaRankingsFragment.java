package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.dialogs.AlexaHelpDialog;
import eu.selvoza.webtools.helpers.SEOHelper;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.model.AlexaData;

/**
 * A fragment showing the Alexa ranking data of the analysed site
 */
public class AlexaRankingsFragment extends BaseAnimatedFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreate. If it is missing, the layout is inflated but nothing is
     * populated.
     */
    private SEOHelper seoHelper;
    // general views
    private AppCompatTextView globalRankText, rankChangeText, bounceChangeText, bounceRateText, pageViewsText, pageViewsChangeText,
            timeOnSiteText, timeOnSiteChangeText, linkingInText, trafficFromSeText, trafficChangeText, loadTimeText;
    // table views
    private TableLayout countryTable, keywordsTable, linksInTable, relatedSitesTable, upstreamTable, subdomainTable;
    // help buttons
    private ImageButton trafficRankHelpButton, engagementHelpButton,
            trafficHelpButton, linkinginHelpButton, relatedLinksHelpButton, subDomainsHelpButton;
    private NavigationHost mainActivity;

    /**
     * Populates country stats table view with given values along with optional bold text
     *
     * @param country     the country name
     * @param pagePercent the percent of visitors from that country
     * @param globalRank  the rank value for that country
     * @param isHeader    if the row is a text header row to add bold text
     * @return a TableRow for the TableLayout to add to it
     */
    private View createCountryRow(final String country, final String pagePercent,
                                  final String globalRank, final boolean isHeader) {

        // The row is inflated without a parent and is not attached; the caller adds it to its
        // table.
        View row = getLayoutInflater(null).inflate(R.layout.table_row_country, null, false);

        AppCompatTextView countryTV = (AppCompatTextView) row.findViewById(R.id.tv1);
        AppCompatTextView percentTV = (AppCompatTextView) row.findViewById(R.id.tv2);
        AppCompatTextView rankTV = (AppCompatTextView) row.findViewById(R.id.tv3);

        countryTV.setText(country);
        percentTV.setText(pagePercent);
        rankTV.setText(globalRank);

        // if header row then make the string bold so it looks different from the other rows
        if (isHeader) {
            countryTV.setTypeface(null, Typeface.BOLD);
            percentTV.setTypeface(null, Typeface.BOLD);
            rankTV.setTypeface(null, Typeface.BOLD);
        }

        return row;
    }

    /**
     * Populates generic table view with given values
     *
     * @param title The message or title used for the first column of the row
     * @param value the value used for the second column of the row
     * @param isHeader the row is a text header row to add bold text
     * @return a TableRow for the TableLayout to add to it
     */
    private View createGenericRow(final String title, final String value, final boolean isHeader) {

        View row = getLayoutInflater(null).inflate(R.layout.table_row_generic, null, false);

        AppCompatTextView linksInTV = (AppCompatTextView) row.findViewById(R.id.titleLinksInTV);
        AppCompatTextView valueLinkInTV = (AppCompatTextView) row.findViewById(R.id.valueLinkInTV);

        linksInTV.setText(title);
        valueLinkInTV.setText(value);

        // if header row then make the string bold so it looks different from the other rows
        if (isHeader) {
            linksInTV.setTypeface(null, Typeface.BOLD);
            valueLinkInTV.setTypeface(null, Typeface.BOLD);
        }

        return row;
    }

    /**
     * Populates a table view row with only one column and either header row or normal row
     * @param message the text for the single column
     * @param isHeader if header then make it bold text
     * @return a TableRow for the TableLayout to add to it
     */
    private View createSingleValueRow(final String message, final boolean isHeader) {

        View row = getLayoutInflater(null).inflate(R.layout.table_row_single_tv, null, false);

        AppCompatTextView messageTV = (AppCompatTextView) row.findViewById(R.id.singleValueTV);
        messageTV.setText(message);
        // if header row then make the string bold so it looks different from the other rows
        if (isHeader) {
            messageTV.setTypeface(null, Typeface.BOLD);
        }

        return row;
    }

    /**
     * Creates a new AlexaRankingsFragment to be display on the SeoViewPager
     * @param seoHelper the SEOHelper that contains the Alexa Ranking data
     * @return a new instance of AlexaRankingsFragment
     */
    public static AlexaRankingsFragment newInstance(final SEOHelper seoHelper) {

        final Bundle args = new Bundle();
        // The helper travels as a Parcelable in the arguments, so a fragment recreated by the
        // system still has its data in onCreate.
        args.putParcelable("seoHelperKey", seoHelper);
        final AlexaRankingsFragment fragment = new AlexaRankingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Updates the TextView passed in to show a positive or negative value
     * @param tv the Alexa value to update depending on the SEOHelper values passed in
     * @param valuePositive the if the Alexa values were positive values
     * @param shouldSwap if the arrows should be swapped to suit data e.g. bounce rate data
     */
    private void setChangeBadge(final AppCompatTextView tv, final boolean valuePositive,
                                final boolean shouldSwap) {
        // shouldSwap flips only the arrow; the badge colour always follows valuePositive. For
        // example, valuePositive true with shouldSwap true gives a down arrow on the up badge.
        if (valuePositive) {
            tv.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(),
                    shouldSwap ? R.drawable.ic_action_down_arrow_white
                            : R.drawable.ic_action_up_arrow_white),
                    null, null,
                    null);
            tv.setBackgroundDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.alexa_value_up_badge));
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(),
                    shouldSwap ? R.drawable.ic_action_up_arrow_white
                            : R.drawable.ic_action_down_arrow_white),
                    null, null,
                    null);
            tv.setBackgroundDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.alexa_value_down_badge));
        }
    }

    /**
     * Inserts the AlexaData values into their matching views, animating them if animate is true
     */
    private void populateData(final boolean animate) {

        // the AlexaData object held inside the SEOHelper
        AlexaData data = seoHelper.getAlexaData();

        // if rankChange is missing (msg_no_data) or equals zero then we know
        // there was no rise or fall in the global Alexa Ranking
        // in this case leave it blank
        if (!data.getRankChange(getActivity()).equals(getString(R.string.msg_no_data))
                && !data.getRankChange(getActivity()).equals("0")) {
            // A rank change of "0" or none shows nothing and sets no badge on rankChangeText.
            if (animate) {
                animateCountFromString(data.getRankChange(getActivity()), rankChangeText);
            } else {
                rankChangeText.setText(data.getRankChange(getActivity()));
            }
            setChangeBadge(rankChangeText, data.isRankImproved(), false);
        }

        // chose animate numerical values or anim percentage values
        if (animate) {
            // The animated and plain branches fill the same eight views; a view added to one
            // branch must also be added to the other.
            animateCountFromString(data.getGlobalRank(getActivity()), globalRankText);
            animatePercentFromString(data.getBounceRate(getActivity()), bounceRateText);
            animatePercentFromString(data.getBounceRateChange(getActivity()), bounceChangeText);
            animatePercentFromString(data.getPageViews(getActivity()), pageViewsText);
            animatePercentFromString(data.getPageViewsChange(getActivity()), pageViewsChangeText);
            animatePercentFromString(data.getTimeOnSiteChange(getActivity()), timeOnSiteChangeText);
            animatePercentFromString(data.getSearchPercent(getActivity()), trafficFromSeText);
            animatePercentFromString(data.getSearchPercentChange(getActivity()), trafficChangeText);
        } else {
            globalRankText.setText(data.getGlobalRank(getActivity()));
            bounceRateText.setText(data.getBounceRate(getActivity()));
            bounceChangeText.setText(data.getBounceRateChange(getActivity()));
            pageViewsText.setText(data.getPageViews(getActivity()));
            pageViewsChangeText.setText(data.getPageViewsChange(getActivity()));
            timeOnSiteChangeText.setText(data.getTimeOnSiteChange(getActivity()));
            trafficFromSeText.setText(data.getSearchPercent(getActivity()));
            trafficChangeText.setText(data.getSearchPercentChange(getActivity()));
        }

        // The linking-in count is animated even when animate is false, and a value of "0" shows
        // msg_no_data instead.
        if (!data.getLinksInCount(getActivity()).equals("0")) {
            animateCountFromString(data.getLinksInCount(getActivity()), linkingInText);
        } else {
            linkingInText.setText(getActivity().getString(R.string.msg_no_data));
        }

        // Time on site is always set as plain text and never animated.
        timeOnSiteText.setText(data.getTimeOnSite(getActivity()));

        // set the up or down badges for the change values that have data
        if (!data.getBounceRateChange(getActivity()).equals(getString(R.string.msg_no_data))) {
            // bounce is backwards - negative change is good - i.e. better
            setChangeBadge(bounceChangeText, seoHelper.getAlexaData().isBounceRateNegative(),
                    true);
        }
        // A change value equal to msg_no_data gets no arrow and no badge background.
        if (!data.getPageViewsChange(getActivity()).equals(getString(R.string.msg_no_data))) {
            setChangeBadge(pageViewsChangeText,
                    data.isPageViewsPositive(), false);
        }
        if (!data.getTimeOnSiteChange(getActivity()).equals(getString(R.string.msg_no_data))) {
            setChangeBadge(timeOnSiteChangeText,
                    data.isTimeOnSiteChangePositive(), false);
        }
        if (!data.getSearchPercentChange(getActivity()).equals(getString(R.string.msg_no_data))) {
            setChangeBadge(trafficChangeText,
                    data.isSearchPercentPositive(), false);
        }
        loadTimeText.setText(data.getLoadSpeed(getActivity()));

        // populate the table views if data is available
        populateCountryTable();
        // Each table method only appends rows, so calling them twice on the same views duplicates
        // the rows. Here they run once per onCreateView on freshly inflated tables.
        populateKeywordsTable();
        populateLinksInTable();
        populateRelatedSitesTable();
        populateUpstreamTable();
        populateSubdomainTable();
    }

    /**
     * Populates linksInTable with values from SEOHelper object
     *
     * @param title          the data for the first column of row
     * @param value          the data for the second column of row
     * @param isHeader       if the row is a text header row to add bold text
     * @return a TableRow for the TableLayout to add to it
     */
    private View createLinksInRow(final String title, final String value, final boolean isHeader) {
        View row = getLayoutInflater(null).inflate(R.layout.table_row_linksin, null, false);

        AppCompatTextView linksInTV = (AppCompatTextView) row.findViewById(R.id.titleLinksInTV);
        AppCompatTextView valueLinkInTV = (AppCompatTextView) row.findViewById(R.id.valueLinkInTV);

        linksInTV.setText(title);
        valueLinkInTV.setText(value);

        // if boolean passed in true then make the string bold so it looks different from the other rows
        if (isHeader) {
            linksInTV.setTypeface(null, Typeface.BOLD);
            valueLinkInTV.setTypeface(null, Typeface.BOLD);
        }

        return row;
    }

    /**
     * Does a check on values inside SEOHelper to see if data is available if so it will
     * populate table otherwise display an error
     */
    public void populateCountryTable() {

        // An empty list adds nothing, not even a header.
        if (!seoHelper.getAlexaData().getCountries().isEmpty()) {
            // A digit anywhere in the first entry marks the list as data. Otherwise the first
            // entry alone is shown in the error colour and the rest is ignored.
            if (seoHelper.getAlexaData().getCountries().get(0).matches(".*\\d+.*")) {

                // passes the header one into the function and will assign the boolean to true
                countryTable.addView(
                        createCountryRow(getActivity().getString(R.string.country_table_column_country),
                                getActivity().getString(R.string.country_table_column_visitors),
                                getActivity().getString(R.string.country_table_column_rank), true));

                // each value is split into its three columns, values that don't split into three are skipped
                String s[];
                for (String value : seoHelper.getAlexaData().getCountries()) {
                    // The split happens only on whitespace followed by a digit, so multi-word
                    // names stay whole. "United Kingdom 12.5% 3401" gives ["United Kingdom",
                    // "12.5%", "3401"].
                    s = value.split("\\s+(?=\\d)");
                    if (s.length == 3) {
                        countryTable.addView(createCountryRow(s[0], s[1], s[2], false));
                    }
                }
            } else {
                // display what was returned highlighted red
                AppCompatTextView countryErrorTV = new AppCompatTextView(getActivity());
                countryErrorTV.setText(seoHelper.getAlexaData().getCountries().get(0));
                countryErrorTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.error_color));
                countryTable.addView(countryErrorTV);
            }
        }
    }

    /**
     * Does a check on values inside SEOHelper to see if data is available if so it will
     * populate table otherwise display an error
     */
    public void populateKeywordsTable() {
        if (!seoHelper.getAlexaData().getTopKeywords().isEmpty()) {
            // Same digit check as the country table: a first entry without a digit is shown as an
            // error message instead of rows.
            if (seoHelper.getAlexaData().getTopKeywords().get(0).matches(".*\\d+.*")) {

                // passes the header one into the function and will assign the boolean to true
                keywordsTable.addView(
                        createGenericRow(getActivity().getString(R.string.keyword_table_column_keyword),
                                getActivity().getString(R.string.keyword_table_column_percent_of_traffic),
                                true));

                String s[];
                for (String value : seoHelper.getAlexaData().getTopKeywords()) {
                    // split each value into its two columns
                    s = value.split("\\s+(?=\\d)");
                    // An entry that does not split into exactly two parts is dropped without a
                    // row. "web tools 4.5% 2" splits into three parts and is skipped.
                    if (s.length == 2) {
                        keywordsTable.addView(createGenericRow(s[0], s[1], false));
                    }
                }
            } else {
                // display what was returned highlighted red
                AppCompatTextView errorTV = new AppCompatTextView(getActivity());
                errorTV.setText(seoHelper.getAlexaData().getTopKeywords().get(0));
                errorTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.error_color));
                keywordsTable.addView(errorTV);
            }
        }
    }

    /**
     * Does a check on values inside SEOHelper to see if data is available if so it will
     * populate table otherwise display no data
     */
    public void populateLinksInTable() {
        // if available populate the linksInTable
        if (!seoHelper.getAlexaData().getLinksIn().isEmpty()) {
            // header row with the site and page columns
            linksInTable.addView(
                    createGenericRow(getActivity().getString(R.string.linking_in_table_column_site),
                            getActivity().getString(R.string.linking_in_table_column_page),
                            true));
            // pass in values in pairs from the SEOHelper Array
            for (int i = 0; i < seoHelper.getAlexaData().getLinksIn().size(); i += 2) {
                // Entries are read as (site, page) pairs: with 4 entries the rows use indexes
                // (0,1) and (2,3). The list must have even length; with an odd length, get(i + 1)
                // throws IndexOutOfBoundsException on the last step.
                linksInTable.addView(createLinksInRow(
                        seoHelper.getAlexaData().getLinksIn().get(i),
                        seoHelper.getAlexaData().getLinksIn().get(i + 1), false));
            }
        } else {
            // no data available
            AppCompatTextView errorTV = new AppCompatTextView(getActivity());
            // Unlike the other tables, an empty links-in list shows a msg_no_data message instead
            // of leaving the table empty.
            errorTV.setText(getString(R.string.msg_no_data));
            errorTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.error_color));
            linksInTable.addView(errorTV);
        }
    }

    /**
     * Does a check on values inside SEOHelper to see if data is available if so it will
     * populate table
     */
    public void populateRelatedSitesTable() {
        // An empty list leaves the table empty with no header. There is no digit check here, so
        // every entry becomes a row as it is.
        if (!seoHelper.getAlexaData().getRelatedLinks().isEmpty()) {
            // the header row
            relatedSitesTable.addView(
                    createSingleValueRow(getActivity().getString(R.string.related_sites_table_column_site),
                            true));
            // add each value to the table view one by one
            for (String value : seoHelper.getAlexaData().getRelatedLinks()) {
                relatedSitesTable.addView(createSingleValueRow(value,false));
            }
        }
    }

    /**
     * Does a check on values inside SEOHelper to see if data is available if so it will
     * populate table otherwise display an error
     */
    public void populateSubdomainTable() {
        if (!seoHelper.getAlexaData().getSubdomains().isEmpty()) {
            // Same digit check and error display as the country table.
            if (seoHelper.getAlexaData().getSubdomains().get(0).matches(".*\\d+.*")) {
                // passes the header one into the function and will assign the boolean to true
                subdomainTable.addView(
                        createGenericRow(getActivity().getString(R.string.subdomain_table_column_subdomain),
                                getActivity().getString(R.string.subdomain_table_column_percent_visitors),
                                true));
                String s[];
                for (String value : seoHelper.getAlexaData().getSubdomains()) {
                    // split each value into its two columns
                    s = value.split("\\s+(?=\\d)");
                    if (s.length == 2) {
                        subdomainTable.addView(createGenericRow(s[0], s[1], false));
                    }
                }
            } else {
                // display what was returned highlighted red
                AppCompatTextView errorTV = new AppCompatTextView(getActivity());
                errorTV.setText(seoHelper.getAlexaData().getSubdomains().get(0));
                errorTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.error_color));
                subdomainTable.addView(errorTV);
            }
        }
    }

    /**
     * Does a check on values inside SEOHelper to see if data is available if so it will
     * populate table otherwise display an error
     */
    public void populateUpstreamTable() {
        if (!seoHelper.getAlexaData().getUpstreamKeywords().isEmpty()) {
            // Same digit check and error display as the country table.
            if (seoHelper.getAlexaData().getUpstreamKeywords().get(0).matches(".*\\d+.*")) {
                // passes the header one into the function and will assign the boolean to true
                upstreamTable.addView(
                        createGenericRow(getActivity().getString(R.string.upstream_table_column_site),
                                getActivity().getString(R.string.upstream_table_column_unique_visitors),
                                true));
                String s[];
                for (String value : seoHelper.getAlexaData().getUpstreamKeywords()) {
                    // split each value into its two columns
                    s = value.split("\\s+(?=\\d)");
                    if (s.length == 2) {
                        upstreamTable.addView(createGenericRow(s[0], s[1], false));
                    }
                }
            } else {
                // display what was returned highlighted red
                AppCompatTextView errorTV = new AppCompatTextView(getActivity());
                errorTV.setText(seoHelper.getAlexaData().getUpstreamKeywords().get(0));
                errorTV.setTextColor(
                        ContextCompat.getColor(getActivity(), R.color.error_color));
                upstreamTable.addView(errorTV);
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host is kept only when it is a MainActivity. Otherwise mainActivity stays null and
        // the toolbar calls in onResume and onDetach are skipped.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            mainActivity.setShadowHidden(true);
        }
    }

    @Override
    public void onClick(final View view) {

        // For an unrecognised view id, title and layoutId keep these values and the guard below
        // shows no dialog.
        String title = null;
        // which id of dialog layout file to inflate
        int layoutId = 0;

        switch (view.getId()) {
            case R.id.trafficRankHelp:
                title = getActivity().getString(R.string.alert_title_alexa_ranks,
                        seoHelper.getAlexaData().getDomain());
                layoutId = R.layout.dialog_help_alexa_ranking;
                break;
            case R.id.engagementHelp:
                title = getActivity().getString(R.string.alert_title_alexa_engagement,
                        seoHelper.getAlexaData().getDomain());
                layoutId = R.layout.dialog_help_alexa_engagement;
                break;
            case R.id.trafficHelp:
                title = getActivity().getString(R.string.alert_title_traffic,
                        seoHelper.getAlexaData().getDomain());
                layoutId = R.layout.dialog_help_alexa_traffic;
                break;
            case R.id.linkinginHelp:
                title = getActivity().getString(R.string.alert_title_linkingin,
                        seoHelper.getAlexaData().getDomain());
                layoutId = R.layout.dialog_help_alexa_linkingin;
                break;
            case R.id.relatedLinksHelp:
                title = getActivity().getString(R.string.alert_title_related_links,
                        seoHelper.getAlexaData().getDomain());
                layoutId = R.layout.dialog_help_alexa_related_links;
                break;
            case R.id.subDomainsHelp:
                title = getActivity().getString(R.string.alert_title_subdomains,
                        seoHelper.getAlexaData().getDomain());
                layoutId = R.layout.dialog_help_alexa_subdomain;
                break;
        }

        if (title != null && layoutId != 0) {
            AlexaHelpDialog.newInstance(layoutId, title).show(getFragmentManager().beginTransaction(), "alexaHelpDialog");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key, seoHelper stays null and onCreateView skips populateData.
        if (getArguments() != null && getArguments().containsKey("seoHelperKey")) {
            seoHelper = getArguments().getParcelable("seoHelperKey");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_seo_rankings_tab, container, false);

        globalRankText = (AppCompatTextView) rootView.findViewById(R.id.globalRankValueTV);
        rankChangeText = (AppCompatTextView) rootView.findViewById(R.id.rankUpOrDownValueTV);
        bounceChangeText = (AppCompatTextView) rootView.findViewById(R.id.bounceUpOrDownValueTV);
        bounceRateText = (AppCompatTextView) rootView.findViewById(R.id.bounceValueTV);
        pageViewsText = (AppCompatTextView) rootView.findViewById(R.id.pageViewsValueTV);
        pageViewsChangeText = (AppCompatTextView) rootView.findViewById(R.id.pageViewsUpOrDownValueTV);
        timeOnSiteText = (AppCompatTextView) rootView.findViewById(R.id.timeOnSiteValueTV);
        timeOnSiteChangeText = (AppCompatTextView) rootView.findViewById(R.id.timeOnSiteUpOrDownValueTV);
        linkingInText = (AppCompatTextView) rootView.findViewById(R.id.totalSitesLinkingInValueTV);
        trafficFromSeText = (AppCompatTextView) rootView.findViewById(R.id.trafficFromSEValueTV);
        trafficChangeText = (AppCompatTextView) rootView.findViewById(R.id.trafficFromSEUpOrDownValueTV);
        loadTimeText = (AppCompatTextView) rootView.findViewById(R.id.loadTimeValueTV);

        // get table views for the tables to inflate plus headers
        countryTable = (TableLayout) rootView.findViewById(R.id.countryTableTL);
        keywordsTable = (TableLayout) rootView.findViewById(R.id.keywordsTableTL);
        linksInTable = (TableLayout) rootView.findViewById(R.id.linksInTableTL);
        relatedSitesTable = (TableLayout) rootView.findViewById(R.id.relatedSitesTableTL);
        upstreamTable = (TableLayout) rootView.findViewById(R.id.upstreamSitesTableTL);
        subdomainTable = (TableLayout) rootView.findViewById(R.id.subdomainTableTL);

        // get the icon that triggers popup dialog with more help
        trafficRankHelpButton = (ImageButton) rootView.findViewById(R.id.trafficRankHelp);
        engagementHelpButton = (ImageButton) rootView.findViewById(R.id.engagementHelp);
        trafficHelpButton = (ImageButton) rootView.findViewById(R.id.trafficHelp);
        linkinginHelpButton = (ImageButton) rootView.findViewById(R.id.linkinginHelp);
        relatedLinksHelpButton = (ImageButton) rootView.findViewById(R.id.relatedLinksHelp);
        subDomainsHelpButton = (ImageButton) rootView.findViewById(R.id.subDomainsHelp);

        // set the action listener to this onClick event
        trafficRankHelpButton.setOnClickListener(this);
        engagementHelpButton.setOnClickListener(this);
        trafficHelpButton.setOnClickListener(this);
        linkinginHelpButton.setOnClickListener(this);
        relatedLinksHelpButton.setOnClickListener(this);
        subDomainsHelpButton.setOnClickListener(this);

        if (seoHelper != null) {
            // Values animate only on first creation. When the view is recreated from saved state,
            // they are set directly.
            populateData(savedInstanceState == null);
        }

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // reset back to default theme primary colour
        if (mainActivity != null) {
            mainActivity.setToolbarColor(ContextCompat.getColor(getActivity(),
                    R.color.colorPrimary));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainActivity != null) {
            mainActivity.setShadowHidden(true);
        }
    }
}
