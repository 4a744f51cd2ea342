/*
 * Exercises the source viewer as a user would: loading pages from the local server, reading line
 * numbers and syntax colours from the rendered rows, and checking search, fast scrolling, header
 * info, copy and share, outside links, lifecycle changes and preferences. The highlighter and the
 * parcelable source holder are also called directly. Rows are read as children of the list after a
 * layout pass, so child index i is the i-th visible row, counted from the top. Colours are checked
 * through coloured(), which gathers the text under spans of one colour. hits lets a test prove
 * whether a page.html request reached the server.
 */
package eu.selvoza.webtools.source;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Editable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.SourceLinesAdapter;
import eu.selvoza.webtools.model.ParcelableSourceCode;
import eu.selvoza.webtools.tasks.SyntaxHighlightTask;
import eu.selvoza.webtools.utils.AppUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static eu.selvoza.webtools.TestSupport.idle;
import static eu.selvoza.webtools.TestSupport.idleFor;
import static eu.selvoza.webtools.TestSupport.setOnline;
import static eu.selvoza.webtools.TestSupport.title;
import static eu.selvoza.webtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loading, searching, scrolling and reading a page's source, as a user does from the drawer.
 */
public class SourceViewerTest extends SourceTestBase {

    /**
     * The index is a child position, not a line number; the two match only while the list is
     * scrolled to the top.
     */
    private TextView row(int index, int id) {
        return (TextView) list().getChildAt(index).findViewById(id);
    }

    /**
     * Resolves the colour resource to an int, appends the text under each ForegroundColorSpan of
     * that colour in getSpans order with a space after each, and trims the result. For "<title>My
     * Test Page</title>" the keyword spans cover "<title", ">", "</title" and ">", which gives
     * "<title > </title >".
     */
    private String coloured(Spanned text, int colourRes) {
        int colour = ContextCompat.getColor(activity, colourRes);
        StringBuilder sb = new StringBuilder();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == colour) {
                sb.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void loadsSourceWithLineNumbersAndColours() throws Exception {
        openViewer();
        assertEquals("Source viewer", title(activity));
        // no scheme: it is completed, and the field shows the URL that was loaded
        load(base + "/page.html");
        assertEquals("http://" + base + "/page.html", urlText());
        assertEquals(10, list().getAdapter().getItemCount());
        // Row 3 is the fourth line, and for this ten-line page its number is padded to two digits,
        // "04".
        assertEquals("04", row(3, R.id.lineNumberTV).getText().toString());
        Spanned title = (Spanned) row(3, R.id.sourceCodeTV).getText();
        assertEquals("<title>My Test Page</title>", title.toString());
        assertEquals("<title > </title >", coloured(title, R.color.syntax_keyword));
        Spanned body = (Spanned) row(6, R.id.sourceCodeTV).getText();
        // Row 6 is <body class="main">: the attribute name and its quoted value each carry their
        // own colour.
        assertEquals("class", coloured(body, R.color.syntax_attr));
        assertEquals("\"main\"", coloured(body, R.color.syntax_string));
        assertEquals("<!-- a comment -->", coloured((Spanned) row(4, R.id.sourceCodeTV).getText(), R.color.syntax_comment));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_copy).isEnabled());
        // Once the source shows, the loading layout is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.llLoadingLayoutHolder).getVisibility());
        // "http" inside a URL without a scheme: it is completed the same way
        load(base + "/httppage.html");
        assertEquals("http://" + base + "/httppage.html", urlText());
        assertEquals(10, list().getAdapter().getItemCount());
    }

    @Test
    public void emptyFieldAndFailedLoad() throws Exception {
        openViewer();
        activity.findViewById(R.id.getSourceIb).performClick();
        idle();
        // An empty field sets an error on the field and sends no request, so hits stays 0.
        assertEquals("A URL is required", String.valueOf(((TextView) activity.findViewById(R.id.sourceUrlEt)).getError()));
        assertEquals(0, hits.get());
        // a missing page: its error shows and the screen is usable again
        ((TextView) activity.findViewById(R.id.sourceUrlEt)).setText("http://" + base + "/missing.html");
        activity.findViewById(R.id.getSourceIb).performClick();
        // The status line names the failed URL, so the test waits until it does.
        waitFor(() -> status().contains("missing.html"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarSource).getVisibility());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Copy stays enabled after a failed load, as it does after a successful one.
        assertTrue(toolbar.getMenu().findItem(R.id.action_copy).isEnabled());
    }

    @Test
    public void offlineShowsNoInternet() throws Exception {
        openViewer();
        setOnline(activity, false);
        idle();
        ImageView empty = (ImageView) activity.findViewById(R.id.emptyIV);
        // Going offline swaps the empty-state image and the status text before any load is tried.
        assertEquals(R.drawable.ic_empty_no_internet, shadowOf(empty.getDrawable()).getCreatedFromResId());
        assertEquals("No internet connection", status());
        ((TextView) activity.findViewById(R.id.sourceUrlEt)).setText(base + "/page.html");
        activity.findViewById(R.id.getSourceIb).performClick();
        idleFor(500);
        // The load is refused while offline, so no request reaches the server.
        assertEquals(0, hits.get());
        assertEquals("No internet connection", status());
    }

    @Test
    public void searchShowsMatchingLinesWithTheirNumbers() throws Exception {
        openViewer();
        load(base + "/page.html");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_view).getActionView();
        // The upper-case query still matches "Hello", so the search ignores case.
        search.setQuery("HELLO", false);
        layout();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("08", row(0, R.id.lineNumberTV).getText().toString());
        Spanned line = (Spanned) row(0, R.id.sourceCodeTV).getText();
        BackgroundColorSpan[] marks = line.getSpans(0, line.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        // Exactly one background span marks the matched text, in the page's own case.
        assertEquals("Hello", line.subSequence(line.getSpanStart(marks[0]), line.getSpanEnd(marks[0])).toString());
        search.setQuery("", false);
        layout();
        // An empty query brings back all ten lines.
        assertEquals(10, list().getAdapter().getItemCount());
    }

    @Test
    public void searchNumbersRepeatedLinesEachByItsOwnPlace() throws Exception {
        server.createContext("/twice.html", exchange -> {
            byte[] bytes = "<div>\n<p>a</p>\n</div>\n<div>\n<p>b</p>\n</div>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        openViewer();
        load(base + "/twice.html");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search_view).getActionView()).setQuery("</div>", false);
        layout();
        // Both matching lines have the same text, yet each keeps the number of its own position in
        // the page.
        assertEquals("03 06", row(0, R.id.lineNumberTV).getText() + " " + row(1, R.id.lineNumberTV).getText());
        // The bubble text for position 1 is the unpadded line number "6".
        assertEquals("6", ((SourceLinesAdapter) list().getAdapter()).getBubbleText(1));
    }

    @Test
    public void fastScrollerJumpsAndShowsTheLineNumber() throws Exception {
        openViewer();
        load(base + "/long.html");
        View scroller = activity.findViewById(R.id.fast_scroller);
        View handle = activity.findViewById(R.id.fast_scroller_handle);
        TextView bubble = (TextView) activity.findViewById(R.id.fast_scroller_bubble);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // x falls just inside the handle and y at half the scroller's height.
        float x = handle.getX() + 2;
        float y = scroller.getHeight() / 2f;
        scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        layout();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("101", bubble.getText().toString());
        assertEquals("101", row(0, R.id.lineNumberTV).getText().toString());
        scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Lifting the finger hides the bubble as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    @Test
    public void headerInfoListsRequestThenResponseHeaders() throws Exception {
        openViewer();
        menu(R.id.action_header_info);
        // Before any load there are no headers to show, so only a toast appears.
        assertEquals("Load a page first to read its headers", ShadowToast.getTextOfLatestToast());
        load(base + "/page.html");
        menu(R.id.action_header_info);
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("headerDataDialog");
        View content = dialog.getDialog().findViewById(R.id.recyclerHeaderInfo);
        View decor = dialog.getDialog().getWindow().getDecorView();
        // The dialog is measured with AT_MOST 4000 in height, so every header row is laid out as a
        // child and the loop below can read them all.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 480, decor.getMeasuredHeight());
        StringBuilder rows = new StringBuilder();
        android.view.ViewGroup recycler = (android.view.ViewGroup) content;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.append(((TextView) recycler.getChildAt(i).findViewById(R.id.headerKeyTV)).getText()).append('=')
                    .append(((TextView) recycler.getChildAt(i).findViewById(R.id.headerValueTV)).getText()).append('\n');
        }
        String text = rows.toString();
        // The request section, led by the viewer's User-Agent, comes before the response section,
        // which holds the status line and the server's X-Test header.
        assertTrue(text, text.startsWith("Request headers=\nUser-Agent:=Mozilla/5.0 (Windows NT 10.0; WOW64)"));
        assertTrue(text, text.indexOf("Response headers=") > text.indexOf("User-Agent"));
        assertTrue(text, text.contains("Status:=HTTP/1.1 200 OK\n"));
        // The server's Headers class may store the name as "X-test", so either spelling is
        // accepted.
        assertTrue(text, text.contains("X-test:=local\n") || text.contains("X-Test:=local\n"));
    }

    @Test
    public void copyAndShareTheSource() throws Exception {
        openViewer();
        menu(R.id.action_copy);
        // Without a URL there is nothing to copy, so only a toast appears.
        assertEquals("There is no URL yet", ShadowToast.getTextOfLatestToast());
        load(base + "/page.html");
        menu(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is each line followed by "\n", so it is PAGE plus one trailing newline.
        assertEquals(PAGE + "\n", clipboard.getText().toString());
        menu(R.id.action_share);
        // Share starts a chooser that wraps a plain-text send intent holding the same text as the
        // copy.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share source with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(PAGE + "\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensBrowserValidatorAndLinkChecker() throws Exception {
        openViewer();
        load(base + "/page.html");
        menu(R.id.action_open_url);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://" + base + "/page.html", view.getDataString());
        menu(R.id.action_validate);
        // The validator link carries the host and path without a scheme, while the link checker
        // link below gets the full URL.
        assertEquals("https://validator.w3.org/check?uri=" + base + "/page.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
        menu(R.id.action_check_links);
        assertEquals("https://validator.w3.org/checklink?uri=http://" + base + "/page.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rotationKeepsTheSourceWithoutRefetching() throws Exception {
        openViewer();
        load(base + "/page.html");
        int fetched = hits.get();
        // recreate() stands in for a rotation; hits staying the same proves that the rows after it
        // come back without a new fetch.
        controller.recreate();
        activity = controller.get();
        idleFor(500);
        layout();
        assertEquals(fetched, hits.get());
        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llLoadingLayoutHolder).getVisibility());
        assertEquals("http://" + base + "/page.html", urlText());
        assertEquals("<title>My Test Page</title>", row(3, R.id.sourceCodeTV).getText().toString());
    }

    @Test
    public void savedStateHoldsTheUrlButNotThePage() throws Exception {
        openViewer();
        load(base + "/long.html");
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // The bundle is written to a parcel so that its real size can be measured.
        state.writeToParcel(parcel, 0);
        // a large page in the saved state would pass the binder's transaction limit
        assertTrue(parcel.dataSize() < LONG.length());
        // The URL is kept, so the page can be fetched again after a restore.
        assertEquals("http://" + base + "/long.html", state.getString("url"));
    }

    @Test
    public void leavingDuringALoadFreesTheScreenAndReturningLoadsAgain() throws Exception {
        openViewer();
        EditText field = (EditText) activity.findViewById(R.id.sourceUrlEt);
        field.setText(base + "/page.html");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Pausing while the load is running unlocks the orientation back to the sensor and hides
        // the progress bar.
        controller.pause();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarSource).getVisibility());
        controller.resume();
        // On resume the page is fetched again and the rows show.
        waitFor(() -> list().getVisibility() == View.VISIBLE && list().getAdapter() != null);
        assertEquals(10, list().getAdapter().getItemCount());
    }

    @Test
    public void settingsHideLineNumbersAndAskForTheMobilePage() throws Exception {
        openViewer();
        load(base + "/ua.txt");
        // ua.txt echoes the User-Agent the viewer sent, and the default agent contains
        // "Chrome/50".
        assertTrue(row(0, R.id.sourceCodeTV).getText().toString().contains("Chrome/50"));
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("pref_key_show_line_numbers", false).putBoolean("pref_key_mobile_source", true).commit();
        load("http://" + base + "/ua.txt");
        // With the mobile-page setting on, the echoed agent no longer contains "Chrome", and the
        // line-number column is hidden.
        assertFalse(row(0, R.id.sourceCodeTV).getText().toString().contains("Chrome"));
        assertEquals(View.GONE, row(0, R.id.lineNumberTV).getVisibility());
    }

    @Test
    public void highlightingColoursEachTokenKindByFileType() throws Exception {
        startApp();
        // highlight() is called directly, so no task is run, and the URL's extension picks the
        // language rules.
        SyntaxHighlightTask task = new SyntaxHighlightTask(null, activity);
        Editable css = task.highlight("http://h/site.css", "@media a:hover { color: red !important; background: url(x.png); } /* note */");
        assertEquals("@media !important", coloured(css, R.color.syntax_keyword));
        assertEquals("color background", coloured(css, R.color.syntax_attr));
        assertEquals("url(x.png)", coloured(css, R.color.syntax_string));
        assertEquals("/* note */", coloured(css, R.color.syntax_comment));
        // In JavaScript, var, if, return and null are keywords, and the single-quoted text is a
        // string.
        Editable js = task.highlight("http://h/app.js", "var s = 'text'; if (s) return null;");
        assertEquals("var if return null", coloured(js, R.color.syntax_keyword));
        assertEquals("'text'", coloured(js, R.color.syntax_string));
        assertEquals("def import", coloured(task.highlight("http://h/a.py", "def f(): import os"), R.color.syntax_keyword));
        assertEquals("$name", coloured(task.highlight("http://h/i.php", "echo $name;"), R.color.syntax_variable));
        // an unlisted extension is read as HTML
        assertEquals("<a >", coloured(task.highlight("http://h/page.htm", "<a href=\"x\">"), R.color.syntax_keyword));

        // a saved source read back from a parcel still holds Editable lines
        Parcel parcel = Parcel.obtain();
        // The two highlighted results go in as two lines of source.
        new ParcelableSourceCode(new ArrayList<Editable>(Arrays.asList(css, js))).writeToParcel(parcel, 0);
        // The parcel is rewound to its start; without this, reading would begin at the end of the
        // written data.
        parcel.setDataPosition(0);
        List<Editable> lines = ParcelableSourceCode.CREATOR.createFromParcel(parcel).getSourceCodeParts();
        // joinText puts "\n" after each line, so the two parts come back as css, a newline, js and
        // a newline.
        assertEquals(css.toString() + "\n" + js + "\n", AppUtils.joinText(lines));
    }
}
