/*
 * Tests NoticeBoardWrap's JSON-string entry points end to end. Requests go to a local
 * NoticeServer, and replies come back as Unity messages carrying msgkey, statusCode and value.
 * View calls build a ViewPager of WebView pages inside MainActivity's content view. setUp starts
 * the server, launches MainActivity, idles the main looper and points the wrap at the server
 * before any test call, and tearDown stops the server. Helpers build item lists as gson JSON, find
 * the pager and feed links to a page's WebViewClient.
 */
package com.jalsania.notice;

import static com.norrinix.peng.gw.UnityMessages.last;
import static com.norrinix.peng.gw.UnityMessages.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.jalsania.sdk.common.utils.ConvertUtils;
import com.jalsania.sdk.common.utils.webview.WebViewDialog;
import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import servers.LocalServer;
import servers.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeBoardWrapTest {
    private HttpServer server;
    private String url;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(new NoticeServer());
        url = LocalServer.url(server);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        NoticeBoardWrap.setServerUrl("{\"serverUrl\":\"" + url + "\"}");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the call and waits for its reply to Unity. */
    static JSONObject reply(String msgkey, Runnable call) {
        // Counts replies with this key before the call and waits for one more, so two calls
        // sharing a key such as noticeInfoV2 are told apart.
        long before = count(msgkey);
        call.run();
        UnityMessages.waitFor(() -> count(msgkey) > before);
        return last(msgkey);
    }

    static long count(String msgkey) {
        return sent().stream().filter(m -> msgkey.equals(m.optString("msgkey"))).count();
    }

    /**
     * Requires status 0, then parses value, which is itself a JSON string.
     */
    static JSONObject value(JSONObject reply) throws Exception {
        assertEquals(0, reply.getInt("statusCode"));
        return new JSONObject(reply.getString("value"));
    }

    @Test
    public void requestsReplyToUnity() throws Exception {
        JSONObject v4 = value(reply("noticeInfoV2", () -> NoticeBoardWrap.requestNoticeInfo(
                "{\"appCode\":\"pengw\",\"zoneId\":\"1\",\"langCode\":\"en\"}")));
        assertEquals("Maintenance notice", v4.getJSONArray("1").getJSONObject(0).getString("title"));
        assertEquals(102, v4.getJSONArray("2").getJSONObject(0).getInt("id"));
        // requestNoticeInfo is expected to send the same payload under noticeInfo as well.
        assertEquals(v4.toString(), new JSONObject(last("noticeInfo").getString("value")).toString());

        JSONObject v5 = value(reply("noticeInfoV2", () -> NoticeBoardWrap.requestNoticeInfoV5(
                "{\"gameId\":\"1001\",\"channelId\":\"2\"}")));
        // gameId 1001 with channel 2 yields two items under "1" and no key "2".
        assertEquals(2, v5.getJSONArray("1").length());
        assertFalse(v5.has("2"));

        JSONObject byJson = value(reply("noticeInfoV2", () -> NoticeBoardWrap.requestNoticeInfoV5ByJson(
                "{\"gameId\":\"1002\",\"langCode\":\"en\"}")));
        assertEquals("Welcome", byJson.getJSONArray("1").getJSONObject(0).getString("title"));

        JSONObject v6 = value(reply("noticeBoardInfoByContentType", () -> NoticeBoardWrap.getNoticeInfoByContentType(
                "{\"gameId\":\"1001\",\"zoneId\":\"1\",\"contentType\":\"activity\"}"))).getJSONObject("data");
        assertEquals("新服开启活动", v6.getJSONArray("2").getJSONObject(0).getString("title"));
        assertFalse(v6.has("1"));

        JSONObject detail = value(reply("noticeBoardDetail", () -> NoticeBoardWrap.queryNoticeBoardDetail(
                "{\"id\":\"101\",\"langCode\":\"en\"}"))).getJSONObject("data");
        assertEquals("Maintenance notice", detail.getString("title"));
        // The detail URL is the server page URL with the request's langCode appended as a query.
        assertEquals(url + "notice/page/101?langCode=en", detail.getString("url"));
    }

    @Test
    public void failuresGiveMinusOne() throws Exception {
        // langCode fr gets status -1 and no noticeInfo message at all.
        JSONObject empty = reply("noticeInfoV2", () -> NoticeBoardWrap.requestNoticeInfo(
                "{\"appCode\":\"pengw\",\"langCode\":\"fr\"}"));
        assertEquals(-1, empty.getInt("statusCode"));
        assertNull(last("noticeInfo"));
        // Three kinds of failure must each give status -1 and an empty value: ids the server
        // doesn't know, a server replying with cut-off JSON, and a path under the server that
        // doesn't exist.
        allFail("9", "999");
        HttpServer bad = LocalServer.start(e -> LocalServer.replyJson(e, 200, "{\"code\":0,"));
        NoticeBoardWrap.setServerUrl("{\"serverUrl\":\"" + LocalServer.url(bad) + "\"}");
        allFail("1001", "101");
        bad.stop(0);
        NoticeBoardWrap.setServerUrl("{\"serverUrl\":\"" + url + "none/\"}");
        allFail("1001", "101");
    }

    private static void allFail(String game, String id) throws Exception {
        // Both list requests take the same gameId JSON.
        String q = "{\"gameId\":\"" + game + "\"}";
        for (JSONObject r : new JSONObject[]{
                reply("noticeInfoV2", () -> NoticeBoardWrap.requestNoticeInfoV5(q)),
                reply("noticeBoardInfoByContentType", () -> NoticeBoardWrap.getNoticeInfoByContentType(q)),
                reply("noticeBoardDetail", () -> NoticeBoardWrap.queryNoticeBoardDetail("{\"id\":\"" + id + "\"}"))}) {
            assertEquals(-1, r.getInt("statusCode"));
            assertEquals("", r.getString("value"));
        }
    }

    String items(int... ids) {
        List<NoticeBoardItem> list = new ArrayList<>();
        for (int id : ids) {
            // Each item's page is the server's notice/page/<id>, titled "t" plus the id, with the
            // id also passed as the last argument.
            list.add(new NoticeBoardItem(1, "new", 1, 1, id, "t" + id, url + "notice/page/" + id, 0, id));
        }
        return new Gson().toJson(list);
    }

    ViewPager pager() {
        ViewGroup content = app.get().findViewById(android.R.id.content);
        // The pager is added alongside the activity's own views, so it is searched for by type;
        // null means no view is open.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) content.getChildAt(i);
            }
        }
        return null;
    }

    static WebView page(FrameLayout frame) {
        return (WebView) frame.getChildAt(0);
    }

    Set<String> pageUrls() {
        // A set, because page order is not checked.
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < pager().getChildCount(); i++) {
            urls.add(shadowOf(page((FrameLayout) pager().getChildAt(i))).getLastLoadedUrl());
        }
        return urls;
    }

    void open(int... ids) throws Exception {
        // x, y, width and height become the pager's margins and size; the item list goes in as a
        // JSON string.
        NoticeBoardWrap.openNoticeView(new JSONObject().put("x", 10).put("y", 20).put("width", 300)
                .put("height", 200).put("noticeBoardItemList", items(ids)).toString());
        idle();
    }

    @Test
    public void viewShowsOnePagePerItem() throws Exception {
        // A 7x5 PNG serves as the loading image; each page frame's second child shows it, and
        // width 7 proves it was read from this file.
        File png = new File(app.get().getCacheDir(), "loading.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NoticeBoardWrap.setNoticeLoadingImage("{\"imagePath\":\"" + png + "\"}");
        open(101, 102);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pager().getLayoutParams();
        assertEquals(List.of(10, 20, 300, 200), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertEquals(Set.of(url + "notice/page/101", url + "notice/page/102"), pageUrls());
        FrameLayout frame = (FrameLayout) pager().getChildAt(0);
        Bitmap loading = ((BitmapDrawable) ((ImageView) frame.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(7, loading.getWidth());
        // The page's script calls the bridge on its own thread.
        Object bridge = shadowOf(page(frame)).getJavascriptInterface("noticeBridge");
        // setAccessible lets reflection call the method even when the bridge's class is not
        // public.
        Method finish = bridge.getClass().getMethod("onFinishLoading");
        finish.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        Thread script = new Thread(() -> {
            try {
                finish.invoke(bridge);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        script.start();
        script.join();
        // The off-thread call must not throw, yet the loading image stays visible until the looper
        // idles, so hiding it is posted to the main thread.
        assertNull(thrown[0]);
        assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
        idle();
        assertEquals(View.INVISIBLE, frame.getChildAt(1).getVisibility());

        // switchNotice takes the list as a quoted string inside JSON; the old pages are destroyed
        // and replaced by the new list.
        NoticeBoardWrap.switchNotice("{\"noticeBoardItemList\":" + JSONObject.quote(items(201)) + "}");
        idle();
        assertEquals(Set.of(url + "notice/page/201"), pageUrls());
        assertTrue(shadowOf(page(frame)).wasDestroyCalled());
        frame = (FrameLayout) pager().getChildAt(0);

        // The signed int equals 0xFF000000, as the assert shows, and the color goes to the page's
        // WebView.
        NoticeBoardWrap.setNoticeBackgroundColor("{\"backgroundColor\":-16777216}");
        assertEquals(0xFF000000, shadowOf(page(frame)).getBackgroundColor());
        // These three calls take effect after idle: new margins and size, an outline radius
        // converted from dp to px with clipping on, and elevation 100.
        NoticeBoardWrap.resetSize("{\"x\":0,\"y\":5,\"width\":100,\"height\":50}");
        NoticeBoardWrap.setRadius("{\"radius\":8}");
        NoticeBoardWrap.fixViewLevel("");
        idle();
        lp = (FrameLayout.LayoutParams) pager().getLayoutParams();
        assertEquals(List.of(0, 5, 100, 50), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        Outline outline = new Outline();
        pager().getOutlineProvider().getOutline(pager(), outline);
        assertEquals(ConvertUtils.dp2px(8), outline.getRadius(), 0f);
        assertTrue(pager().getClipToOutline());
        assertEquals(100f, pager().getElevation(), 0f);

        // Activity pause and resume are expected to be forwarded to the page WebViews.
        app.pause();
        assertTrue(shadowOf(page(frame)).wasOnPauseCalled());
        app.resume();
        assertTrue(shadowOf(page(frame)).wasOnResumeCalled());

        // Closing removes the pager from content and destroys its pages.
        NoticeBoardWrap.closeNoticeView("");
        idle();
        assertNull(pager());
        assertTrue(shadowOf(page(frame)).wasDestroyCalled());
    }

    /**
     * Opens page 101 if no view is open; true means the wrap handled the link, false means the
     * WebView loads it itself.
     */
    boolean link(String link) throws Exception {
        if (pager() == null) {
            open(101);
        }
        WebView web = page((FrameLayout) pager().getChildAt(0));
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    /** The URL that the newest in-app page dialog loads. */
    static String dialogUrl() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewDialog && dialog.isShowing());
        // The dialog's content holds its WebView as the first child.
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void linksFromAPage() throws Exception {
        // A garvobex link sends a noticeLink message whose url is the part after the scheme.
        assertTrue(link("garvobex://mail"));
        assertEquals("mail", last("noticeLink").getString("url"));

        // type=1 opens the URL-decoded target in the in-app WebViewDialog.
        assertTrue(link("btopenurl://type=1&url=https%3A%2F%2Fwww.example.com%2Fevent%3Fa%3D1"));
        assertEquals("https://www.example.com/event?a=1", dialogUrl());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/shop"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // Registers an activity for the VIEW intent so type=2 has an external target to start.
        shadowOf(app.get().getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(link("btopenurl://type=2&url=https://www.example.com/shop"));
        Intent started = shadowOf(app.get().getApplication()).getNextStartedActivity();
        assertEquals(view.getAction(), started.getAction());
        assertEquals(view.getData(), started.getData());

        // Plain web links are not handled, so the page loads them itself.
        assertFalse(link("https://www.example.com/page"));
    }

    @Test
    public void btopenurlRepairsScheme() throws Exception {
        // A missing colon after http or https is restored, and a URL with no scheme gets https.
        link("btopenurl://type=1&url=http//www.example.com/a");
        assertEquals("http://www.example.com/a", dialogUrl());
        link("btopenurl://type=1&url=https//www.example.com/b");
        assertEquals("https://www.example.com/b", dialogUrl());
        link("btopenurl://type=1&url=www.example.com/c");
        assertEquals("https://www.example.com/c", dialogUrl());
    }
}
