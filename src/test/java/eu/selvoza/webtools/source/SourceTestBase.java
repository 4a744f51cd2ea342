package eu.selvoza.webtools.source;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.fragments.SourceViewerFragment;
import eu.selvoza.webtools.helpers.AppDatabaseHelper;
import eu.selvoza.webtools.model.DataRepository;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Serves pages on 127.0.0.1 and opens the source viewer from MainActivity's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SourceTestBase {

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
    protected final AtomicInteger hits = new AtomicInteger();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SourceViewerFragment fragment;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String ua = exchange.getRequestHeaders().getFirst("User-Agent");
            if (path.endsWith("page.html")) hits.incrementAndGet();
            String body = path.endsWith("page.html") ? PAGE : path.endsWith("ua.txt") ? "UA " + ua
                    : path.endsWith("long.html") ? LONG : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Test", "local");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
        resetData();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A fresh repository and database for each test: both are process singletons. */
    private static void resetData() throws Exception {
        Field helper = AppDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) ((AppDatabaseHelper) helper.get(null)).close();
        helper.set(null, null);
        for (String name : new String[]{"items", "entries", "reports"}) {
            Field f = DataRepository.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(DataRepository.getInstance(), null);
        }
    }

    protected void startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> DataRepository.getInstance().getReports() != null);
    }

    /** Starts the app and opens the source viewer from the drawer. */
    protected void openViewer() throws Exception {
        startApp();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_source_viewer));
        idleFor(500);
        fragment = (SourceViewerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Types the URL, presses the IME action and waits until the lines show. */
    protected void load(String url) throws Exception {
        EditText field = (EditText) activity.findViewById(R.id.sourceUrlEt);
        field.setText(url);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> list().getVisibility() == View.VISIBLE && list().getAdapter() != null);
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

    protected String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /** Runs the fragment's menu action with the id. */
    protected void menu(int id) {
        fragment.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Lays the window out so list rows exist. */
    protected void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
