/*
 * Shows an SEO report for one analysed page as pass/fail rows, each with a coloured result icon
 * and a summary text. The analysis arrives as a Parcelable SEOHelper in the fragment arguments and
 * is read back in onCreate. onCreateView binds every view to a field, then fills the rows in a set
 * order: first the fixed rows through updateSummary, then the headings and frames tables. The
 * tables are built from inflated rows: a bold title row followed by one value row. Count animation
 * runs only when the fragment is first created, not when it is recreated from saved state.
 */
package eu.selvoza.webtools.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.SEOHelper;
import eu.selvoza.webtools.model.PageAnalysisData;

/**
 * Every field below is bound in onCreateView and is only usable after that call, because
 * updateSummary, populateHeadings and populateFrames all write into these views.
 */
public class SeoAnalysisFragment extends BaseAnimatedFragment {

    /**
     * Receives the two rows from populateHeadings: a bold H1–H6 title row, then the count row.
     */
    private TableLayout headingsTable;
    private AppCompatTextView headingsSummary, framesSummary, titleSummary, titleValue,
            metaDescValue, metaDescSummary, linksSummary, textHtmlSummary, inlineCssSummary,
            favIconSummary, robotsTxtSummary, sitemapSummary, languageSummary, deprecatedTagSummary,
            serverIpSummary, validationSummary, doctypeSummary, noIndexSummary, noFollowSummary,
            viewportSummary, metaKeywordsValue, encodingSummary, imgSummary;
    private TableLayout framesTable;
    /**
     * Comes from the fragment arguments under "seoHelperKey"; stays null when the arguments are
     * missing or lack that key.
     */
    private SEOHelper seoHelper;
    private ImageView headingResultIcon, imgResultIcon, framesResultIcon, titleResultIcon, metaDescResultIcon,
            linksResultIcon, textHtmlResultIcon, inlineCssResultIcon, favIconResultIcon, robotsTxtResultIcon,
            sitemapResultIcon, languageResultIcon, deprecatedTagResultIcon, validationResultIcon,
            doctypeResultIcon, noIndexResultIcon, noFollowResultIcon, viewportResultIcon, encodingResultIcon;

    public SeoAnalysisFragment() {
    }

    /**
     * Passing the helper through setArguments lets the framework restore it when it recreates the
     * fragment, so onCreate can read it back without any state of its own being saved.
     */
    public static SeoAnalysisFragment newInstance(SEOHelper seoHelper) {
        Bundle args = new Bundle();
        args.putParcelable("seoHelperKey", seoHelper);
        SeoAnalysisFragment fragment = new SeoAnalysisFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks are needed: a fragment built with the no-argument constructor has no
        // arguments, and one built elsewhere may have a Bundle without the key.
        if (getArguments() != null) {
            if (getArguments().containsKey("seoHelperKey")) {
                seoHelper = getArguments().getParcelable("seoHelperKey");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_seo_analysis_tab, container, false);
        headingsTable = rootView.findViewById(R.id.headingsTL);
        framesTable = rootView.findViewById(R.id.framesTL);
        headingsSummary = rootView.findViewById(R.id.headingsSummaryTV);
        framesSummary = rootView.findViewById(R.id.framesSummaryTV);
        titleSummary = rootView.findViewById(R.id.titleSummaryTV);
        linksSummary = rootView.findViewById(R.id.linksSummaryTV);
        doctypeSummary = rootView.findViewById(R.id.doctypeSummaryTV);
        viewportSummary = rootView.findViewById(R.id.viewportSummaryTV);
        deprecatedTagSummary = rootView.findViewById(R.id.deprecatedTagSummaryTV);
        metaDescSummary = rootView.findViewById(R.id.metaDescSummaryTV);
        encodingSummary = rootView.findViewById(R.id.encodingSummaryTV);
        inlineCssSummary = rootView.findViewById(R.id.inlineCssSummaryTV);
        imgSummary = rootView.findViewById(R.id.imgSummaryTV);
        robotsTxtSummary = rootView.findViewById(R.id.robotsTxtSummaryTV);
        sitemapSummary = rootView.findViewById(R.id.sitemapSummaryTV);
        titleValue = rootView.findViewById(R.id.titleValueTV);
        textHtmlSummary = rootView.findViewById(R.id.textHtmlSummaryTV);
        favIconSummary = rootView.findViewById(R.id.favIconSummaryTV);
        languageSummary = rootView.findViewById(R.id.languageSummaryTV);
        metaDescValue = rootView.findViewById(R.id.metaDescValueTV);
        serverIpSummary = rootView.findViewById(R.id.serverIpSummaryTV);
        validationSummary = rootView.findViewById(R.id.validationSummaryTV);
        noIndexSummary = rootView.findViewById(R.id.noIndexSummaryTV);
        noFollowSummary = rootView.findViewById(R.id.noFollowSummaryTV);
        metaKeywordsValue = rootView.findViewById(R.id.metaKeywordsValueTV);

        imgResultIcon = rootView.findViewById(R.id.imgResultIV);
        headingResultIcon = rootView.findViewById(R.id.headingResultIV);
        framesResultIcon = rootView.findViewById(R.id.framesResultIV);
        titleResultIcon = rootView.findViewById(R.id.titleResultIV);
        linksResultIcon = rootView.findViewById(R.id.linksResultIV);
        textHtmlResultIcon = rootView.findViewById(R.id.textHtmlResultIV);
        metaDescResultIcon = rootView.findViewById(R.id.metaDescResultIV);
        encodingResultIcon = rootView.findViewById(R.id.encodingResultIV);
        inlineCssResultIcon = rootView.findViewById(R.id.inlineCssResultIV);
        favIconResultIcon = rootView.findViewById(R.id.favIconResultIV);
        robotsTxtResultIcon = rootView.findViewById(R.id.robotsTxtResultIV);
        sitemapResultIcon = rootView.findViewById(R.id.sitemapResultIV);
        languageResultIcon = rootView.findViewById(R.id.languageResultIV);
        deprecatedTagResultIcon = rootView.findViewById(R.id.deprecatedTagResultIV);
        validationResultIcon = rootView.findViewById(R.id.validationResultIV);
        doctypeResultIcon = rootView.findViewById(R.id.doctypeResultIV);
        noIndexResultIcon = rootView.findViewById(R.id.noIndexResultIV);
        noFollowResultIcon = rootView.findViewById(R.id.noFollowResultIV);
        viewportResultIcon = rootView.findViewById(R.id.viewportResultIV);

        // updateSummary reads seoHelper on every line, so it is skipped when no helper was passed.
        if (seoHelper != null) {
            updateSummary();
        }
        // A null savedInstanceState means a first creation, so counts animate then; after a
        // rotation or restore the tables get plain text instead. Both tables run after the field
        // bindings above, because the headings row also writes headingResultIcon and
        // headingsSummary.
        populateHeadings(savedInstanceState == null);
        populateFrames(savedInstanceState == null);
        return rootView;
    }

    /**
     * Fills every fixed report row from one PageAnalysisData. Each block sets its icon through
     * setResultIcon and its text from a format string; the blocks do not depend on each other, so
     * they can be reordered freely.
     */
    private void updateSummary() {
        final PageAnalysisData pageAnalysisData = seoHelper.getPageAnalysisData();

        // update image tags
        imgSummary.setText(getString(R.string.summary_img_tags, pageAnalysisData.getImgTagCount(),
                pageAnalysisData.getImgWithoutAltCount()));
        // Passes only when no image lacks alt text; for example 10 images with 2 missing alt gives
        // the summary "10, 2" and a failed icon.
        setResultIcon(imgResultIcon, pageAnalysisData.getImgWithoutAltCount() == 0);

        // match document title
        if (pageAnalysisData.getTitle(getActivity()).equalsIgnoreCase(getString(R.string.msg_no_data))) {
            titleSummary.setVisibility(View.GONE);
            setResultIcon(titleResultIcon, false);
            // display the error in the place of title value
            titleValue.setText(getString(R.string.page_title_fail_value));
        } else {
            // The summary is formatted with the title's character count. A 42-character title
            // yields 42 in the summary text.
            titleSummary.setText(getString(R.string.page_title_pass_summary,
                    pageAnalysisData.getTitle(getActivity()).length()));
            setResultIcon(titleResultIcon, true);
            titleValue.setText(pageAnalysisData.getTitle(getActivity()));
        }

        // meta description found
        if (pageAnalysisData.getMetaTags().containsKey("description")) {
            setResultIcon(metaDescResultIcon, true);
            metaDescSummary.setText(
                    getString(R.string.summary_met_desc_found,
                            pageAnalysisData.getMetaTags().get("description").length()));
            metaDescValue.setText(pageAnalysisData.getMetaTags().get("description"));
        } else {
            metaDescSummary.setVisibility(View.GONE);
            setResultIcon(metaDescResultIcon, false);
            metaDescValue.setText(getString(R.string.error_no_description_found));
        }

        // links <= 200 pass
        if (pageAnalysisData.getLinkCount() <= 200) {
            setResultIcon(linksResultIcon, true);
        } else {
            setResultIcon(linksResultIcon, false);
        }
        // The summary embeds a second formatted string built from the domain returned by
        // seoHelper.getAlexaData().
        linksSummary.setText(getString(R.string.links_summary, pageAnalysisData.getLinkCount(),
                getString(R.string.w3_link_check,
                        seoHelper.getAlexaData().getDomain())));

        // set html to text ratio summary
        textHtmlSummary.setText(
                getString(R.string.summary_text_html_ratio, pageAnalysisData.getTextHtmlRatio()));
        // The pass range is strictly between 7 and 23: a ratio of 7 or 23 fails, 8 or 22 passes.
        setResultIcon(textHtmlResultIcon, pageAnalysisData.getTextHtmlRatio() > 7
                && pageAnalysisData.getTextHtmlRatio() < 23);

        // set inline css summary
        if (pageAnalysisData.getInlineCssCount() == 0) {
            setResultIcon(inlineCssResultIcon, true);
            inlineCssSummary.setText(getString(R.string.summary_inline_css_pass));
        } else {
            inlineCssSummary.setText(
                    getString(R.string.summary_inline_css_fail,
                            pageAnalysisData.getInlineCssCount()));
            setResultIcon(inlineCssResultIcon, false);
        }

        // set has favicon summary
        setResultIcon(favIconResultIcon, pageAnalysisData.hasFavicon());
        // The favicon check chooses between two resource strings, and the result is inserted into
        // the outer summary format.
        favIconSummary.setText(getString(R.string.summary_favicon,
                pageAnalysisData.hasFavicon() ?
                        getString(R.string.summary_favicon_success) : getString(R.string.summary_favicon_fail)));

        //robots.txt
        setResultIcon(robotsTxtResultIcon, pageAnalysisData.hasRobotsTxt());
        // Unlike the favicon row, the inserted words "does" / "does not" are literals, not
        // resources, so they are not localised.
        robotsTxtSummary.setText(getString(R.string.summary_robotstxt,
                pageAnalysisData.hasRobotsTxt() ? "does" : "does not"));

        //sitemap
        setResultIcon(sitemapResultIcon, pageAnalysisData.hasSitemap());
        sitemapSummary.setText(getString(R.string.summary_sitemap,
                pageAnalysisData.hasSitemap() ? "does" : "does not"));


        //language
        if (!pageAnalysisData.getLanguage(getActivity()).equalsIgnoreCase(getString(R.string.msg_no_data))) {
            setResultIcon(languageResultIcon, true);
            languageSummary.setText(getString(
                    R.string.summary_language_pass, pageAnalysisData.getLanguage(getActivity())));
        } else {
            setResultIcon(languageResultIcon, false);
            languageSummary.setText(getString(R.string.summary_language_fail));
        }

        //deprecated tags
        if (pageAnalysisData.getDeprecatedTagCount() == 0) {
            setResultIcon(deprecatedTagResultIcon, true);
            deprecatedTagSummary.setText(getString(R.string.summary_deprecated_tags_pass));
        } else {
            setResultIcon(deprecatedTagResultIcon, false);
            deprecatedTagSummary.setText(
                    getString(R.string.summary_deprecated_tags_fail,
                            pageAnalysisData.getDeprecatedTagCount()));
        }

        // server ip address
        serverIpSummary.setText(pageAnalysisData.getServerIp(getActivity()));

        //validation
        setResultIcon(validationResultIcon, pageAnalysisData.getValidationErrorCount() == 0);
        // Only the error count decides the icon; warnings appear in the text but never fail the
        // row. Both counts are turned into strings before formatting, and the validator URL is
        // appended as the third argument.
        validationSummary.setText(getString(R.string.summary_validation,
                String.valueOf(pageAnalysisData.getValidationErrorCount()),
                String.valueOf(pageAnalysisData.getValidationWarningCount()),
                pageAnalysisData.getValidatorUrl()));

        //doctype
        if (pageAnalysisData.hasDoctype()) {
            setResultIcon(doctypeResultIcon, true);
            doctypeSummary.setText(
                    pageAnalysisData.getDoctype(getActivity()));
        } else {
            setResultIcon(doctypeResultIcon, false);
            doctypeSummary.setText(getString(R.string.summary_doctype_fail));
        }

        //nofollow & noindex
        if (pageAnalysisData.getMetaTags().containsKey("robots")) {
            String robots = pageAnalysisData.getMetaTags().get("robots");
            // "none" is tested first and fails both rows together with their own messages. The
            // separate noindex and nofollow checks run only when "none" is absent.
            if (robots.contains("none")) {
                setResultIcon(noIndexResultIcon, false);
                noIndexSummary.setText(getString(R.string.summary_none_noindex_fail));
                setResultIcon(noFollowResultIcon, false);
                noFollowSummary.setText(getString(R.string.summary_none_nofollow_fail));
            } else {
                // Each directive is tested on its own: for example "noindex, follow" fails the
                // index row and passes the follow row.
                if (robots.contains("noindex")) {
                    setResultIcon(noIndexResultIcon, false);
                    noIndexSummary.setText(getString(R.string.summary_noindex_fail));
                } else {
                    setResultIcon(noIndexResultIcon, true);
                    noIndexSummary.setText(getString(R.string.summary_noindex_pass));
                }

                if (robots.contains("nofollow")) {
                    setResultIcon(noFollowResultIcon, false);
                    noFollowSummary.setText(getString(R.string.summary_nofollow_fail));
                } else {
                    setResultIcon(noFollowResultIcon, true);
                    noFollowSummary.setText(getString(R.string.summary_nofollow_pass));
                }
            }
        } else {
            //nofollow and noindex not found so pass by default
            setResultIcon(noIndexResultIcon, true);
            setResultIcon(noFollowResultIcon, true);
            noFollowSummary.setText(getString(R.string.summary_nofollow_pass));
            noIndexSummary.setText(getString(R.string.summary_noindex_pass));
        }

        //viewport
        if (pageAnalysisData.getMetaTags().containsKey("viewport")) {
            setResultIcon(viewportResultIcon, true);
            viewportSummary.setText(
                    getString(R.string.summary_viewport, getString(R.string.summary_viewport_success)));
        } else {
            setResultIcon(viewportResultIcon, false);
            viewportSummary.setText(
                    getString(R.string.summary_viewport, getString(R.string.summary_viewport_fail)));
        }


        //keywords
        if (pageAnalysisData.getMetaTags().containsKey("keywords")) {
            metaKeywordsValue.setText(pageAnalysisData.getMetaTags().get("keywords"));
        } else {
            metaKeywordsValue.setText(getString(R.string.summary_no_keywords));
        }

        //character encoding
        if (!TextUtils.isEmpty(pageAnalysisData.getMetaTags().get("charset"))) {
            setResultIcon(encodingResultIcon, true);
            encodingSummary.setText(getString(R.string.summary_charset_pass,
                    pageAnalysisData.getMetaTags().get("charset")));
        } else {
            setResultIcon(encodingResultIcon, false);
            encodingSummary.setText(getString(R.string.summary_charset_fail));
        }
    }

    /**
     * Maps a boolean to the passed or failed circle drawable; populateFrames and createHeadingsRow
     * set the same two drawables directly.
     */
    private void setResultIcon(ImageView icon, boolean pass) {
        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                pass ? R.drawable.ic_circle_passed : R.drawable.ic_circle_failed));
    }

    /**
     * The title row is never animated; only the value row uses the animate flag.
     */
    private void populateHeadings(boolean animate) {
        headingsTable.addView(createHeadingsRow(true, false));
        headingsTable.addView(createHeadingsRow(false, animate));
    }

    private void populateFrames(boolean animate) {
        // Reads seoHelper without a null check, unlike updateSummary.
        PageAnalysisData pageAnalysisData = seoHelper.getPageAnalysisData();
        // Frames, framesets and noframes are summed into one total: for example 1 frame, 1
        // frameset and 0 noframes gives 2, which fails the row and is shown in the summary.
        int totalFrames = pageAnalysisData.getFrameCount()
                + pageAnalysisData.getFramesetCount() + pageAnalysisData.getNoframesCount();
        if (totalFrames != 0) {
            framesResultIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_circle_failed));
            framesSummary.setText(getString(R.string.frames_found, totalFrames));

            // Rows are added only when something was found, title row first so it sits above the
            // counts.
            framesTable.addView(createFramesRow(pageAnalysisData, true, false));
            framesTable.addView(createFramesRow(pageAnalysisData, false, animate));
        } else {
            framesResultIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_circle_passed));
            framesSummary.setText(getString(R.string.no_frames));
            // With no frames the whole table is hidden and only the passing summary remains.
            framesTable.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one row of the headings table: the bold H1–H6 labels when title is true, otherwise
     * the six counts. The value row also sets the headings result icon and summary, so
     * populateHeadings must build it exactly once per view.
     */
    private View createHeadingsRow(boolean title, boolean animate) {
        //dynamic row for headings tags
        View headingRow = getLayoutInflater(null).inflate(R.layout.table_row_headings, null, false);
        AppCompatTextView h1Text = headingRow.findViewById(R.id.h1Text);
        AppCompatTextView h2Text = headingRow.findViewById(R.id.h2Text);
        AppCompatTextView h3Text = headingRow.findViewById(R.id.h3Text);
        AppCompatTextView h4Text = headingRow.findViewById(R.id.h4Text);
        AppCompatTextView h5Text = headingRow.findViewById(R.id.h5Text);
        AppCompatTextView h6Text = headingRow.findViewById(R.id.h6Text);
        if (title) {
            // titles
            h1Text.setText(getString(R.string.title_h1));
            h2Text.setText(getString(R.string.title_h2));
            h3Text.setText(getString(R.string.title_h3));
            h4Text.setText(getString(R.string.title_h4));
            h5Text.setText(getString(R.string.title_h5));
            h6Text.setText(getString(R.string.title_h6));
            h1Text.setTypeface(null, Typeface.BOLD);
            h2Text.setTypeface(null, Typeface.BOLD);
            h3Text.setTypeface(null, Typeface.BOLD);
            h4Text.setTypeface(null, Typeface.BOLD);
            h5Text.setTypeface(null, Typeface.BOLD);
            h6Text.setTypeface(null, Typeface.BOLD);
        } else {
            // values
            PageAnalysisData pageAnalysisData = seoHelper.getPageAnalysisData();
            // When animate is true the counts go through animateCount; otherwise the final numbers
            // are written directly.
            if (animate) {
                animateCount(pageAnalysisData.getH1Count(), h1Text);
                animateCount(pageAnalysisData.getH2Count(), h2Text);
                animateCount(pageAnalysisData.getH3Count(), h3Text);
                animateCount(pageAnalysisData.getH4Count(), h4Text);
                animateCount(pageAnalysisData.getH5Count(), h5Text);
                animateCount(pageAnalysisData.getH6Count(), h6Text);
            } else {
                h1Text.setText(String.valueOf(pageAnalysisData.getH1Count()));
                h2Text.setText(String.valueOf(pageAnalysisData.getH2Count()));
                h3Text.setText(String.valueOf(pageAnalysisData.getH3Count()));
                h4Text.setText(String.valueOf(pageAnalysisData.getH4Count()));
                h5Text.setText(String.valueOf(pageAnalysisData.getH5Count()));
                h6Text.setText(String.valueOf(pageAnalysisData.getH6Count()));
            }

            // Builds the failure text one message per line: with no H1 and no H2 it reads the H1
            // error, a newline, then the H2 error; with only H2 missing it is just the H2 message,
            // with no leading newline.
            StringBuilder headingSummary = new StringBuilder();
            if (pageAnalysisData.getH1Count() == 0) {
                headingSummary.append(getActivity().getString(R.string.error_no_h1));
            }
            if (pageAnalysisData.getH2Count() == 0) {
                if (pageAnalysisData.getH1Count() == 0) {
                    headingSummary.append("\n");
                }
                headingSummary.append(getActivity().getString(R.string.error_no_h2));
            }
            // The row fails when either H1 or H2 is missing; H3–H6 counts never affect the result.
            if (pageAnalysisData.getH1Count() == 0 || pageAnalysisData.getH2Count() == 0) {
                headingResultIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_circle_failed));
            } else {
                headingResultIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_circle_passed));
                // On a pass the summary is hidden, and the empty text set just after is not
                // visible.
                headingsSummary.setVisibility(View.GONE);
            }
            headingsSummary.setText(headingSummary.toString());
        }
        return headingRow;
    }

    /**
     * Frame counts are read from the PageAnalysisData passed in by populateFrames, not from
     * seoHelper, unlike the headings row.
     */
    private View createFramesRow(PageAnalysisData pageAnalysisData, boolean title, boolean animate) {
        // dynamic row for <frame> tags
        View framesRow = getLayoutInflater(null).inflate(R.layout.table_row_frames, null, false);
        AppCompatTextView framesText = framesRow.findViewById(R.id.framesText);
        AppCompatTextView framesetsText = framesRow.findViewById(R.id.framesetsText);
        AppCompatTextView noframesText = framesRow.findViewById(R.id.noframesText);
        if (title) {
            //titles
            framesText.setText(getString(R.string.title_frame));
            framesetsText.setText(getString(R.string.title_frameset));
            noframesText.setText(getString(R.string.title_noframe));
            framesText.setTypeface(null, Typeface.BOLD);
            framesetsText.setTypeface(null, Typeface.BOLD);
            noframesText.setTypeface(null, Typeface.BOLD);
        } else {
            // Mirrors the headings row: animated counts on first creation, plain text after
            // recreation.
            if (animate) {
                animateCount(pageAnalysisData.getFrameCount(), framesText);
                animateCount(pageAnalysisData.getFramesetCount(), framesetsText);
                animateCount(pageAnalysisData.getNoframesCount(), noframesText);
            } else {
                framesText.setText(String.valueOf(pageAnalysisData.getFrameCount()));
                framesetsText.setText(String.valueOf(pageAnalysisData.getFramesetCount()));
                noframesText.setText(String.valueOf(pageAnalysisData.getNoframesCount()));
            }
        }
        return framesRow;
    }
}
