/*
 * Runs MultiThreadDownloader against a local HTTP server under Robolectric. It checks the requests
 * sent, the callbacks made and the bytes written. setUp starts one server whose handler logs each
 * request as method plus Range header. The handler then fails GETs while failGets is positive,
 * sends a paced whole-file 206 when paced is set, serves /nosize without a length, or hands off to
 * FileServer. Each test builds a downloader for a temp file, runs it on the test thread and
 * compares exact expected lists.
 */
package com.dallavex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import servers.FileServer;
import servers.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MultiThreadDownloaderTest {
    /**
     * The server handler appends from its own thread, so the list is synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records "complete" and each error message in call order; tests compare the whole list.
     */
    private final List<String> events = new ArrayList<>();
    private final DownloadInnerCallback callback = new DownloadInnerCallback() {
        public void onProgress(long downloaded, long total, long speed) {
        }

        public void onComplete() {
            events.add("complete");
        }

        public void onError(String error) {
            events.add(error);
        }
    };
    /**
     * The number of upcoming GETs that get a 500.
     */
    private final AtomicInteger failGets = new AtomicInteger();
    /**
     * Volatile because the test thread sets it and the server thread reads it.
     */
    private volatile boolean paced;
    private Application app;
    private HttpServer server;
    private byte[] sample;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sample = LocalServer.data("files/sample.txt");
        FileServer files = new FileServer();
        server = LocalServer.start(ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Range"));
            // getAndDecrement runs only for GETs because of the short-circuit. With failGets at 1,
            // the first GET sees 1 and fails, and the next sees 0 and is served. HEADs are never
            // failed.
            if (ex.getRequestMethod().equals("GET") && failGets.getAndDecrement() > 0) {
                LocalServer.reply(ex, 500, "text/plain", new byte[0]);
            } else if (paced && ex.getRequestMethod().equals("GET")) {
                // The whole file as one range, in ten parts over about a second.
                ex.getResponseHeaders().set("Content-Range", "bytes 0-12599/12600");
                // Every paced GET gets this 206 and Content-Range, whatever Range it asked for, so
                // the mode fits only a one-range download.
                ex.sendResponseHeaders(206, sample.length);
                // Assumes sample.txt is 12600 bytes, a multiple of 1260, or the last write would
                // run past the array.
                for (int i = 0; i < sample.length; i += 1260) {
                    ex.getResponseBody().write(sample, i, 1260);
                    ex.getResponseBody().flush();
                    // 120 ms after each of ten blocks is 1.2 s for 12600 bytes, about 10.5 KB/s.
                    LockSupport.parkNanos(120_000_000);
                }
                ex.close();
            } else if (ex.getRequestURI().getPath().equals("/nosize")) {
                // No length and no ranges: the body is sent in chunks.
                ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : 0);
                ex.getResponseBody().write(ex.getRequestMethod().equals("HEAD") ? new byte[0] : sample);
                ex.close();
            } else {
                files.handle(ex);
            }
        });
        // Gives Robolectric's active network Wi-Fi capabilities, so any connection-type check the
        // downloader makes sees Wi-Fi.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A fresh temp directory per call, so the file is missing unless the test writes one.
     */
    private static File newFile() throws Exception {
        return new File(Files.createTempDirectory("mt").toFile(), "out.txt");
    }

    private MultiThreadDownloader downloader(String path, File file, int threads, Long maxSpeed) {
        return new MultiThreadDownloader(app, LocalServer.url(server) + path, file.getPath(), threads, 0, maxSpeed);
    }

    private byte[] download(String path) throws Exception {
        File file = newFile();
        downloader(path, file, 3, null).downloadWithMultiThread(callback);
        // Nothing waits here, so this holds only if downloadWithMultiThread returns after its
        // callback has fired.
        assertEquals(List.of("complete"), events);
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void splitsIntoRangesWhenServerGivesSizeAndRanges() throws Exception {
        assertArrayEquals(sample, download("sample.txt"));
        // Copied so requests keeps arrival order. The three range GETs may arrive in any order, so
        // they are sorted before comparing.
        List<String> gets = new ArrayList<>(requests.subList(2, 5));
        Collections.sort(gets);
        assertEquals(List.of("HEAD null", "HEAD bytes=0-1"), requests.subList(0, 2));
        // 12600 bytes over 3 threads is 4200 each: 0-4199, 4200-8399 and 8400-12599, with
        // inclusive ends.
        assertEquals(List.of("GET bytes=0-4199", "GET bytes=4200-8399", "GET bytes=8400-12599"), gets);
    }

    @Test
    public void fallsBackToOneThreadWithoutSize() throws Exception {
        assertArrayEquals(sample, download("nosize"));
        // Without a length no ranges are tried, and one GET with no Range header fetches the
        // chunked body.
        assertEquals(List.of("HEAD null", "HEAD bytes=0-1", "GET null"), requests);
    }

    @Test
    public void fullLengthFileResumesAfterItsWrittenData() throws Exception {
        // A multi-thread run stopped 100 bytes into its first range.
        File file = newFile();
        byte[] partial = sample.clone();
        // Zeroes bytes 100 to 4199, so ranges two and three stay whole and the file keeps its full
        // length.
        Arrays.fill(partial, 100, 4200, (byte) 0);
        Files.write(file.toPath(), partial);
        downloader("sample.txt", file, 3, null).downloadWithMultiThread(callback);
        assertArrayEquals(sample, Files.readAllBytes(file.toPath()));
        // Only the zeroed part of range one is fetched again; ranges two and three are not
        // requested.
        assertEquals(List.of("HEAD null", "HEAD bytes=0-1", "GET bytes=100-4199"), requests);

        // A file that a multi-thread run sized in advance, read by the single-thread path.
        partial = Arrays.copyOf(Arrays.copyOf(sample, 5000), sample.length);
        Files.write(file.toPath(), partial);
        requests.clear();
        downloader("sample.txt", file, 3, null).download(callback);
        assertArrayEquals(sample, Files.readAllBytes(file.toPath()));
        // The single-thread path sends no range probe. It resumes at 5000, not at the 12600-byte
        // file length.
        assertEquals(List.of("HEAD null", "GET bytes=5000-"), requests);
        // events is not cleared between the two runs, so it holds both completions.
        assertEquals(List.of("complete", "complete"), events);
    }

    @Test
    public void failedChunkLeavesTheRetryToResume() throws Exception {
        File file = newFile();
        MultiThreadDownloader downloader = downloader("sample.txt", file, 3, null);
        // Exactly one of the three range GETs, whichever arrives first, gets a 500.
        failGets.set(1);
        downloader.downloadWithMultiThread(callback);
        downloader.downloadWithMultiThread(callback);
        // The first run ends on its error without completing. The second call alone completes, and
        // the file matches the sample.
        assertEquals(List.of("Server does not support range requests", "complete"), events);
        assertArrayEquals(sample, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void speedLimitCountsEachByteOnce() throws Exception {
        // About 11 KB/s from the server stays under a limit of 15 KB/s, so nothing waits.
        paced = true;
        File file = newFile();
        long start = System.currentTimeMillis();
        // One thread and a cap of 15000 bytes per second.
        downloader("sample.txt", file, 1, 15_000L).downloadWithMultiThread(callback);
        // 3 s leaves room above the 1.2 s of pacing. A limiter counting every byte twice would see
        // about 21 KB/s, above the cap, and would have to wait.
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertEquals(List.of("complete"), events);
        assertArrayEquals(sample, Files.readAllBytes(file.toPath()));
    }
}
