package eu.selvoza.webtools.seo;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.TestSupport;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.fragments.BaseAnimatedFragment;
import eu.selvoza.webtools.fragments.SavedDataFragment;
import eu.selvoza.webtools.fragments.SeoFragment;
import eu.selvoza.webtools.fragments.SeoViewPagerFragment;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DataRepository;
import standin.SeoServices;

import static eu.selvoza.webtools.TestSupport.idle;
import static eu.selvoza.webtools.TestSupport.idleFor;
import static eu.selvoza.webtools.TestSupport.openFromDrawer;
import static eu.selvoza.webtools.TestSupport.setNetwork;
import static eu.selvoza.webtools.TestSupport.setOnline;
import static eu.selvoza.webtools.TestSupport.start;
import static eu.selvoza.webtools.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SEO tools driven from MainActivity's drawer. The analysed pages come from a local server;
 * the rank, social and validator services from the stand-in (stubs/standin), which answers from
 * src/test/resources/seo/sites.txt (host 127.0.0.1 has data there, localhost has none). Conscrypt
 * is off: the JDK's TLS, which both the app's client and the stand-in use, fails with it installed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@LooperMode(LooperMode.Mode.PAUSED)
public class SeoToolsTest {
    /**
     * Built so that each check has a known result: two img tags, one without alt; two anchors; one
     * inline style attribute; one center tag; one h1 and two h2; a description of 24 characters
     * ("Tools for web developers"); lang "en"; charset utf-8; and an icon link.
     */
    private static final String PAGE = "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\">"
            + "<title>Web tools home</title><meta name=\"description\" content=\"Tools for web developers\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><link rel=\"icon\" href=\"/f.ico\">"
            + "<script type=\"text/javascript\"></script></head><body><h1>Tools</h1><h2>Regex</h2><h2>Colors</h2>"
            + "<img src=\"a.png\" alt=\"a\"><img src=\"b.png\"><p style=\"color:red\">Some text for the reader "
            + "<a href=\"/a\">a</a> <a href=\"/b\">b</a></p></div><center>old</center></body></html>";
    /**
     * Shared by every test of the class; site holds host and port of the page server, without a
     * scheme.
     */
    private static SeoServices services;
    private static HttpServer pages;
    private static String site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        // SeoServices answers from the sites file and uses the trust store named by the
        // javax.net.ssl system properties; if either property is unset, getProperty returns null
        // and this setup throws before any test runs.
        services = SeoServices.start(new File(SeoToolsTest.class.getResource("/seo/sites.txt").toURI()),
                new File(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        final Map<String, String> files = new HashMap<>();
        files.put("/docs/page.html", PAGE);
        files.put("/bare.html", "<html><body><p>plain</p></body></html>");
        files.put("/robots.txt", "User-agent: *");
        // Port 0 lets the system pick a free port, which is read back into site once the server is
        // bound.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths missing from the map, such as /sitemap.xml or /gone.html, get a 404 with the body
        // "not found"; every response is labelled text/html, robots.txt included.
        pages.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body != null ? body : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The headers must be sent with the exact body length before the body is written.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        pages.start();
        site = "127.0.0.1:" + pages.getAddress().getPort();
    }

    @AfterClass
    public static void stopServers() {
        // stop(0) closes the page server at once, without waiting for open exchanges.
        pages.stop(0);
        services.stop();
    }

    @Before
    public void openSeoTools() throws Exception {
        // Every test begins on the SEO screen of a newly started activity.
        controller = start();
        activity = controller.get();
        openFromDrawer(activity, R.id.nav_seo_tools);
    }

    @Test
    public void opensIdleFromTheDrawer() {
        assertTrue(container() instanceof SeoFragment);
        assertEquals("SEO tools", title(activity));
        assertEquals("Enter a URL to start an SEO analysis", text(R.id.tvSeoLoadingStats));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptySEOIV).getVisibility());
    }

    @Test
    public void emptyFieldDoesNothingAndOfflineShowsNoInternet() {
        // With the URL field empty the start button starts nothing: the progress bar stays hidden
        // and the prompt is unchanged.
        activity.findViewById(R.id.startSEOIb).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarSeo).getVisibility());
        assertEquals("Enter a URL to start an SEO analysis", text(R.id.tvSeoLoadingStats));

        setNetwork(activity, false);
        ((EditText) activity.findViewById(R.id.seoURLET)).setText("http://" + site + "/docs/page.html");
        activity.findViewById(R.id.startSEOIb).performClick();
        idle();
        // Without a network the status label shows the offline message instead of starting the
        // analysis.
        assertEquals("No internet connection", text(R.id.tvSeoLoadingStats));
        // coming back online, the connectivity broadcast restores the idle state
        setOnline(activity, true);
        idle();
        assertEquals("Enter a URL to start an SEO analysis", text(R.id.tvSeoLoadingStats));
    }

    @Test
    public void analysisShowsItsResultsInThreeTabs() throws Exception {
        String url = "http://" + site + "/docs/page.html";
        analyse(url, false);
        // While results are shown, the toolbar title is the analysed URL.
        assertEquals(url, title(activity));
        idleFor(3000); // count animations

        // From PAGE: a.png has an alt and b.png has none, so two images are counted, one without
        // alt, and the icon shows a failure.
        assertEquals("2 images found, 1 without an alt attribute", text(R.id.imgSummaryTV));
        assertIcon(R.id.imgResultIV, false);
        assertEquals("Web tools home", text(R.id.titleValueTV));
        assertEquals("The meta description is 24 characters long", text(R.id.metaDescSummaryTV));
        // The link-checker address appends host, port and path without the scheme.
        assertEquals("2 links found. Check them at https://validator.w3.org/checklink?uri=" + site
                + "/docs/page.html", text(R.id.linksSummaryTV));
        assertEquals("1 elements with inline CSS styles found", text(R.id.inlineCssSummaryTV));
        assertEquals("The site has a favicon", text(R.id.favIconSummaryTV));
        // robots.txt is served with 200, while sitemap.xml falls through to the 404 handler.
        assertEquals("The site does have a robots.txt file", text(R.id.robotsTxtSummaryTV));
        assertEquals("The site does not have a sitemap.xml file", text(R.id.sitemapSummaryTV));
        assertEquals("The page language is declared: en", text(R.id.languageSummaryTV));
        assertEquals("1 deprecated HTML tags found", text(R.id.deprecatedTagSummaryTV));
        assertEquals("127.0.0.1", text(R.id.serverIpSummaryTV));
        // The report URL carries the page URL percent-encoded, with ":" as %3A and "/" as %2F;
        // only the prefix is fixed because the port changes from run to run.
        assertTrue(text(R.id.validationSummaryTV).startsWith("1 errors and 1 warnings. Report: "
                + "https://validator.w3.org/check?url=http%3A%2F%2F127.0.0.1%3A"));
        assertIcon(R.id.validationResultIV, false);
        assertEquals("HTML5", text(R.id.doctypeSummaryTV));
        assertEquals("Character encoding: utf-8", text(R.id.encodingSummaryTV));
        assertIcon(R.id.encodingResultIV, true);
        // A header row, then the counts from PAGE: one H1, two H2 and none of the other levels.
        assertEquals("[H1, H2, H3, H4, H5, H6][1, 2, 0, 0, 0, 0]", rows(R.id.headingsTL));
        assertIcon(R.id.headingResultIV, true);

        // Tab 1 holds the ranking data that SeoServices returns for 127.0.0.1.
        showTab(1);
        assertEquals("1,234", text(R.id.globalRankValueTV));
        assertEquals("120", text(R.id.rankUpOrDownValueTV));
        assertBadge(R.id.rankUpOrDownValueTV, R.drawable.alexa_value_up_badge);
        assertEquals("45.20%", text(R.id.bounceValueTV));
        assertBadge(R.id.bounceUpOrDownValueTV, R.drawable.alexa_value_up_badge);
        assertBadge(R.id.pageViewsUpOrDownValueTV, R.drawable.alexa_value_down_badge);
        assertEquals("3:45", text(R.id.timeOnSiteValueTV));
        assertEquals("4.00%", text(R.id.timeOnSiteUpOrDownValueTV));
        assertBadge(R.id.timeOnSiteUpOrDownValueTV, R.drawable.alexa_value_up_badge);
        assertEquals("22.50%", text(R.id.trafficFromSEValueTV));
        assertEquals("1,523", text(R.id.totalSitesLinkingInValueTV));
        assertEquals("Fast (0.8 Seconds), 90% of sites are slower.", text(R.id.loadTimeValueTV));
        assertEquals("[Country, Visitors, Rank][United States, 25.3%, 1,100][Germany, 10.1%, 3,400]",
                rows(R.id.countryTableTL));
        assertEquals("[Keyword, Traffic][web tools, 11.2%][regex tester, 4.5%]", rows(R.id.keywordsTableTL));
        assertEquals("[Site, Page][news.example, news.example/tools]", rows(R.id.linksInTableTL));
        assertEquals("[Related site][tools.example]", rows(R.id.relatedSitesTableTL));
        assertEquals("[Site, Visitors][google.com, 12.5%]", rows(R.id.upstreamSitesTableTL));
        assertEquals("[Subdomain, Visitors][docs.tools.example, 95.1%]", rows(R.id.subdomainTableTL));

        showTab(2);
        // The seven social counts are joined into one string so that a single assertion covers
        // them all.
        assertEquals("15 7 3 5 123 12 34", text(R.id.facebookSharesTV) + " " + text(R.id.facebookLikesTV) + " "
                + text(R.id.facebookCommentsTV) + " " + text(R.id.googlePlusSharesTV) + " "
                + text(R.id.pintrestPinsTV) + " " + text(R.id.linkedInSharesTV) + " " + text(R.id.stumbleuponViewsTV));
    }

    @Test
    public void siteWithoutDataShowsNoDataAndFailedChecks() throws Exception {
        // localhost on the same port reaches the same page server, but SeoServices has no data for
        // that host; this run starts through the keyboard action.
        analyse("http://localhost:" + pages.getAddress().getPort() + "/bare.html", true);
        idleFor(3000);
        assertEquals("No page title found", text(R.id.titleValueTV));
        assertEquals("No character encoding declared", text(R.id.encodingSummaryTV));
        assertIcon(R.id.encodingResultIV, false);
        assertEquals("No doctype declared", text(R.id.doctypeSummaryTV));
        assertEquals("The page declares no language", text(R.id.languageSummaryTV));
        // The bare page has neither an H1 nor an H2, so both messages appear on separate lines and
        // the icon shows a failure.
        assertEquals("No H1 heading found\nNo H2 heading found", text(R.id.headingsSummaryTV));
        assertIcon(R.id.headingResultIV, false);

        showTab(1);
        assertEquals("No data", text(R.id.globalRankValueTV));
        // Without a change value no badge background is set on the view.
        assertEquals(null, activity.findViewById(R.id.rankUpOrDownValueTV).getBackground());
        assertEquals("No data", text(R.id.bounceValueTV));
        assertEquals("No data", text(R.id.timeOnSiteValueTV));
        // The linking-in table shows a single "No data" row, while the country table has no rows
        // at all, which rows renders as an empty string.
        assertEquals("[No data]", rows(R.id.linksInTableTL));
        assertEquals("", rows(R.id.countryTableTL));
        showTab(2);
        // Facebook shares and Pinterest pins show "No data", while LinkedIn and StumbleUpon show
        // 0.
        assertEquals("No data No data 0 0", text(R.id.facebookSharesTV) + " " + text(R.id.pintrestPinsTV)
                + " " + text(R.id.linkedInSharesTV) + " " + text(R.id.stumbleuponViewsTV));
    }

    @Test
    public void failedAnalysisShowsItsError() throws Exception {
        ((EditText) activity.findViewById(R.id.seoURLET)).setText("http://" + site + "/gone.html");
        activity.findViewById(R.id.startSEOIb).performClick();
        idle();
        // Right after the click, before the fetch ends, the label shows the running message.
        assertEquals("Running the SEO analysis…", text(R.id.tvSeoLoadingStats));
        // /gone.html is not in the page map, so the server's 404 surfaces as an HTTP error.
        waitFor(() -> text(R.id.tvSeoLoadingStats).startsWith("Could not fetch the data: HTTP error"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarSeo).getVisibility());
        // After the failure the requested orientation is back to sensor and the URL screen stays
        // in the container.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertTrue(container() instanceof SeoFragment);
    }

    @Test
    public void leavingDuringAnAnalysisFreesTheScreenAndReturningRunsItAgain() throws Exception {
        ((EditText) activity.findViewById(R.id.seoURLET)).setText("http://" + site + "/docs/page.html");
        activity.findViewById(R.id.startSEOIb).performClick();
        // Pausing while the analysis runs; the requested orientation is already sensor while
        // paused.
        controller.pause();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        controller.resume();
        // After resuming, the analysis still ends on the results screen and the orientation is
        // again sensor.
        waitFor(() -> container() instanceof SeoViewPagerFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    /** Shows a count the way the result tabs do. */
    public static class Counts extends BaseAnimatedFragment {
        /**
         * Forwards to animateCountFromString so the test can run it on a view of its own.
         */
        void show(String value, AppCompatTextView view) {
            animateCountFromString(value, view);
        }
    }

    @Test
    public void countsThatAreNotWholeNumbersShowAsGiven() {
        Counts counts = new Counts();
        // commitNow attaches the fragment to the activity synchronously, before show is called.
        activity.getSupportFragmentManager().beginTransaction().add(counts, "counts").commitNow();
        AppCompatTextView view = new AppCompatTextView(activity);
        counts.show("4.5", view);
        // "4.5" is not a whole number and "n/a" is not a number at all; both are shown unchanged.
        assertEquals("4.5", view.getText().toString());
        counts.show("n/a", view);
        assertEquals("n/a", view.getText().toString());
    }

    @Test
    public void helpButtonOpensItsDialog() throws Exception {
        analyse("http://" + site + "/docs/page.html", false);
        showTab(1);
        activity.findViewById(R.id.linkinginHelp).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog title names the analysed address without its scheme; the title view is found
        // through the appcompat alertTitle id.
        assertEquals("Sites linking in to " + site + "/docs/page.html",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void bookmarkSavesTheUrlAndWarnsOfADuplicateName() throws Exception {
        String url = "http://" + site + "/docs/page.html";
        analyse(url, false);
        SeoViewPagerFragment results = (SeoViewPagerFragment) container();
        assertTrue(results.hasOptionsMenu());
        // The bookmark action goes straight to the fragment's onOptionsItemSelected, with the item
        // taken from the activity's options menu through its shadow.
        results.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_bookmark_add));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is prefilled with the page title, not the URL.
        assertEquals("Web tools home", ((TextInputLayout) dialog.findViewById(R.id.tilBookmarkName))
                .getEditText().getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bookmark saved", ShadowToast.getTextOfLatestToast());
        assertTrue(DataRepository.getInstance().hasReportNamed("Web tools home"));
        // Once the bookmark is saved, the results no longer have an options menu.
        assertFalse(results.hasOptionsMenu());

        // A second analysis of the same URL offers the same default name, so confirming it shows
        // the alreadyExistDialog fragment instead of saving.
        analyse(url, false);
        ((SeoViewPagerFragment) container()).onOptionsItemSelected(
                shadowOf(activity).getOptionsMenu().findItem(R.id.action_bookmark_add));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("alreadyExistDialog") != null);
    }

    @Test
    public void savedBookmarkRunsItsAnalysis() throws Exception {
        AnnotatedRecord record = new AnnotatedRecord();
        record.setName("Tools page");
        record.setUrl("http://" + site + "/docs/page.html");
        // The record is added to the DataRepository instance before the saved list opens, so it is
        // shown there as item 0.
        DataRepository.getInstance().addReport(record, activity);
        openFromDrawer(activity, R.id.nav_saved_urls);
        ((SavedDataFragment) container()).onItemClick(null, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottomSheetRunSeoAnalysisLL).performClick();
        waitFor(() -> container() instanceof SeoViewPagerFragment);
        // Results opened from a saved entry have no options menu and show the page's own title,
        // "Web tools home", not the record name "Tools page".
        assertFalse(container().hasOptionsMenu());
        assertEquals("Web tools home", text(R.id.titleValueTV));
    }

    @Test
    public void backLeavesTheResultsForTheUrlScreen() throws Exception {
        String url = "http://" + site + "/docs/page.html";
        analyse(url, false);
        // Back from the results returns to the URL screen, which keeps the URL and restores the
        // SEO tools title.
        activity.onBackPressed();
        idle();
        assertTrue(container() instanceof SeoFragment);
        assertTrue(activity.getCurrentFragment() instanceof SeoFragment);
        assertEquals(url, text(R.id.seoURLET));
        assertEquals("SEO tools", title(activity));
    }

    /** Enters the URL and starts with the button, or with the keyboard's Go action. */
    private void analyse(String url, boolean imeAction) throws Exception {
        // A single back press leaves the results for the URL screen; the idle lets that change
        // take effect before the field is looked up.
        if (!(container() instanceof SeoFragment)) activity.onBackPressed();
        idle();
        EditText input = (EditText) activity.findViewById(R.id.seoURLET);
        input.setText(url);
        if (imeAction) {
            // IME_ACTION_GO starts the analysis as the keyboard's Go key would.
            input.onEditorAction(EditorInfo.IME_ACTION_GO);
        } else {
            activity.findViewById(R.id.startSEOIb).performClick();
        }
        // Returns once the results fragment is in the container, or fails after 20 s.
        waitFor(() -> container() instanceof SeoViewPagerFragment);
    }

    private void showTab(int index) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(index);
        // 3000 ms lets the page switch and the count animations on the new tab finish.
        idleFor(3000);
    }

    private Fragment container() {
        // The fragment currently in the container view, either SeoFragment or SeoViewPagerFragment
        // in these tests.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each table row's texts, e.g. "[a, b][c, d]". */
    private String rows(int id) {
        TableLayout table = (TableLayout) activity.findViewById(id);
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < table.getChildCount(); r++) {
            View row = table.getChildAt(r);
            StringBuilder cells = new StringBuilder();
            // A row that is not a ViewGroup, such as a single TextView, is read as one cell; each
            // cell's text is trimmed.
            int n = row instanceof android.view.ViewGroup ? ((android.view.ViewGroup) row).getChildCount() : 1;
            for (int c = 0; c < n; c++) {
                View cell = row instanceof android.view.ViewGroup ? ((android.view.ViewGroup) row).getChildAt(c) : row;
                cells.append(c > 0 ? ", " : "").append(((TextView) cell).getText().toString().trim());
            }
            // Each row becomes one bracketed group, so a table with no rows yields "".
            b.append('[').append(cells).append(']');
        }
        return b.toString();
    }

    private void assertIcon(int id, boolean passed) {
        // Checks the resource id the drawable was created from, read through its Robolectric
        // shadow, against the passed or failed circle.
        Drawable d = ((ImageView) activity.findViewById(id)).getDrawable();
        assertEquals(passed ? R.drawable.ic_circle_passed : R.drawable.ic_circle_failed,
                shadowOf(d).getCreatedFromResId());
    }

    private void assertBadge(int id, int badge) {
        // Same check on the view's background, for the up and down badges.
        assertEquals(badge, shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A limit of 20000 ms, since an analysis fetches over the local servers.
        TestSupport.waitFor(20000, condition);
    }
}
