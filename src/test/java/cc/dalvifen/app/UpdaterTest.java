/*
 * Runs MainActivity's update check end to end against a local HTTP server that hands out the
 * version file or the archive, with every https url rerouted to it by a process-wide stream
 * handler. A static flag on MainActivity is reset before each test to look like a new process. The
 * tests poll while idling the main looper, since the fetches finish later and their dialogs arrive
 * through it.
 */
package cc.dalvifen.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// A release build checks for an update as MainActivity resumes; the version file and the
// archive come from a server on loopback, to which the code's https urls are pointed.
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private static volatile String versionFile;
    private static volatile byte[] archive;
    /**
     * Counts version file fetches, so a test can tell the check ran even when no dialog follows.
     */
    private static final AtomicInteger versionReads = new AtomicInteger();

    @BeforeClass
    public static void serveOnLoopback() throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server =
            HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Any other path gets the archive bytes.
            boolean version = exchange.getRequestURI().getPath().endsWith("/version.json");
            byte[] body = version ? versionFile.getBytes(UTF_8) : archive;
            if (version) versionReads.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        InetSocketAddress at = server.getAddress();
        // The factory can be set only once per JVM, hence @BeforeClass; returning null for other
        // protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
            : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", at.getHostString(), at.getPort(), u.getFile())
                        .openConnection();
                }
            });
    }

    @Before
    public void newProcess() throws Exception {
        // updateChecked is static and so outlives an activity; setting it false by reflection,
        // with null as target, lets the next launch check again.
        Field checked = MainActivity.class.getDeclaredField("updateChecked");
        checked.setAccessible(true);
        checked.set(null, false);
    }

    /**
     * For code 2 this gives versionName 1.2, which the dialog message is checked against.
     */
    private static String version(int code) {
        return "{\"android\": {\"versionCode\": " + code + ", \"versionName\": \"1." + code
            + "\", \"url\": \"https://downloads.counterhub.example/dalvifen.apk\"}}";
    }

    /**
     * Polls up to 500 times 20 ms apart, about ten seconds, idling the main looper each round; the
     * assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog waitForAsk() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new DalviFen is ready", shadowOf(ask).getTitle().toString());
        return ask;
    }

    /**
     * The same dialog object before and after means nothing was shown: the wait for a new version
     * read proves the check ran, and the extra 300 ms and idle give a late dialog time to appear.
     */
    private static void launchAndSeeNothingAsked() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int reads = versionReads.get();
        new UpdaterTest().newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> versionReads.get() > reads);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDownloadsTheArchiveAndHandsItToTheInstaller() throws Exception {
        versionFile = version(2);
        // target/dalvifen.ap_ must exist before this test runs.
        archive = Files.readAllBytes(Paths.get("target/dalvifen.ap_"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = waitForAsk();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("Version 1.2."));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Installing is handed on as ACTION_VIEW with the archive MIME type and a content url from
        // the app's file provider.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent go = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals("application/vnd.android.package-archive", go.getType());
        assertTrue(go.getData().toString().startsWith("content://cc.dalvifen.app.fileprovider/"));
    }

    @Test
    public void aDownloadThatIsNoArchiveOfThisAppSaysSo() throws Exception {
        versionFile = version(2);
        archive = "not an archive".getBytes(UTF_8);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForAsk().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "The update did not download. Try again later.".equals(String.valueOf(
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void asksNothingAfterLaterOrForNoNewerVersion() throws Exception {
        versionFile = version(2);
        Robolectric.buildActivity(MainActivity.class).setup();
        // After Later, a relaunch with the same version file asks nothing, nor does one with
        // version 1 or a version file cut off mid-way.
        waitForAsk().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        launchAndSeeNothingAsked();
        versionFile = version(1);
        launchAndSeeNothingAsked();
        versionFile = "{\"android\": ";
        launchAndSeeNothingAsked();
    }
}
