package com.dallavex.download;

/**
This code defines a SpeedLimiter class that can be used to limit the transfer speed of a network connection. It enforces a speed limit by sleeping whenever the measured transfer rate exceeds the set limit. The lastTime variable holds the start of the current measuring window of at least one second, while downloadedSinceLastTime holds the number of bytes transferred within that window.
 */
public class SpeedLimiter {
    private long lastTime = 0;
    private long downloadedSinceLastTime = 0;

    /**
     * maxSpeed is in bytes per second, and a value of 0 or less disables limiting. The first call
     * only opens the window. Once a window of at least one second has closed, the limiter sleeps
     * until the average matches the limit. Example: 3,000,000 bytes in 1000 ms at a limit of
     * 1,000,000 gives a 2000 ms sleep.
     */
    public void limitSpeed(long maxSpeed, long bytes) {
        if (maxSpeed <= 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        downloadedSinceLastTime += bytes;
        if (lastTime == 0) {
            lastTime = currentTime;
            return;
        }
        long timeDiff = currentTime - lastTime;
        if (timeDiff >= 1000) {
            long currentSpeed = downloadedSinceLastTime * 1000 / timeDiff;
            if (currentSpeed > maxSpeed) {
                long sleepTime = (downloadedSinceLastTime * 1000 / maxSpeed) - timeDiff;
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            lastTime = currentTime;
            downloadedSinceLastTime = 0;
        }
    }
}
