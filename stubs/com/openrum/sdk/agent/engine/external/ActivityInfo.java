// Stand-in for the OpenRUM APM agent's activity tracing (com.openrum.sdk.agent.engine.external): the calls pass through and record nothing.
package com.openrum.sdk.agent.engine.external;

/**
 * Every method has an empty body, so nothing is traced, unlike the real agent.
 */
public class ActivityInfo {
    public static void startTraceActivity(String className) {
    }

    public static void endTraceActivity(String className) {
    }

    public static void onStartTrace(String className) {
    }

    public static void endStartTrace(String className) {
    }

    public static void onReStartTrace(String className) {
    }

    public static void endReStartTrace(String className) {
    }

    public static void resumeActivity(String className) {
    }

    public static void endResumeTrace(String className) {
    }

    public static void pauseActivity(String className) {
    }

    public static void endPauseActivity(String className) {
    }

    public static void stopActivity() {
    }

    public static void finishActivity(String className) {
    }
}
