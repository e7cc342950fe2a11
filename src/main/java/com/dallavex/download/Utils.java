package com.dallavex.download;

import java.text.DecimalFormat;

public class Utils {
    /**
     * a static utility class called Utils, which provides two public static methods for formatting bytes and speed values.
     * <p>
     * The formatBytes method takes a bytes value as a long and returns a formatted String representation of the value.
     * The method uses different units of measurement (B, KB, MB, GB) based on the size of the value and returns the formatted String accordingly.
     * <p>
     * The formatSpeed method takes a speed value in bytes per second as a long and returns a formatted String representation of the value by calling formatBytes and appending the string "/s" to it.
     */
    public static String formatBytes(long bytes) {
        // "#.##" keeps up to two decimals and drops trailing zeros, so 1536 becomes "1.5KB". Units
        // step by 1024, and negative values print as plain bytes.
        DecimalFormat df = new DecimalFormat("#.##");
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return df.format(bytes / 1024.0) + "KB";
        if (bytes < 1024 * 1024 * 1024) return df.format(bytes / (1024.0 * 1024)) + "MB";
        return df.format(bytes / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Example: 2048 becomes "2KB/s".
     */
    public static String formatSpeed(long bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }
}
