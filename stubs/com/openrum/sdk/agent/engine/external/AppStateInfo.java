// Stand-in for the OpenRUM APM agent's app start tracing (com.openrum.sdk.agent.engine.external): the calls pass through and record nothing.
package com.openrum.sdk.agent.engine.external;

import android.app.Application;
import android.content.Context;

public class AppStateInfo {
    public static void attachBaseContextBegin(Application application, Context base) {
    }

    public static void attachBaseContextEnd() {
    }

    public static void onCreateAppBegin(String className) {
    }

    public static void onCreateAppEnd(String className) {
    }
}
