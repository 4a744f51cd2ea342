package eu.selvoza.webtools.source;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.fragments.SourceViewerFragment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static eu.selvoza.webtools.TestSupport.idle;
import static eu.selvoza.webtools.TestSupport.openFromDrawer;
import static eu.selvoza.webtools.TestSupport.start;
import static eu.selvoza.webtools.TestSupport.waitFor;

/**
 * Serves pages on 127.0.0.1 and opens the source viewer from MainActivity's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SourceTestBase {

    /**
     * Ten lines with no trailing newline, which the viewer shows as ten rows.
     */
    static final String PAGE = "<!DOCTYPE html>\n<html>\n<head>\n<title>My Test Page</title>\n"
            + "<!-- a comment -->\n</head>\n<body class=\"main\">\n<p>Hello world</p>\n</body>\n</html>";

    static final String LONG;

    static {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 200; i++) sb.append("<p>line ").append(i).append("</p>\n");
        LONG = sb.toString();
    }

    protected HttpServer server;
    protected String base;
    /**
     * Counts only requests for page.html. It is atomic because the server's handler thread
     * increments it while the test thread reads it.
     */
    protected final AtomicInteger hits = new AtomicInteger();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SourceViewerFragment fragment;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String ua = exchange.getRequestHeaders().getFirst("User-Agent");
            if (path.endsWith("page.html")) hits.incrementAndGet();
            String body = path.endsWith("page.html") ? PAGE : path.endsWith("ua.txt") ? "UA " + ua
                    : path.endsWith("long.html") ? LONG : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Test", "local");
            // A length of -1 tells HttpServer that no body follows, which is the case for the 404
            // because its byte array is empty.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Starts the app on a fresh repository and database. */
    protected void startApp() throws Exception {
        controller = start();
        activity = controller.get();
    }

    /** Starts the app and opens the source viewer from the drawer. */
    protected void openViewer() throws Exception {
        startApp();
        // Only this path sets fragment, so a test that reaches the viewer another way must set it
        // before calling menu().
        fragment = (SourceViewerFragment) openFromDrawer(activity, R.id.nav_source_viewer, 500);
    }

    /** Types the URL, presses the IME action and waits until the lines show. */
    protected void load(String url) throws Exception {
        EditText field = (EditText) activity.findViewById(R.id.sourceUrlEt);
        field.setText(url);
        // The GO editor action starts the load just as the keyboard's action key would.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> list().getVisibility() == View.VISIBLE && list().getAdapter() != null);
        // The rows only exist after a layout pass, and row() and list() children depend on them.
        layout();
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recyclerSource);
    }

    protected String urlText() {
        return ((EditText) activity.findViewById(R.id.sourceUrlEt)).getText().toString();
    }

    protected String status() {
        return ((TextView) activity.findViewById(R.id.tvSourceLoadingStats)).getText().toString();
    }

    /** Runs the fragment's menu action with the id. */
    protected void menu(int id) {
        // The fragment's handler is called directly with a fake item, bypassing the toolbar.
        // idle() then lets any dialog or fragment transaction it started take effect.
        fragment.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Lays the window out so list rows exist. */
    protected void layout() {
        // The decor view is measured at an exact 480 by 800 and laid out, so the RecyclerView
        // creates as many child rows as fit.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }
}
