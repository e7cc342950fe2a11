/*
 * Runs the download wrapper end to end under Robolectric, against a loopback HTTP server and a
 * service instance the test drives by hand. A proxy binder logs every callback and whether it
 * arrived on the main looper, and the server logs each request's method and Range header. Tests
 * start tasks through the static wrapper, then drive() hands started-service intents to the
 * service and idles the main looper. download() waits for a finish or failure callback and for the
 * notification to leave its in-progress title. The request log tells a fresh fetch from a resume
 * or an already complete file.
 */
package com.dallavex.download.wrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.dallavex.download.AoDownloadManager;
import com.dallavex.download.DownloadForegroundService;
import com.dallavex.download.core.IDownloadCtrlBinder;
import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import servers.FileServer;
import servers.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AoDownloadWrapTest {
    /**
     * Every binder call goes here, prefixed with "off main: " when it ran off the main looper;
     * tearDown fails the test if any such entry exists.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Written from server threads under a lock on this list; each entry is the method plus the
     * Range header, which is the string "null" when absent, e.g. "GET null" or "GET bytes=5000-".
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Starts with no permits, so every /slow response stalls after its first 100 bytes until the
     * test or tearDown releases permits.
     */
    private final Semaphore slow = new Semaphore(0);
    /**
     * Each method of the binder interface is logged and answered with null, so the test sees
     * callbacks without any real consumer.
     */
    private final IDownloadCtrlBinder binder = (IDownloadCtrlBinder) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IDownloadCtrlBinder.class}, (p, m, a) -> {
                // onDownloadProgress("a.txt", 12600, 12600) is logged as
                // "onDownloadProgress[a.txt, 12600, 12600]"; a call with no arguments, such as
                // onDownloadTick, has a null array and is logged by name alone.
                String call = m.getName() + (a == null ? "" : Arrays.toString(a));
                calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : "off main: " + call);
                return null;
            });
    private Application app;
    /**
     * A cached pool starts a new thread when none is free, so a stalled /slow handler does not
     * hold up other requests.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String url;
    private File dir;
    private byte[] sample;
    private ServiceController<DownloadForegroundService> service;
    /**
     * Start id handed to startCommand, counted up across every intent delivered during the test.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        MainActivity activity = UnityMessages.startApp();
        app = activity.getApplication();
        // The progress assertion in the first test expects this sample to be 12600 bytes long.
        sample = LocalServer.data("files/sample.txt");
        FileServer files = new FileServer();
        // Requests are served side by side, as downloads run.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            synchronized (requests) {
                // getFirst gives null when there is no Range header, and concatenation turns that
                // into the text "null".
                requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Range"));
            }
            // The full length is declared up front, and 100 bytes are flushed so the target file
            // appears on disk before the handler blocks on the semaphore.
            if (ex.getRequestURI().getPath().equals("/slow")) {
                ex.sendResponseHeaders(200, sample.length);
                OutputStream out = ex.getResponseBody();
                out.write(sample, 0, 100);
                out.flush();
                slow.acquireUninterruptibly();
                out.write(sample, 100, sample.length - 100);
                ex.close();
            } else {
                // Every other path goes to the file server, which answers missing.txt with a 404
                // in the error test.
                files.handle(ex);
            }
        });
        server.start();
        // Tests append paths such as "sample.txt" with no leading slash, so this base must end in
        // a slash for /slow to match.
        url = LocalServer.url(server);
        dir = Files.createTempDirectory("dl").toFile();
        // Gives the active network Wi-Fi transport in the shadow connectivity manager, so any
        // network-type check in the download path sees Wi-Fi.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        // create() runs only onCreate; start commands arrive later through drive().
        service = Robolectric.buildService(DownloadForegroundService.class).create();
        // A bindService for this component receives this instance's binder, so the wrapper talks
        // to the same service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadForegroundService.class), service.get().onBind(null));
        // Initialize must run before the binder is set, and drive() then delivers any service
        // start it caused.
        AoDownloadWrap.Initialize(activity);
        AoDownloadWrap.SetDownloadCtrlBinder(binder);
        drive();
    }

    @After
    public void tearDown() {
        // Nine permits free any handlers still stalled on /slow before the service closes and the
        // server and pool shut down.
        slow.release(9);
        AoDownloadWrap.CloseService();
        server.stop(0);
        pool.shutdownNow();
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("off main")));
    }

    /** Runs the service with the intents the app started, as Android does. */
    private void drive() {
        // Keeps taking intents until the queue is empty, giving each one the next start id.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            service.withIntent(i).startCommand(0, ++id);
        }
        // Runs work posted to the main looper, including binder callbacks, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String download(String name, String path) {
        File file = new File(dir, name);
        AoDownloadWrap.StartDownloadTask(name, url + path, file.getPath());
        drive();
        // The binder hears of the end before the service posts its last notification.
        UnityMessages.waitFor(() -> calls.stream().anyMatch(c -> c.contains("Finish[" + name) || c.contains("Failure[" + name))
                && !"正在下载".equals(title()));
        return file.getPath();
    }

    private String title() {
        // Notification 1001 is read as the service's one status notification; String.valueOf turns
        // a missing title into "null".
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void startDownloadTaskSavesFileAndReportsOnMain() throws Exception {
        String path = download("a.txt", "sample.txt");
        assertArrayEquals(sample, Files.readAllBytes(new File(path).toPath()));
        // The last progress report carries equal downloaded and total byte counts.
        assertTrue(calls.contains("onDownloadProgress[a.txt, 12600, 12600]"));
        assertTrue(calls.contains("onDownloadFinish[a.txt, " + path + "]"));
        assertEquals("下载完成", title());
        // A file that does not exist yet is fetched with one GET and no Range header.
        assertEquals(List.of("GET null"), requests);
    }

    @Test
    public void partialFileResumesWithRange() throws Exception {
        File file = new File(dir, "b.txt");
        // The first 5000 bytes already on disk make the wrapper send a HEAD, then a GET from byte
        // 5000, appending the rest.
        Files.write(file.toPath(), Arrays.copyOf(sample, 5000));
        download("b.txt", "sample.txt");
        assertArrayEquals(sample, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("HEAD null", "GET bytes=5000-"), requests);
    }

    @Test
    public void tickTimerFollowsIntervalUntilCloseService() throws Exception {
        // With a 100 ms interval, four ticks are expected well inside the 2.5 s bound checked
        // below.
        AoDownloadWrap.SetProgressCallbackInterval(100);
        long start = System.currentTimeMillis();
        download("c.txt", "sample.txt");
        UnityMessages.waitFor(() -> calls.stream().filter(c -> c.equals("onDownloadTick")).count() >= 4);
        assertTrue(System.currentTimeMillis() - start < 2500);
        AoDownloadWrap.CloseService();
        drive();
        // After CloseService and a drive, the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        calls.clear();
        // 300 ms is three intervals; idling the looper afterwards runs anything the timer posted,
        // and no call at all may appear.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);
        // Puts the interval back to 1000 ms before the follow-up download.
        AoDownloadWrap.SetProgressCallbackInterval(1000);

        // A client still bound keeps the stopped service, which takes the next download.
        AoDownloadWrap.Initialize(app);
        drive();
        String path = download("h.txt", "sample.txt");
        assertTrue(calls.contains("onDownloadFinish[h.txt, " + path + "]"));
    }

    @Test
    public void tasksStartedTogetherGetTheirOwnIds() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            // Fifty back-to-back starts on the manager itself; the set shrinking below 50 would
            // mean two tasks shared an id.
            ids.add(AoDownloadManager.getInstance().startDownload(url + "sample.txt", "n" + i, dir + "/n" + i, null));
        }
        assertEquals(50, ids.size());
    }

    @Test
    public void downloadWithoutBinderStillSavesFile() throws Exception {
        // With no binder, no callbacks are logged, so the wait below relies only on the
        // notification reaching its finished title.
        AoDownloadWrap.SetDownloadCtrlBinder(null);
        File file = new File(dir, "k.txt");
        AoDownloadWrap.StartDownloadTask("k.txt", url + "sample.txt", file.getPath());
        drive();
        UnityMessages.waitFor(() -> "下载完成".equals(title()));
        // Idles once more so work posted after the title change has run before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(sample, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void stopAllCancelsDownloads() throws Exception {
        File file = new File(dir, "d.txt");
        File second = new File(dir, "d2.txt");
        AoDownloadWrap.StartDownloadTask("d.txt", url + "slow", file.getPath());
        AoDownloadWrap.StartDownloadTask("d2.txt", url + "slow", second.getPath());
        drive();
        // Both files exist once their first 100 bytes are written, so both downloads are
        // mid-transfer when StopAll runs.
        UnityMessages.waitFor(() -> file.exists() && second.exists());
        AoDownloadWrap.StopAll();
        drive();
        assertEquals("下载已全部停止", title());
        // Letting the stalled responses finish, then waiting 300 ms, gives the stopped tasks time
        // to write or report if they still could.
        slow.release(9);
        Thread.sleep(300);
        download("e.txt", "sample.txt");
        // No callback may name either stopped task, and both files stay short, while a later
        // download still finishes.
        assertFalse(calls.stream().anyMatch(c -> c.contains("d.txt") || c.contains("d2.txt")));
        assertTrue(file.length() < sample.length);
        assertTrue(second.length() < sample.length);
        assertTrue(calls.contains("onDownloadFinish[e.txt, " + new File(dir, "e.txt") + "]"));
    }

    @Test
    public void emptyArgumentMissingFileAndFinishedFile() throws Exception {
        // An empty name fails right away with code -1, reported on the main looper, and no service
        // start is requested.
        AoDownloadWrap.StartDownloadTask("", url + "sample.txt", dir.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("onDownloadFailure[, -1, 下载参数有误]"));
        assertNull(shadowOf(app).getNextStartedService());

        download("f.txt", "missing.txt");
        // A 404 reaches the binder as code -1 with the HTTP status in the message, and the
        // notification shows the error title.
        assertTrue(calls.contains("onDownloadFailure[f.txt, -1, HTTP Error: 404]"));
        assertEquals("下载出错", title());

        File done = new File(dir, "g.txt");
        // A file already equal to the sample is checked with a HEAD alone and reported finished
        // without a GET.
        Files.write(done.toPath(), sample);
        requests.clear();
        download("g.txt", "sample.txt");
        assertTrue(calls.contains("onDownloadFinish[g.txt, " + done + "]"));
        assertEquals(List.of("HEAD null"), requests);
    }
}
