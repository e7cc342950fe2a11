package com.dallavex.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.openrum.sdk.agent.engine.external.HttpInstrumentation;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
This class is a downloader that can download a file with a single thread or with multiple threads. It provides callbacks for progress updates, errors, and completion.

MultiThreadDownloader:
The downloader is initialized with the context, the URL of the file to be downloaded, the file path, the number of threads to use, the interval for progress callbacks, and an optional maximum speed limit.

Methods:
download(DownloadInnerCallback callback): Checks if a network connection is available and then downloads the file with a single thread.

setCancel(boolean isCancelled): Sets the download cancellation flag.

isNetworkAvailable(): Checks if a network connection is available.

checkRangeSupport(String url): Checks if the server supports range requests for the file to be downloaded.

downloadSingleThread(DownloadInnerCallback callback): Downloads the file using a single thread, resuming from the existing file length when possible.

downloadWithMultiThread(DownloadInnerCallback callback): Downloads the file using multiple threads when the server reports the file size and range support, otherwise falls back to a single thread.

downloadChunk(int threadId, long startPos, long endPos, File file, long alreadyDownloaded, OnProgressListener listener): Downloads one byte range of the file.

downloadMultiThread(long totalSize, File file, DownloadInnerCallback callback): Splits the file into ranges and downloads them in parallel.

determineResumePosition(int threadId, long startPos, long endPos, File tempFile, long totalSize): Determines how many bytes of a range were already downloaded, based on the existing file content.
 */
public class MultiThreadDownloader {
    private final String url;
    private final Long maxSpeed;
    private final String filePath;
    private final long callbackInterval;
    private final int threadCount;
    private final Context context;
    private final SpeedLimiter speedLimiter;
    /**
     * Volatile because setCancel writes it while worker loops on other threads read it at every
     * buffer.
     */
    private volatile boolean isCancelled = false;
    /**
     * Set when a chunk of the current multi-thread run fails, so the other chunk loops stop. Unlike
     * isCancelled it is cleared when the next run starts.
     */
    private volatile boolean chunkFailed = false;

    public MultiThreadDownloader(Context context, String url,
                                 String filePath,
                                 int threadCount,
                                 long callbackInterval,
                                 Long maxSpeed) {
        this.context = context;
        this.url = url;
        this.filePath = filePath;
        this.threadCount = threadCount;
        this.callbackInterval = callbackInterval;
        this.maxSpeed = maxSpeed;
        speedLimiter = new SpeedLimiter();
    }

    /**
     * This entry point always uses the single-thread path; only downloadWithMultiThread can choose
     * parallel ranges.
     */
    public void download(DownloadInnerCallback callback) {
        try {
            if (!isNetworkAvailable()) {
                callback.onError("No network connection available");
                return;
            }
            LogUtil.i("Single thread download");
            downloadSingleThread(callback);
        } catch (Exception e) {
            LogUtil.e("Download failed: " + e.getMessage());
            callback.onError(e.getMessage() != null ? e.getMessage() : "Failed to start download");
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 on, the network counts as available only with a Wi-Fi, cellular or ethernet
        // transport. Older versions rely on NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            return capabilities != null &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    private boolean checkRangeSupport(String url) {
        try {
            URL fileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(fileUrl.openConnection());
            conn.setRequestMethod("HEAD");
            // Asks for the first two bytes only. Either 206 or 200 is taken as support, and any
            // exception is taken as no support.
            conn.setRequestProperty("Range", "bytes=0-1");
            conn.connect();

            int responseCode = conn.getResponseCode();
            conn.disconnect();

            return responseCode == HttpURLConnection.HTTP_PARTIAL ||
                    responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    private void downloadMultiThread(final long totalSize, final File file,
                                     final DownloadInnerCallback callback) {
        // Example: totalSize 1000 with 3 threads gives blockSize 333 and ranges 0-332, 333-665 and
        // 666-999. The last range absorbs the remainder.
        final long blockSize = totalSize / threadCount;
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        final CountDownLatch latch = new CountDownLatch(threadCount);

        // One slot per thread holding the bytes present in that thread's range. Each worker writes
        // only its own index.
        final long[] downloadedSizes = new long[threadCount];

        final long[] lastUpdateTime = {System.currentTimeMillis()};
        final long[] lastTotalDownloaded = {0};
        chunkFailed = false;

        for (int i = 0; i < threadCount; i++) {
            long startPos = i * blockSize;
            long endPos = (i == threadCount - 1) ? totalSize - 1 : (i + 1) * blockSize - 1;
            // The returned value is a byte count within the range, not an absolute file offset.
            downloadedSizes[i] = determineResumePosition(i, startPos, endPos, file, totalSize);
        }

        long totalDownloaded = 0;
        for (long size : downloadedSizes) {
            totalDownloaded += size;
        }
        // Every range is already full on disk, so completion is reported without opening any
        // connection.
        if (totalDownloaded == totalSize) {
            callback.onProgress(totalSize, totalSize, 0);
            callback.onComplete();
            return;
        }

        if (!file.exists()) {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The file is sized to totalSize so that each thread can seek into its own range.
        // determineResumePosition trusts only a file whose length equals totalSize.
        if (file.length() != totalSize) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "rw");
                raf.setLength(totalSize);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        for (int i = 0; i < threadCount; i++) {
            final int threadId = i;
            final long startPos = i * blockSize;
            final long endPos = (i == threadCount - 1) ? totalSize - 1 : (i + 1) * blockSize - 1;

            final long initialDownloaded = downloadedSizes[threadId];

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadChunk(threadId, startPos, endPos, file, initialDownloaded, new OnProgressListener() {
                            @Override
                            public void onProgressUpdate(long progress) {
                                downloadedSizes[threadId] = progress;
                                long currentTime = System.currentTimeMillis();

                                // Progress is throttled to callbackInterval. Totals and speed are
                                // computed under the lock so that concurrent threads report one
                                // consistent snapshot.
                                if (currentTime - lastUpdateTime[0] >= callbackInterval) {
                                    synchronized (downloadedSizes) {
                                        long totalDownloaded = 0;
                                        for (long size : downloadedSizes) {
                                            totalDownloaded += size;
                                        }
                                        long timeDiff = currentTime - lastUpdateTime[0];
                                        // Speed is the bytes gained since the last report divided
                                        // by the elapsed time. Example: 524288 bytes in 500 ms
                                        // gives 1048576 B/s.
                                        long downloadSpeed = timeDiff > 0 ?
                                                (totalDownloaded - lastTotalDownloaded[0]) * 1000 / timeDiff : 0;
                                        callback.onProgress(totalDownloaded, totalSize, downloadSpeed);
                                        lastTotalDownloaded[0] = totalDownloaded;
                                        lastUpdateTime[0] = currentTime;
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Setting the run's flag makes the other chunk loops stop at their next
                        // buffer. It also suppresses the final completion check below.
                        chunkFailed = true;
                        LogUtil.e("Download error in thread " + threadId + ": " + e.getMessage());
                        callback.onError(e.getMessage() != null ? e.getMessage() : "Download error in thread " + threadId);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        // Each task counts down in finally, so this returns once every range has ended, whether by
        // success, error or cancellation.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executor.shutdown();

        // When cancelled, neither onComplete nor onError is sent from here; a failed chunk has
        // already sent its onError.
        if (!isCancelled && !chunkFailed) {
            long finalTotal = 0;
            for (long size : downloadedSizes) {
                finalTotal += size;
            }
            if (finalTotal == totalSize) {
                callback.onProgress(totalSize, totalSize, 0);
                callback.onComplete();
            } else {
                LogUtil.e("Download incomplete. Expected: " + totalSize + ", Actual: " + finalTotal);
                callback.onError("Download incomplete. Expected: " + totalSize + ", Actual: " + finalTotal);
            }
        }
    }

    private interface OnProgressListener {
        void onProgressUpdate(long progress);
    }


    private void downloadSingleThread(DownloadInnerCallback callback) {
        long startTime = System.currentTimeMillis();

        if (!isNetworkAvailable()) {
            callback.onError("No network connection available");
            return;
        }
        File file = new File(filePath);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // The existing file length is taken as the resume offset.
        long downloadedSize = file.exists() ? file.length() : 0;

        // A HEAD request checks whether the local file already matches the server length.
        // getContentLength returns -1 when unknown, hence the totalSize > 0 guard. Failures here
        // are only logged and the GET still runs. A file of that length may have been sized in
        // advance by a multi-thread run, so only its written data counts, and the rest is resumed.
        if (file.exists() && downloadedSize > 0) {
            try {
                HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
                conn.setRequestMethod("HEAD");
                conn.connect();
                long totalSize = conn.getContentLength();
                conn.disconnect();

                if (downloadedSize == totalSize && totalSize > 0) {
                    downloadedSize = determineResumePosition(0, 0, totalSize - 1, file, totalSize);
                    if (downloadedSize == totalSize) {
                        callback.onProgress(totalSize, totalSize, 0);
                        callback.onComplete();
                        return;
                    }
                }
            } catch (Exception e) {
                LogUtil.e("Failed to get file info: " + e.getMessage());
            }
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
            // Add support for resuming downloads
            conn.setRequestMethod("GET");
            if (downloadedSize > 0) {
                conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
            }
            conn.connect();

            long totalSize;
            int responseCode = conn.getResponseCode();

            // A 206 means the server honoured the Range, so the total is the bytes on disk plus
            // the remaining length. Example: 4000 + 6000 = 10000. A 200 sends the whole body, so
            // writing restarts at offset 0.
            if (downloadedSize > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // Resume download
                totalSize = downloadedSize + conn.getContentLength();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                totalSize = conn.getContentLength();
                downloadedSize = 0;
            } else {
                conn.disconnect();
                callback.onError("HTTP Error: " + responseCode);
                return;
            }

            InputStream in = conn.getInputStream();
            RandomAccessFile out = null;
            long currentDownloaded = downloadedSize;
            long lastRecordDownloaded = 0;
            try {
                out = new RandomAccessFile(file, "rw");
                // The seek goes to the resume offset, or to 0 after a 200 response.
                out.seek(downloadedSize);

                byte[] buffer = new byte[8192];
                int bytesRead;

                while (!isCancelled && (bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    currentDownloaded += bytesRead;

                    long newTime = System.currentTimeMillis();
                    long timeDiff = newTime - startTime;

                    // startTime marks the start of the current reporting window. Speed is measured
                    // over that window only, then the window restarts.
                    if (timeDiff >= callbackInterval) {
                        long speed = timeDiff > 0 ? (currentDownloaded - lastRecordDownloaded) * 1000 / timeDiff : 0;
                        callback.onProgress(currentDownloaded, totalSize, speed);
                        lastRecordDownloaded = currentDownloaded;
                        startTime = newTime;
                    }

                    if (maxSpeed != null) {
                        speedLimiter.limitSpeed(maxSpeed, bytesRead);
                    }
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                conn.disconnect();
            }

            // A cancelled download sends no completion. The partial file stays on disk, so a later
            // call resumes from its length.
            if (!isCancelled) {
                callback.onProgress(currentDownloaded, totalSize, 0);
                callback.onComplete();
            }
        } catch (Exception e) {
            callback.onError("Download failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * alreadyDownloaded counts bytes of this range already on disk. A start past endPos means the
     * range is complete, so its full length is reported.
     */
    private void downloadChunk(int threadId, long startPos, long endPos,
                               File file, long alreadyDownloaded,
                               OnProgressListener listener) throws Exception {
        long currentPos = startPos + alreadyDownloaded;
        if (currentPos > endPos) {
            listener.onProgressUpdate(endPos - startPos + 1);
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Range", "bytes=" + currentPos + "-" + endPos);
        conn.connect();
        // Only 206 is accepted. A 200 would stream the file from byte 0, and that data would land
        // at this range's offset.
        boolean isPartialSupported = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        if (!isPartialSupported) {
            conn.disconnect();
            throw new RuntimeException("Server does not support range requests");
        }
        int responseCode = conn.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                String msg = "HTTP " + conn.getResponseCode() + ": " + conn.getResponseMessage();
                conn.disconnect();
                throw new RuntimeException(msg);
            }
        }

        InputStream in = conn.getInputStream();
        RandomAccessFile out = null;
        try {
            out = new RandomAccessFile(file, "rw");
            byte[] buffer = new byte[8192];
            int bytesRead;
            // The loop stops at endPos. Math.min trims the final buffer so extra bytes never
            // overwrite the next range. Example: currentPos 990, endPos 999 and 8192 bytes read
            // gives 10 bytes written.
            while (!isCancelled && !chunkFailed && (currentPos <= endPos) && (bytesRead = in.read(buffer)) != -1) {
                int bytesToWrite = (int) Math.min(bytesRead, endPos - currentPos + 1);
                out.seek(currentPos);
                out.write(buffer, 0, bytesToWrite);
                alreadyDownloaded += bytesToWrite;
                currentPos += bytesToWrite;
                // The listener receives the cumulative bytes for this range, not the increment.
                listener.onProgressUpdate(alreadyDownloaded);
                if (maxSpeed != null) {
                    speedLimiter.limitSpeed(maxSpeed, bytesToWrite);
                }
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
            conn.disconnect();
        }
    }

    /**
     * Returns 0 when the file is missing or its length differs from totalSize, so such a range
     * restarts from its beginning.
     */
    private long determineResumePosition(int threadId, long startPos,
                                         long endPos, File tempFile, long totalSize) {
        if (!tempFile.exists()) {
            return 0;
        }
        if (tempFile.length() != totalSize) {
            return 0;
        }
        long blockSize = endPos - startPos + 1;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(tempFile, "r");
            raf.seek(startPos);
            byte[] buffer = new byte[8192];
            int bytesRead;
            long validDataSize = 0;
            long currentPos = startPos;

            // Count data up to the last nonzero byte before the first block that ends in zeros
            while (currentPos <= endPos && (bytesRead = raf.read(buffer, 0,
                    (int) Math.min(endPos - currentPos + 1, 8192))) != -1) {
                // The file is read in blocks of up to 8192 bytes. A block counts up to its last
                // nonzero byte, and a block that ends in zeros (partly written, or not written at
                // all) ends the count. Zeros that end a block of real data are therefore fetched
                // again, which rewrites the same bytes.
                int filled = bytesRead;
                while (filled > 0 && buffer[filled - 1] == 0) {
                    filled--;
                }
                validDataSize += filled;
                if (filled < bytesRead) {
                    break;
                }
                currentPos += bytesRead;
            }
            // The count is capped at the range length.
            return Math.min(validDataSize, blockSize);
        } catch (Exception e) {
            return 0;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses parallel ranges only when the HEAD request reports a positive size and the range probe
     * succeeds. Otherwise it falls back to a single thread.
     */
    public void downloadWithMultiThread(DownloadInnerCallback callback) {
        try {
            if (!isNetworkAvailable()) {
                callback.onError("No network connection available");
                return;
            }

            File file = new File(filePath);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            HttpURLConnection conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());
            conn.setRequestMethod("HEAD");
            conn.connect();
            // getContentLength returns -1 when the length is unknown or exceeds the int range,
            // which forces the single-thread path.
            long totalSize = conn.getContentLength();
            LogUtil.i("Total size: " + totalSize);
            conn.disconnect();
            boolean supportsRange = checkRangeSupport(url);

            if (totalSize > 0 && supportsRange) {
                LogUtil.i("Multi thread download");
                downloadMultiThread(totalSize, file, callback);
            } else {
                LogUtil.i("Single thread download");
                downloadSingleThread(callback);
            }
        } catch (Exception e) {
            LogUtil.e("Multi thread download failed: " + e.getMessage());
            // After an unexpected error, the single-thread path is tried once. It reports its own
            // failures through the callback.
            try {
                downloadSingleThread(callback);
            } catch (Exception ex) {
                callback.onError(e.getMessage() != null ? e.getMessage() : "Failed to start download");
            }
        }
    }

    /**
     * Loops check the flag at every buffer, so true stops transfers shortly after. No callback is
     * sent for the cancellation itself.
     */
    public void setCancel(boolean isCancel) {
        isCancelled = isCancel;
    }
}
