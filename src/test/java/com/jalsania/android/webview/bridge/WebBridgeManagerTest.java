/*
 * Checks the questionnaire overlay: opening adds a FrameLayout holding a WebView, and a close
 * Button if asked, to the activity's content view at a given rect. Page actions and intercepted
 * URLs go to a registered listener, and the page is removed on close or back. page() finds the
 * overlay as the last content child, and the listener records every call so order and timing can
 * be asserted. The last test runs the v4 flow against a local questionnaire server and checks the
 * count callback after close.
 */
package com.jalsania.android.webview.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalsania.android.webview.bridge.unity.WebBridgeListener;
import com.jalsania.questionnaire.QuestionnaireManager;
import com.jalsania.questionnaire.model.SurveyMetaV4;
import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Unit;
import servers.LocalServer;
import servers.QuestionnaireServer;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeManagerTest {
    /**
     * Synchronized because the page-action test waits on it instead of reading it at once; each
     * map is copied into a TreeMap so entries print in sorted key order.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private final WebBridgeListener listener = new WebBridgeListener() {
        public void postAction(Map<String, String> map) {
            calls.add("post " + new TreeMap<>(map));
        }

        public void getAction(Map<String, String> map) {
            calls.add("get " + new TreeMap<>(map));
        }

        public void beforeCloseAction() {
            // Records whether the overlay is still attached when beforeClose runs, which pins down
            // the order of close steps.
            calls.add("beforeClose " + (page(activity) != null));
        }
    };
    private MainActivity activity;

    /**
     * Returns the last content child only if it is a FrameLayout whose first child is a WebView;
     * otherwise null. With no children, getChildAt(-1) gives null.
     */
    private static FrameLayout page(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        Object last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof FrameLayout && ((FrameLayout) last).getChildAt(0) instanceof WebView
                ? (FrameLayout) last : null;
    }

    /**
     * Each open restarts the app and registers the listener again, placing the page at (10, 20),
     * 300 by 400, with the given intercepted URL prefixes.
     */
    private WebView open(boolean closeButton, String... intercept) {
        activity = UnityMessages.startApp();
        QuestionnaireManager.registerWebListener(listener);
        QuestionnaireManager.open(activity, 10, 20, 300, 400, "https://survey.example.com/s101?role=r1",
                List.of(intercept), true, closeButton);
        return page(activity) == null ? null : (WebView) page(activity).getChildAt(0);
    }

    @Test
    public void openShowsThePageAtTheRectWithACloseControlWhenAsked() {
        WebView web = open(true);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page(activity).getLayoutParams();
        assertEquals(List.of(10, 20, 300, 400), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertEquals("https://survey.example.com/s101?role=r1", shadowOf(web).getLastLoadedUrl());
        // The close control is the overlay's last child, and clicking it runs beforeClose while
        // the page is still attached.
        Button close = (Button) page(activity).getChildAt(page(activity).getChildCount() - 1);
        close.performClick();
        assertNull(page(activity));
        assertEquals(List.of("beforeClose true"), calls);

        open(false);
        assertFalse(page(activity).getChildAt(page(activity).getChildCount() - 1) instanceof Button);
    }

    @Test
    public void pageActionsReachTheListener() throws Exception {
        WebView web = open(false, "https://game.example.com/reward");
        // The page-facing object is registered under "webBridge"; its methods are invoked by
        // reflection with a JSON string, as a script would.
        Object script = shadowOf(web).getJavascriptInterface("webBridge");
        for (String name : new String[]{"postAction", "getAction"}) {
            Method m = script.getClass().getMethod(name, String.class);
            m.setAccessible(true);
            m.invoke(script, "{\"type\":\"" + name + "\",\"count\":2}");
        }
        // A URL under an intercepted prefix is consumed and reported; any other URL is left to
        // load.
        assertTrue(shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "https://game.example.com/reward?item=gem&n=5"));
        assertFalse(shadowOf(web).getWebViewClient()
                .shouldOverrideUrlLoading(web, "https://survey.example.com/s101/next"));
        UnityMessages.waitFor(() -> calls.size() == 3);
        // The intercepted URL is reported first, with its query parameters plus the full url,
        // although the two script actions were invoked before it.
        assertEquals("get {item=gem, n=5, url=https://game.example.com/reward?item=gem&n=5}", calls.get(0));
        assertEquals("post {count=2, type=postAction}", calls.get(1));
        assertEquals("get {count=2, type=getAction}", calls.get(2));
    }

    @Test
    public void callbackAndReceiveBackReachThePage() {
        WebView web = open(false);
        QuestionnaireManager.callback(activity, "submit", "{\"ok\":true}");
        // The event name and JSON are passed as quoted string arguments, with the JSON's own
        // quotes escaped.
        assertEquals("webBridgeCallback(\"submit\", \"{\\\"ok\\\":true}\")",
                shadowOf(web).getLastEvaluatedJavascript());
        // While a page is open, receiveBack returns false and sends a "back" event to the page;
        // after close it returns true.
        assertFalse(QuestionnaireManager.receiveBack(activity));
        assertEquals("webBridgeCallback(\"back\", \"\")", shadowOf(web).getLastEvaluatedJavascript());
        QuestionnaireManager.close(activity);
        assertTrue(QuestionnaireManager.receiveBack(activity));
        assertFalse(QuestionnaireManager.interceptBack(activity));
    }

    @Test
    public void closeCallsBeforeCloseRemovesThePageThenTheCloseListeners() {
        WebView web = open(false);
        // Records overlay presence again, showing close listeners run only after the page is
        // removed.
        QuestionnaireManager.registerCloseListener(() -> {
            calls.add("closed " + (page(activity) != null));
            return Unit.INSTANCE;
        });
        QuestionnaireManager.close(activity);
        assertEquals(List.of("beforeClose true", "closed false"), calls);
        assertTrue(shadowOf(web).wasDestroyCalled());
        // A second close on an already closed page calls neither hook again.
        QuestionnaireManager.close(activity);
        assertEquals(2, calls.size());
    }

    @Test
    public void backKeyGoesToTheOpenPageFirst() {
        WebView web = open(false);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With history, back steps the WebView back; without it, back closes the page. Both are
        // handled before the SDK manager sees the key.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertNull(page(activity));
        assertTrue(ShadowLog.getLogsForTag("BtOneSDKManager").stream().noneMatch(l -> l.msg.equals("onKeyUp 4")));
        // With no page open the key is not handled here, and the SDK manager logs it as "onKeyUp
        // 4".
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertTrue(ShadowLog.getLogsForTag("BtOneSDKManager").stream().anyMatch(l -> l.msg.equals("onKeyUp 4")));
    }

    @Test
    public void openV4RefreshesUnansweredStatusAfterClose() throws Exception {
        HttpServer server = LocalServer.start(new QuestionnaireServer());
        QuestionnaireManager.setServerUrl(LocalServer.url(server));
        // The data store is cleared and then seeded with logic data at level 12, one survey whose
        // rule requires level 10 or more, and an unanswered status.
        QuestionnaireManager.dataStore.clearAll();
        QuestionnaireManager.dataStore.setLogicData("{\"gameId\":\"1001\",\"roleId\":\"r1\",\"level\":12}");
        QuestionnaireManager.dataStore.updateSurveyMeta(new Gson().fromJson(
                "[{\"surveyId\":\"s101\",\"jsonLogic\":\"{\\\">=\\\":[{\\\"var\\\":\\\"level\\\"},10]}\"}]",
                new TypeToken<List<SurveyMetaV4>>() { }.getType()));
        QuestionnaireManager.dataStore.updateSurveyStatus(Map.of("s101", false));
        QuestionnaireManager.setQuestionnaireCountCallback((done, left) -> calls.add(done + "/" + left));
        activity = UnityMessages.startApp();
        QuestionnaireManager.openV4(activity, 0, 0, 300, 400, "https://survey.example.com/s101", null, true, true, false);
        QuestionnaireManager.close(activity);
        // After the v4 page closes, the refreshed count arrives once through the callback.
        UnityMessages.waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("1/0"), calls);

        QuestionnaireManager.dataStore.updateSurveyStatus(Map.of("s101", false));
        QuestionnaireManager.open(activity, 0, 0, 300, 400, "https://survey.example.com/s101", null, true, true);
        QuestionnaireManager.close(activity);
        // A page opened with plain open triggers no refresh, so after 1.5 s the callback still has
        // only its single earlier entry.
        Thread.sleep(1500);
        assertEquals(1, calls.size());
        // Removes the callback and stops the server so they do not reach other tests.
        QuestionnaireManager.setQuestionnaireCountCallback(null);
        server.stop(0);
    }
}
