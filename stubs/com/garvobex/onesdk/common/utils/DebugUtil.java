// Stand-in for the game SDK's debug switch (com.garvobex.onesdk): its log flag, which is off here.
package com.garvobex.onesdk.common.utils;

public class DebugUtil {
    private static final DebugUtil INSTANCE = new DebugUtil();

    private boolean logFlag;

    public static DebugUtil getInstance() {
        return INSTANCE;
    }

    public boolean isLogFlag() {
        return logFlag;
    }
}
