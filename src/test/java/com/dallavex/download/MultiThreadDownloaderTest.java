package com.dallavex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.util.Collections;
import java.util.List;

import servers.FileServer;
import servers.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MultiThreadDownloaderTest {
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = new ArrayList<>();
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
            if (ex.getRequestURI().getPath().equals("/nosize")) {
                // No length and no ranges: the body is sent in chunks.
                ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : 0);
                ex.getResponseBody().write(ex.getRequestMethod().equals("HEAD") ? new byte[0] : sample);
                ex.close();
            } else {
                files.handle(ex);
            }
        });
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private byte[] download(String path) throws Exception {
        File file = new File(Files.createTempDirectory("mt").toFile(), "out.txt");
        new MultiThreadDownloader(app, LocalServer.url(server) + path, file.getPath(), 3, 0, null)
                .downloadWithMultiThread(new DownloadInnerCallback() {
                    public void onProgress(long downloaded, long total, long speed) {
                    }

                    public void onComplete() {
                        events.add("complete");
                    }

                    public void onError(String error) {
                        events.add(error);
                    }
                });
        assertEquals(List.of("complete"), events);
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void splitsIntoRangesWhenServerGivesSizeAndRanges() throws Exception {
        assertArrayEquals(sample, download("sample.txt"));
        List<String> gets = new ArrayList<>(requests.subList(2, 5));
        Collections.sort(gets);
        assertEquals(List.of("HEAD null", "HEAD bytes=0-1"), requests.subList(0, 2));
        assertEquals(List.of("GET bytes=0-4199", "GET bytes=4200-8399", "GET bytes=8400-12599"), gets);
    }

    @Test
    public void fallsBackToOneThreadWithoutSize() throws Exception {
        assertArrayEquals(sample, download("nosize"));
        assertEquals(List.of("HEAD null", "HEAD bytes=0-1", "GET null"), requests);
    }
}
