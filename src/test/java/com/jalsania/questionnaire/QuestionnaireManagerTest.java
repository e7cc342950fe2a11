/*
 * Tests drive QuestionnaireManager's static entry points the way Unity would, then check the
 * messages it sends to Unity and the answered/unanswered counts it reports. Each test points the
 * manager at a local questionnaire server through setServerUrl, and some tests wrap that server's
 * handler to fail, empty or hold back chosen requests. setUp installs a count callback that
 * appends "answered/unanswered" strings to counts, and tests compare the whole history. list() and
 * register() block until the message or first count they expect arrives. tearDown stops every
 * server opened through start().
 */
package com.jalsania.questionnaire;

import static com.norrinix.peng.gw.UnityMessages.sent;
import static com.norrinix.peng.gw.UnityMessages.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.Gson;
import com.jalsania.questionnaire.model.SurveyListReq;
import com.norrinix.peng.gw.UnityMessages;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import servers.LocalServer;
import servers.QuestionnaireServer;

/** QuestionnaireManager's jobs as Unity calls them, against the local questionnaire server. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireManagerTest {
    // Game 1001: r1 answered s101, r2 answered s101 and s102; s104's rule gives the level itself.
    private static final String R1 = "{\"gameId\":\"1001\",\"roleId\":\"r1\",\"zoneId\":\"z1\",\"lang\":\"en\",\"level\":20,\"vip\":1}";
    /**
     * Replaces every "r1", but only the role id in R1 contains it, so R2 differs from R1 in its
     * role alone.
     */
    private static final String R2 = R1.replace("r1", "r2");
    /**
     * The count callback appends here while the test polls it through waitFor, so the two may not
     * run on the same thread; a copy-on-write list needs no locking for that.
     */
    private final List<String> counts = new CopyOnWriteArrayList<>();
    /**
     * Every server opened through start(), so tearDown can stop all of them; setServerUrl removes
     * one early to get an address nothing listens on.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnityMessages.startApp();
        // Each report becomes one entry such as "1/2", so the list keeps the order and number of
        // reports as well as their values.
        QuestionnaireManager.setQuestionnaireCountCallback((answered, unanswered) -> counts.add(answered + "/" + unanswered));
    }

    @After
    public void tearDown() {
        // A delay of 0 stops each server without waiting for exchanges still in progress.
        servers.forEach(s -> s.stop(0));
    }

    private String start(HttpHandler handler) throws Exception {
        HttpServer server = LocalServer.start(handler);
        servers.add(server);
        return LocalServer.url(server);
    }

    /** Makes the call, then returns the questionnaire list it sends to Unity. */
    private JSONObject list(Runnable call) {
        // The first message sent after the call will sit at this index, even if more messages
        // follow it.
        int before = sent().size();
        call.run();
        waitFor(() -> sent().size() > before);
        // Takes the first new message, not the last, so a later message cannot replace the reply
        // under test.
        JSONObject m = sent().get(before);
        assertEquals("questionnaireList", m.optString("msgkey"));
        return m;
    }

    private static String reply(JSONObject m) {
        // A reply with no data gives an empty string, so a failure that carries nothing reads "-1
        // " with a trailing space.
        return m.optInt("statusCode") + " " + m.optString("data");
    }

    private void register(String logic) {
        // Sets the delay to 0 before registering, so the first count arrives without a wait.
        QuestionnaireManager.setDefaultDelaySecondV4(0);
        QuestionnaireManager.registerQuestionnaireCallbackWithFilter(logic);
        // Waiting for exactly one entry assumes each test registers once and starts with counts
        // empty.
        waitFor(() -> counts.size() == 1);
    }

    private void report(String logic) {
        QuestionnaireManager.reportPlayerStatusChange(logic);
    }

    @Test
    public void setServerUrl() throws Exception {
        // Starts a server and stops it at once, which leaves a URL that refuses connections.
        String stopped = start(new QuestionnaireServer());
        // Removing the server from the list keeps tearDown from stopping it a second time.
        servers.remove(0).stop(0);
        QuestionnaireManager.setServerUrl(stopped);
        // The failed request still sends a questionnaireList message to Unity, with status -1 and
        // no data.
        assertEquals("-1 ", reply(list(() -> QuestionnaireManager.requestQuestionInfoV4(R1))));

        // The address as given ends with "/".
        QuestionnaireManager.setServerUrl(start(new QuestionnaireServer()));
        // R1 (zone z1, level 20, vip 1, has answered s101) gets s102 and s103 as its unanswered
        // list.
        JSONObject m = list(() -> QuestionnaireManager.requestQuestionInfoV4(R1));
        assertEquals(0, m.getInt("statusCode"));
        assertEquals("[{\"surveyId\":\"s102\",\"title\":\"Member survey\",\"url\":\"https://survey.example.com/s102\"},"
                + "{\"surveyId\":\"s103\",\"title\":\"Zone event survey\",\"url\":\"https://survey.example.com/s103\"}]",
                m.getString("data"));
    }

    @Test
    public void surveyListSpreadsAndSavesTheServerDelay() throws Exception {
        QuestionnaireManager.setServerUrl(start(new QuestionnaireServer()));
        // Nothing saved yet: the default applies, and 0 means no delay.
        QuestionnaireManager.setDefaultDelaySecond(0);
        // Gson fills SurveyListReq by field name, so these JSON keys must match its fields.
        SurveyListReq req = new Gson().fromJson("{\"gameId\":\"1002\",\"roleId\":\"r1\",\"zoneId\":\"z1\",\"lang\":\"en\"}", SurveyListReq.class);
        JSONObject m = list(() -> QuestionnaireManager.surveyList(activity, req));
        assertEquals("0 [{\"surveyId\":\"s201\",\"title\":\"Returning player survey\",\"url\":\"https://survey.example.com/s201\"}]", reply(m));
        // Game 1002's delaySecond, kept for the next call's spread.
        assertEquals(300, QuestionnaireManager.readDelayRequest(activity));
    }

    @Test
    public void requestQuestionInfoV4FailuresAndEmptyListResync() throws Exception {
        // The wrapping handler answers only the list path itself, with code 0 and no data, while
        // noData is set; every other request goes to the real server.
        QuestionnaireServer real = new QuestionnaireServer();
        // A one-element array lets the handler lambda see each change the test makes to the flag.
        boolean[] noData = {false};
        QuestionnaireManager.setServerUrl(start(e -> {
            if (noData[0] && e.getRequestURI().getPath().equals("/v4/survey/list")) {
                LocalServer.replyJson(e, 200, "{\"code\":0}");
            } else {
                real.handle(e);
            }
        }));
        // Game 9999 is unknown to the server, so the reply is -1 with no data.
        assertEquals("-1 ", reply(list(() -> QuestionnaireManager.requestQuestionInfoV4("{\"gameId\":\"9999\"}"))));

        register(R1);
        // Switching the role to r2 adds a second count, 1/2, before any server status for r2 is
        // known.
        report(R2);
        // Each empty list starts a sync at once (the next poll is 600 s away), for the current
        // role r2, who has answered s102.
        noData[0] = true;
        // With data missing, the manager answers -1 with an empty list and starts the sync that
        // gives the third count, 2/1.
        assertEquals("-1 []", reply(list(() -> QuestionnaireManager.requestQuestionInfoV4(R1))));
        waitFor(() -> counts.size() == 3);
        // Clearing the flag sends later list requests to the real server again.
        noData[0] = false;
        // No survey of game 1001 fits this player.
        String none = "{\"gameId\":\"1001\",\"roleId\":\"r1\",\"zoneId\":\"z9\",\"level\":1}";
        // An empty list with status 0 also starts a sync, which gives the fourth count; r2's
        // answers still apply, so it is 2/1 again.
        assertEquals("0 []", reply(list(() -> QuestionnaireManager.requestQuestionInfoV4(none))));
        waitFor(() -> counts.size() == 4);
        assertEquals("[1/2, 1/2, 2/1, 2/1]", counts.toString());
    }

    @Test
    public void registerCountsAnsweredAndUnansweredMatches() throws Exception {
        QuestionnaireManager.setServerUrl(start(new QuestionnaireServer()));
        register(R1);
        // s101 answered; s102, s103 not; s104's rule gives 20, not true.
        assertEquals("[1/2]", counts.toString());
    }

    @Test
    public void reportPlayerStatusChangeRecountsByTheRules() throws Exception {
        QuestionnaireManager.setServerUrl(start(new QuestionnaireServer()));
        register(R1);
        // Level 5 in zone z9: no rule is true (s104 gives 5).
        report("{\"gameId\":\"1001\",\"roleId\":\"r1\",\"zoneId\":\"z9\",\"level\":5,\"vip\":0}");
        // Level 10 in zone z2: s101 (answered) and s103 match, s102 does not.
        report("{\"gameId\":\"1001\",\"roleId\":\"r1\",\"zoneId\":\"z2\",\"level\":10,\"vip\":0}");
        // One count each: 1/2 from register, 0/0 for zone z9 at level 5, 1/1 for zone z2 at level
        // 10.
        assertEquals("[1/2, 0/0, 1/1]", counts.toString());
    }

    @Test
    public void failedStatusRequestIsRetried() throws Exception {
        QuestionnaireServer real = new QuestionnaireServer();
        AtomicInteger statusCalls = new AtomicInteger();
        QuestionnaireManager.setServerUrl(start(e -> {
            // Only the first status request gets a 500; incrementAndGet counts every status
            // request, including the retry.
            if (e.getRequestURI().getPath().equals("/v4/survey/status") && statusCalls.incrementAndGet() == 1) {
                LocalServer.replyJson(e, 500, "{}");
            } else {
                real.handle(e);
            }
        }));
        register(R1);
        // The failed first call is not reported; the one count comes from the retried request.
        assertEquals("[1/2]", counts.toString());
        assertEquals(2, statusCalls.get());
    }

    @Test
    public void updateUnansweredSurveysRefreshesForTheCurrentRoleOnly() throws Exception {
        QuestionnaireServer real = new QuestionnaireServer();
        // An array holds a latch that can be swapped: a zero latch lets requests through at once,
        // and a 1-count latch holds them until countDown.
        CountDownLatch[] gate = {new CountDownLatch(0)};
        // Counted after the real handler returns, so a rise means a reply was fully written.
        AtomicInteger served = new AtomicInteger();
        QuestionnaireManager.setServerUrl(start(e -> {
            try {
                // Each request reads gate[0] when it arrives, so only requests made after the swap
                // are held.
                gate[0].await();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            real.handle(e);
            served.incrementAndGet();
        }));
        register(R1);

        // The role changes back to r1 while r2's status is asked: r2's reply is dropped.
        gate[0] = new CountDownLatch(1);
        report(R2);
        // The status request for r2 is made here and held at the gate while the role changes back
        // to r1.
        QuestionnaireManager.updateUnansweredSurveys(true);
        report(R1);
        int before = served.get();
        // Releases the held r2 request only after the role is r1 again.
        gate[0].countDown();
        waitFor(() -> served.get() > before);
        // Gives a late count from r2's dropped reply time to show up before the history is
        // checked.
        Thread.sleep(500);
        // Three counts, all 1/2: register, report R2 and report R1; r2's late reply added none.
        assertEquals("[1/2, 1/2, 1/2]", counts.toString());

        // For the current role r2 the refresh finds s102 answered.
        report(R2);
        QuestionnaireManager.updateUnansweredSurveys(true);
        waitFor(() -> counts.size() == 5);
        // The fourth count, 1/2, comes from report(R2); the fifth, 2/1, comes from the refresh,
        // which finds s102 answered for r2.
        assertEquals("[1/2, 1/2, 1/2, 1/2, 2/1]", counts.toString());
    }
}
