/*
 * Drives NoticeBoardManager directly against a local NoticeServer with Java listeners set, and
 * expects each result to reach a listener instead of being sent to Unity. The list named got
 * collects every listener callback in arrival order, and next returns the one entry a call
 * produced. A request the server cannot answer is delivered as a null result. tearDown clears the
 * wrap's static listeners and stops the server.
 */
package com.jalsania.notice;

import static com.norrinix.peng.gw.UnityMessages.sent;
import static com.norrinix.peng.gw.UnityMessages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalsania.notice.entity.GetNoticeBoardInfoParam;
import com.jalsania.notice.entity.OpenNoticeParam;
import com.jalsania.notice.entity.RequestNoticeParam;
import com.norrinix.peng.gw.UnityMessages;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import servers.LocalServer;
import servers.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeBoardManagerTest {
    /**
     * Listener results in arrival order; null entries are kept, so failed requests can be checked
     * with assertNull.
     */
    private final List<Object> got = new ArrayList<>();
    private HttpServer server;

    @After
    public void tearDown() {
        NoticeBoardWrap.setNoticeBoardListener(null);
        NoticeBoardWrap.setNoticeDetailListener(null);
        server.stop(0);
    }

    /**
     * Records the size before the call, waits until an entry is added, then returns the entry at
     * that old size, which is the one this call produced.
     */
    private Object next(Runnable call) {
        int before = got.size();
        call.run();
        waitFor(() -> got.size() > before);
        return got.get(before);
    }

    @Test
    public void listenerTakesTheReplies() throws Exception {
        server = LocalServer.start(new NoticeServer());
        Activity activity = UnityMessages.startApp();
        NoticeBoardManager m = NoticeBoardManager.INSTANCE;
        m.init(activity);
        m.setServerUrl(LocalServer.url(server), activity);
        m.setListener(new NoticeBoardListener() {
            public void onRequestResult(NoticeBoardEntity data) {
                got.add(data);
            }

            public void onGameLink(String data) {
                got.add(data);
            }
        });
        m.setNoticeDetailListener(new NoticeDetailListener() {
            public void onNoticeInfoResult(PopUpNetResultV6<HashMap<String, List<NoticeBoardItemV6>>> data) {
                got.add(data);
            }

            public void onNoticeDetailResult(PopUpNetResultV6<NoticeBoardDetail> data) {
                got.add(data);
            }
        });
        // Unity message count before any request; it must be unchanged at the end, showing the
        // listeners take the replies instead of Unity.
        int sentBefore = sent().size();

        RequestNoticeParam request = new RequestNoticeParam();
        request.setGameId("1001");
        // gameId 1001 is known to the server and yields item 101 under key "1"; gameId 9 yields a
        // null result.
        NoticeBoardEntity entity = (NoticeBoardEntity) next(() -> m.requestNoticeInfoV5(request));
        assertEquals(101, entity.getValue().get("1").get(0).getId());
        request.setGameId("9");
        assertNull(next(() -> m.requestNoticeInfoV5(request)));

        PopUpNetResultV6<?> info = (PopUpNetResultV6<?>) next(() -> m.getNoticeInfoByContentType(
                new GetNoticeBoardInfoParam("1001", "-1", "1", "-1", "", -1, "-1", "activity", "0")));
        assertTrue(((HashMap<?, ?>) info.getData()).containsKey("2"));
        // Detail 101 carries the server's title; the unknown id 999 yields null.
        PopUpNetResultV6<?> detail = (PopUpNetResultV6<?>) next(() -> m.queryNoticeBoardDetail("101"));
        assertEquals("停服维护公告", ((NoticeBoardDetail) detail.getData()).getTitle());
        assertNull(next(() -> m.queryNoticeBoardDetail("999")));

        OpenNoticeParam open = new OpenNoticeParam();
        // One item pointing at the server's page 101; open adds the pager as the last child of
        // content, and each page is a FrameLayout whose first child is the WebView.
        open.setItemList(List.of(new NoticeBoardItem(1, "new", 1, 1, 101, "t", LocalServer.url(server) + "notice/page/101", 0, 1)));
        m.open(open, activity);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup pager = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        WebView web = (WebView) ((FrameLayout) pager.getChildAt(0)).getChildAt(0);
        // A garvobex link is expected to reach onGameLink with the part after the scheme, here
        // "mail".
        assertEquals("mail", next(() -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "garvobex://mail")));
        assertEquals(sentBefore, sent().size());
    }
}
