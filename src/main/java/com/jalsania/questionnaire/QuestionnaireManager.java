/*
 * Runs the questionnaire feature from one set of static state: a repository for network calls, a
 * shared survey data store, a sync task manager and optional listeners.
 * registerQuestionnaireCallbackWithFilter resets the store, saves the player's logic data and
 * starts a metadata sync. When that sync reports ready, each survey's JsonLogic rule is evaluated
 * against the logic data, and the counts of answered and unanswered matching surveys go to the
 * count callback. reportPlayerStatusChange repeats that evaluation on the metas already held. The
 * list requests report their JSON to a registered listener or to BTQuestionnaireWrap, and openV4
 * refreshes unanswered status after the web page closes.
 */
package com.jalsania.questionnaire;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.jalsania.android.webview.bridge.WebBridgeManager;
import com.jalsania.android.webview.bridge.unity.WebBridgeListener;
import com.jalsania.questionnaire.model.QuestionnaireRepository;
import com.jalsania.questionnaire.model.QuestionnaireResp;
import com.jalsania.questionnaire.model.SurveyDataStore;
import com.jalsania.questionnaire.model.SurveyListReq;
import com.jalsania.questionnaire.model.SurveyListResp;
import com.jalsania.questionnaire.model.SurveyMetaV4;
import com.jalsania.questionnaire.model.SurveyMetaV4Req;
import com.jalsania.questionnaire.model.SurveyMetaV4Resp;
import com.jalsania.questionnaire.model.SurveyStatusV4Req;
import com.jalsania.questionnaire.model.SurveyStatusV4Resp;
import com.jalsania.sdk.common.utils.SPUtils;
import com.jalsania.sdk.common.utils.ThreadUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.jamsesso.jsonlogic.JsonLogic;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import okhttp3.Request;

import org.json.JSONObject;

/**
 * Every member is static, so all callers share one repository, store, task manager and pair of
 * listeners.
 */
public class QuestionnaireManager {
    private static final String TAG = "BTQuestionnaireWrap";

    /**
     * Handles every network call made here; setServerUrl sets its base address.
     */
    private final static QuestionnaireRepository mRepository = QuestionnaireRepository.getInstance();

    /**
     * Used only by surveyList, to pick a random delay below the stored bound.
     */
    private final static Random mRandom = new Random();
    /**
     * Key in the SP_FILE_NAME preferences file that holds the last delaySecond returned by a
     * legacy survey list reply.
     */
    public static final String SP_KEY_DELAY_SECOND = "delaySecond";

    public static final String SP_FILE_NAME = "Bt-Questionnaire";

    /**
     * When null, notifyQuestionnaireList sends results to BTQuestionnaireWrap instead.
     */
    private static QuestionnaireListener listener;
    /**
     * Receives the answered and unanswered counts from processLogicAndCallbackResult; while null,
     * the counts are computed and then dropped.
     */
    private static IQuestionnaireCountCallback questionnaireCountCallback;
    /**
     * Upper bound in seconds for surveyList's random delay when no value is saved; with 600 the
     * delay falls between 0 and 599 seconds.
     */
    private static int defaultDelaySecond = 600;
    /**
     * Holds the logic data, survey metas and answer status, which are read by filtering, status
     * refresh and the sync-ready listener.
     */
    public static final SurveyDataStore dataStore = SurveyDataStore.getInstance();
    /**
     * Runs the V4 metadata and status sync; its polling interval comes from
     * setDefaultDelaySecondV4 and from delaySecond in meta replies.
     */
    private static SurveyTaskManager surveyTaskManager = new SurveyTaskManager();
    /**
     * Parses logic data and survey info into generic maps and lists.
     */
    private static Gson mGson = new Gson();

    public static int getDefaultDelaySecond() {
        return defaultDelaySecond;
    }

    /**
     * Only affects readDelayRequest when nothing is saved; a value already stored is left
     * unchanged.
     */
    public static void setDefaultDelaySecond(int defaultDelaySecond) {
        QuestionnaireManager.defaultDelaySecond = defaultDelaySecond;
    }

    /**
     * 设置问卷服务器地址
     *
     * @param url 服务器地址
     */
    public static void setServerUrl(String url) {
        Log.d(TAG, "QuestionnaireManager setServerUrl = " + url);
        // Removes one trailing slash only, so "a/b/" becomes "a/b" and "a/b//" becomes "a/b/";
        // null is passed through unchanged.
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.lastIndexOf("/"));
        }
        mRepository.setServerUrl(url);
    }

    /**
     * 游戏状态变更上报问卷结论
     *
     * @param logicData 变更数据
     */
    public static void reportPlayerStatusChange(String logicData) {
        Log.d(TAG, "QuestionnaireManager updateLogicDate logicData = " + logicData);
        // Stored first so later sync callbacks and status refreshes read the newest data.
        dataStore.setLogicData(logicData);
        // Evaluates only the metas already in the store; no request is sent.
        processLogicAndCallbackResult(logicData);
    }

    /**
     * 使用完整的数据发起请求
     *
     * @param logicData 变更数据
     */
    public static void registerQuestionnaireCallbackWithFilter(String logicData) {
        Log.d(TAG, "QuestionnaireManager startTask logicData = " + logicData);
        // The running sync is cancelled before the clear, so an old task cannot refill the store
        // after it is reset; the new logic data is then stored for the ready listener to read.
        surveyTaskManager.cancelSurveySyncTask();
        dataStore.clearAll();
        dataStore.setLogicData(logicData);

        // A parse failure yields an empty request rather than an exception.
        SurveyMetaV4Req metaV4Req = json2MetaV4Req(logicData);

        surveyTaskManager.setOnSurveyDataReadyListener(new OnSurveyDataReadyListener() {
            @Override
            public void onReady() {
                // Reads the store when the sync is ready instead of reusing the argument, so data
                // from a later reportPlayerStatusChange is used.
                String logicData = dataStore.getLogicData();
                if (logicData != null) {
                    processLogicAndCallbackResult(logicData);
                }
            }
        });
        surveyTaskManager.startSurveySyncTask(metaV4Req);
    }


    /**
     * Restarts the sync with the stored logic data when a V4 list reply is empty; does nothing
     * when no logic data is stored.
     */
    private static void handleEmptyListAndNotifyGame() {
        String logicData = dataStore.getLogicData();
        if (TextUtils.isEmpty(logicData)) {
            Log.d(TAG, "handleEmptyListAndNotifyGame logicData==null");
            return;
        }
        // 取消任务，立即执行
        surveyTaskManager.cancelSurveySyncTask();
        SurveyMetaV4Req metaV4Req = json2MetaV4Req(logicData);

        // Passing true sets this restart apart from the plain start in
        // registerQuestionnaireCallbackWithFilter.
        surveyTaskManager.startSurveySyncTask(metaV4Req, true);
    }

    /**
     * Sends the sizes of the two filtered lists: for example 5 metas, of which 3 pass their rules
     * and 1 is answered, gives the callback (1, 2).
     */
    private static void processLogicAndCallbackResult(String logicData) {
        Pair<List<SurveyMetaV4>, List<SurveyMetaV4>> surveyMetaPair = filterSurveysByChangedConditions(logicData);
        List<SurveyMetaV4> answeredMetas = surveyMetaPair.first;
        List<SurveyMetaV4> unAnsweredMetas = surveyMetaPair.second;

        int answeredSize = answeredMetas.size();
        int unAnsweredSize = unAnsweredMetas.size();
        IQuestionnaireCountCallback countCallback = QuestionnaireManager.getQuestionnaireCountCallback();
        if (countCallback != null) {
            countCallback.onQuestionnaireListReceived(answeredSize, unAnsweredSize);
        }
    }

    /**
     * Uses the repository's serialization Gson so field names match the request class; an
     * exception is replaced by an empty request, but Gson returns null for null input, which is
     * why the status task checks for null.
     */
    private static SurveyMetaV4Req json2MetaV4Req(String jsonStr) {
        SurveyMetaV4Req metaV4Req;
        try {
            Gson gson = QuestionnaireRepository.getInstance().getSerializationGson();
            metaV4Req = gson.fromJson(jsonStr, SurveyMetaV4Req.class);
        } catch (Exception e) {
            Log.e(TAG, "json2MetaV4Req error stack = " + Log.getStackTraceString(e));
            metaV4Req = new SurveyMetaV4Req();
        }
        return metaV4Req;
    }


    /**
     * Asks the server whether the surveys not yet answered have since been answered. It needs both
     * metas and status already in the store, builds a status request from the stored logic data,
     * and runs a blocking retry off the caller's thread. The result is dropped if the role changed
     * meanwhile; otherwise it is stored and, when requested, the counts are reported again.
     */
    public static void updateUnansweredSurveys(boolean needCallbackAfterUpdateStatus) {
        List<SurveyMetaV4> surveyMetaV4s = dataStore.getSurveyMeta();
        if (!hasCurrentSurveyRoundCompleted()) {
            Log.d(TAG, "updateUnansweredSurveys 废弃请求丢弃");
            return;
        }

        // An empty list means every stored survey is answered, so there is nothing to refresh.
        List<String> unAnsweredSurveyIds = SurveyTaskManagerKt.metaLists2UnansweredSurveyIds(surveyMetaV4s);
        if (unAnsweredSurveyIds == null || unAnsweredSurveyIds.isEmpty()) {
            Log.d(TAG, "updateUnansweredSurveys 未答问卷ids为空，废弃请求丢弃");
            return;
        }
        String logicData = dataStore.getLogicData();
        SurveyMetaV4Req metaV4Req = json2MetaV4Req(logicData);
        // Game, role, zone and language come from the same logic data the metas were fetched with,
        // so the status query matches them.
        SurveyStatusV4Req statusReq = new SurveyStatusV4Req()
                .setSurveyIds(unAnsweredSurveyIds)
                .setGameId(metaV4Req.getGameId())
                .setRoleId(metaV4Req.getRoleId())
                .setZoneId(metaV4Req.getZoneId())
                .setLang(metaV4Req.getLang());
        // The blocking retry must not run on the caller's thread; openV4 calls this method from a
        // delayed single-thread task.
        ThreadUtils.executeByGlobalExecutor(() -> {
            SurveyStatusV4Resp statusV4Resp = surveyTaskManager.executeSurveyStatusWithRetryBlocking(statusReq);
            if (statusV4Resp != null) {
                // Read again after the wait, because the logic data may have been replaced while
                // the request ran.
                final String latestLogicData = dataStore.getLogicData();
                SurveyMetaV4Req req = json2MetaV4Req(latestLogicData);
                // Role guard: a request made for role "A" whose reply arrives after the logic data
                // switched to role "B" is discarded, so one role's status is not written into
                // another's store.
                if (req == null || !Objects.equals(metaV4Req.getRoleId(), req.getRoleId())) {
                    return;
                }
                dataStore.updateSurveyStatus(statusV4Resp.getStatusMap());
                // openV4 passes true so that closing the questionnaire page reports fresh counts.
                if (needCallbackAfterUpdateStatus) {
                    processLogicAndCallbackResult(latestLogicData);
                }
            }
        });
    }

    /**
     * True only when the store holds at least one meta and a non-empty status map; until then,
     * status refreshes and empty-list restarts are dropped.
     */
    private static boolean hasCurrentSurveyRoundCompleted() {
        List<SurveyMetaV4> surveyMetaV4s = dataStore.getSurveyMeta();
        Map<String, Boolean> surveyStatusMap = dataStore.getSurveyStatus();
        if (surveyMetaV4s == null || surveyMetaV4s.isEmpty()) {
            Log.d(TAG, "updateUnansweredSurveys return1");
            return false;
        }
        if (surveyStatusMap == null || surveyStatusMap.isEmpty()) {
            Log.d(TAG, "updateUnansweredSurveys return2");
            return false;
        }
        return true;
    }

    /**
     * Shared evaluator; each meta's rule text is applied to the parsed logic data.
     */
    private static final JsonLogic jsonLogic = new JsonLogic();


    /**
     * 获取问卷列表
     *
     * @return Item1 答过的问卷列表，Item2 没有答的问卷列表
     */
    private static Pair<List<SurveyMetaV4>, List<SurveyMetaV4>> filterSurveysByChangedConditions(String logicData) {
        // Parsed into generic maps so JsonLogic can resolve "var" paths; for example {"level":12}
        // with the rule {">":[{"var":"level"},10]} yields true.
        Object data = mGson.fromJson(logicData, Object.class);
        List<SurveyMetaV4> surveyMetaV4s = dataStore.getSurveyMeta();

        List<SurveyMetaV4> filteredMetas = new ArrayList<>();
        for (SurveyMetaV4 metaV4 : surveyMetaV4s) {
            String logicText = metaV4.getJsonLogic();
            try {
                Object obj = jsonLogic.apply(
                        logicText,
                        data);
                Log.d(TAG, "filterSurveysByChangedConditions logicText = " + logicText + ", dataLogic = " + logicData + ", result = " + obj);
                // Only a Boolean true selects a survey; truthy results such as 1 or a non-empty
                // string do not.
                if (Objects.equals(obj, true)) {
                    filteredMetas.add(metaV4);
                }
            } catch (Exception e) {
                // A rule that fails to parse or evaluate drops only its own survey, and the loop
                // goes on.
                Log.e(TAG, "filterSurveysByChangedConditions stack = " + Log.getStackTraceString(e));
            }
        }

        Log.d(TAG, "filterSurveysByChangedConditions surveyMetaV4s 所有问卷列表 = " + surveyMetaV4s);
        Log.d(TAG, "filterSurveysByChangedConditions surveyMetaV4s 筛选出的问卷列表 = " + filteredMetas);
        // Both lists are drawn from filteredMetas and split by the answer status held in the
        // store.
        return Pair.create(
                dataStore.getAnsweredSurveys(filteredMetas),
                dataStore.getUnansweredSurveys(filteredMetas)
        );
    }

    /**
     * Wraps the repository status call. A transport error, an unparsed reply, a non-zero code,
     * missing data, or a null or empty status map each lead to onResult(null), so a non-null
     * result always carries a non-empty map.
     */
    public static void surveyStatusV4(SurveyStatusV4Req statusReq, StatusV4Listener listener) {
        Log.d(TAG, "surveyStatusV4");
        mRepository.surveyStatusV4(statusReq, new QuestionnaireRepository.ResultCallback<QuestionnaireResp<SurveyStatusV4Resp>>() {
            @Override
            public void onError(Request request, Exception e) {
                Log.d(TAG, "surveyStatusV4 request = " + request + " \n onError = " + e.getMessage());
                // This listener is the method's StatusV4Listener parameter, which shadows the
                // static QuestionnaireListener field.
                listener.onResult(null);
            }

            @Override
            public void onResponse(QuestionnaireResp<SurveyStatusV4Resp> response) {
                Log.d(TAG, "surveyStatusV4 onResponse = " + response);
                if (response == null) {
                    Log.e(TAG, "surveyStatusV4 解析json错误");
                    listener.onResult(null);
                    return;
                }
                if (response.getCode() != 0) {
                    Log.w(TAG, "surveyStatusV4 code != 0");
                    listener.onResult(null);
                    return;
                }
                SurveyStatusV4Resp statusV4Resp = response.getData();
                if (statusV4Resp == null) {
                    Log.w(TAG, "surveyStatusV4 data == null");
                    listener.onResult(null);
                    return;
                }
                Map<String, Boolean> statusMap = statusV4Resp.getStatusMap();
                if (statusMap == null) {
                    Log.w(TAG, "surveyStatusV4 statusMap == null");
                    listener.onResult(null);
                    return;
                }
                if (statusMap.isEmpty()) {
                    Log.w(TAG, "surveyStatusV4 statusMap isEmpty");
                    listener.onResult(null);
                    return;
                }
                listener.onResult(statusV4Resp);
            }
        });
    }

    /**
     * Wraps the repository meta call and reports null on any failure or an empty survey list.
     */
    public static void surveyMetaV4(final SurveyMetaV4Req metaV4Req, String signFilePath, final MetaV4Listener listener) {
        mRepository.surveyMetaV4(metaV4Req, signFilePath, new QuestionnaireRepository.ResultCallback<QuestionnaireResp<SurveyMetaV4Resp>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.d(TAG, "surveyMetaV4 request = " + request + " \n onError = " + e.getMessage());
                        listener.onResult(null);
                    }

                    @Override
                    public void onResponse(QuestionnaireResp<SurveyMetaV4Resp> response) {
                        Log.d(TAG, "surveyStatusV4 onResponse = " + response);
                        if (response == null) {
                            Log.e(TAG, "surveyMetaV4 解析json错误");
                            listener.onResult(null);
                            return;
                        }
                        if (response.getCode() != 0) {
                            Log.e(TAG, "surveyMetaV4 code != 0");
                            listener.onResult(null);
                            return;
                        }
                        SurveyMetaV4Resp metaV4Resp = response.getData();
                        if (metaV4Resp == null) {
                            Log.e(TAG, "surveyMetaV4 data == null");
                            listener.onResult(null);
                            return;
                        }
                        List<SurveyMetaV4> surveyMetas = metaV4Resp.getSurveyMetas();
                        Integer delaySecond = metaV4Resp.getDelaySecond();
                        // The interval is applied before the survey list is checked, so a reply
                        // with no surveys still updates polling; 300 seconds becomes 300000 ms.
                        if (delaySecond != null) {
                            // The long literal keeps the multiplication in long, so large second
                            // values cannot overflow int.
                            surveyTaskManager.setPollingIntervalMillis(delaySecond * 1000L);
                        }
                        if (surveyMetas == null || surveyMetas.isEmpty()) {
                            Log.e(TAG, "surveyMetaV4 surveyMetas == null、isEmpty");
                            listener.onResult(null);
                            return;
                        }
                        listener.onResult(surveyMetas);
                    }
                }
        );
    }

    /**
     * Delays the legacy list request by a random number of seconds below the stored bound, or
     * below defaultDelaySecond if nothing is saved.
     */
    public static void surveyList(final Context context, final SurveyListReq req) {
        int delaySecond = readDelayRequest(context);
        Log.d(TAG, "surveyList readDelayRequestSecond = " + delaySecond);

        if (delaySecond > 0) {
            // nextInt needs a positive bound, hence the guard; a bound of 0 or less means the
            // request runs at once.
            delaySecond = mRandom.nextInt(delaySecond);
        } else {
            delaySecond = 0;
        }
        Log.d(TAG, "surveyList delay second = " + delaySecond);
        ThreadUtils.executeDelay(() -> realSurveyList(context, req), delaySecond, TimeUnit.SECONDS);
    }

    /**
     * Reads "lang" from the logic JSON and maps "zh" to "zh-CN", "kr" to "ko" and "tw" to "zh-TW";
     * other codes pass through unchanged, and a missing key or invalid JSON gives "zh-CN".
     */
    private static String getLang(String jsonStr) {
        String lang;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            lang = jsonObject.optString("lang", "zh-CN");
            switch (lang) {
                case "zh":
                    lang = "zh-CN";
                    break;
                case "kr":
                    lang = "ko";
                    break;
                case "tw":
                    lang = "zh-TW";
                    break;
            }
        } catch (Exception e) {
            lang = "zh-CN";
            e.printStackTrace();
        }
        return lang;
    }

    /**
     * Sends the raw logic data and its language, reports the survey list JSON, and restarts the
     * sync right away when the list is empty.
     */
    public static void requestQuestionInfoV4(String logicData) {
        Log.d(TAG, "realSurveyListV4");
        mRepository.surveyListV4(logicData, getLang(logicData), new QuestionnaireRepository.ResultCallback<QuestionnaireResp<SurveyListResp>>() {
            // Restarts only when a sync round has completed, logic data is stored and the info
            // parses to an empty array: "[]" restarts the sync, while a non-empty array or an
            // unparsable string does nothing.
            private void refreshSurveyStatusIfListEmpty(String surveyInfoJson) {
                if (!hasCurrentSurveyRoundCompleted()) {
                    Log.d(TAG, "refreshSurveyStatusIfListEmpty 废弃请求丢弃");
                    return;
                }
                if (TextUtils.isEmpty(dataStore.getLogicData())) {
                    Log.d(TAG, "refreshSurveyStatusIfListEmpty return");
                    return;
                }
                try {
                    Type type = new TypeToken<List<Object>>() {
                    }.getType();
                    List<Object> info = mGson.fromJson(surveyInfoJson, type);
                    if (info == null) {
                        Log.d(TAG, "refreshSurveyStatusIfListEmpty 解析json失败 return");
                        return;
                    }
                    if (info.isEmpty()) {
                        handleEmptyListAndNotifyGame();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "refreshSurveyStatusIfListEmpty 解析json出错 return");
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                Log.d(TAG, "realSurveyListV4 request = " + request + " \n onError = " + e.getMessage());
                // Transport failures report an empty string with -1 and, unlike a missing body,
                // never trigger the refresh.
                notifyQuestionnaireList("", -1);
            }

            @Override
            public void onResponse(QuestionnaireResp<SurveyListResp> response) {
                Log.d(TAG, "realSurveyListV4 onResponse = " + response);
                if (response == null || response.getCode() != 0) {
                    // Transport errors, a reply that did not parse and non-zero codes send an empty
                    // string with -1, unlike the "[]" sent when data is missing. Consumers can tell
                    // the two cases apart.
                    notifyQuestionnaireList("", -1);
                    return;
                }
                SurveyListResp surveyListResp = response.getData();
                if (surveyListResp == null) {
                    // A missing body is reported as "[]" with -1 and also treated as an empty list
                    // for the refresh check.
                    notifyQuestionnaireList("[]", -1);
                    refreshSurveyStatusIfListEmpty("[]");
                    return;
                }
                String surveyInfo = surveyListResp.getSurveyInfo();
                if (surveyInfo == null) {
                    notifyQuestionnaireList("[]", -1);
                    refreshSurveyStatusIfListEmpty("[]");
                    return;
                }
                // Success passes the server's survey info string through unchanged with code 0.
                notifyQuestionnaireList(surveyInfo, 0);
                refreshSurveyStatusIfListEmpty(surveyInfo);
            }
        });
    }

    /**
     * Legacy list request: it saves the reply's delaySecond for the next surveyList call and then
     * reports the list; unlike the V4 path, it never restarts the sync.
     */
    private static void realSurveyList(final Context context, final SurveyListReq req) {
        mRepository.surveyList(req, new QuestionnaireRepository.ResultCallback<QuestionnaireResp<SurveyListResp>>() {
            @Override
            public void onError(Request request, Exception e) {
                Log.d(TAG, "realSurveyList request = " + request + " \n onError = " + e.getMessage());
                notifyQuestionnaireList("", -1);
            }

            @Override
            public void onResponse(QuestionnaireResp<SurveyListResp> response) {
                Log.d(TAG, "realSurveyList onResponse = " + response);
                if (response == null || response.getCode() != 0) {
                    notifyQuestionnaireList("", -1);
                    return;
                }
                SurveyListResp surveyListResp = response.getData();
                if (surveyListResp == null) {
                    notifyQuestionnaireList("[]", -1);
                    return;
                }
                Integer delaySecond = surveyListResp.getDelaySecond();
                Log.d(TAG, "saveDelayRequestParam delaySecond = " + delaySecond);
                if (delaySecond != null) {
                    // The next surveyList call uses this as its bound; 120 gives a delay between 0
                    // and 119 seconds.
                    saveDelayRequest(context, delaySecond);
                }
                String surveyInfo = surveyListResp.getSurveyInfo();
                if (surveyInfo == null) {
                    notifyQuestionnaireList("[]", -1);
                } else {
                    notifyQuestionnaireList(surveyInfo, 0);
                }
            }
        });
    }

    /**
     * 存入上一次延迟请求参数
     *
     * @param delaySecond 延迟请求延迟间隔参数
     */
    public static void saveDelayRequest(final Context context, int delaySecond) {
        SPUtils spUtils = SPUtils.getInstance(context, SP_FILE_NAME);
        spUtils.put(SP_KEY_DELAY_SECOND, delaySecond);
    }

    public static int readDelayRequest(final Context context) {
        SPUtils spUtils = SPUtils.getInstance(context, SP_FILE_NAME);
        // The default applies only while the key is absent.
        return spUtils.getInt(SP_KEY_DELAY_SECOND, defaultDelaySecond);
    }


    private final static int RESULT_CODE_FAILED = -1;
    private final static int RESULT_CODE_SUCCESS = 0;
    /**
     * Message passed by the two-argument notifyQuestionnaireList.
     */
    private final static String RESULT_CONTENT_EMPTY = "";
    private final static String RESULT_CONTENT_EMPTY_LIST = "[]";

    /**
     * 通知问卷调查列表
     */
    private static void notifyQuestionnaireList(String json, int resultCode) {
        // Sends an empty message with every list result.
        notifyQuestionnaireList(json, resultCode, RESULT_CONTENT_EMPTY);
    }

    /**
     * 通知问卷调查列表
     */
    private static void notifyQuestionnaireList(String json, int resultCode, String msg) {
        // A registered listener takes precedence over BTQuestionnaireWrap; note that the listener
        // receives the arguments in the order code, message, JSON.
        if (listener == null) {
            BTQuestionnaireWrap.notifyQuestionnaireList(json, resultCode, msg);
        } else {
            listener.onSurveyList(resultCode, msg, json);
        }
    }

    public static void setListener(QuestionnaireListener listener) {
        // Passing null sends later list results back to BTQuestionnaireWrap.
        QuestionnaireManager.listener = listener;
    }

    public static void setQuestionnaireCountCallback(IQuestionnaireCountCallback callback) {
        // Passing null stops count reports.
        QuestionnaireManager.questionnaireCountCallback = callback;
    }

    public static IQuestionnaireCountCallback getQuestionnaireCountCallback() {
        return questionnaireCountCallback;
    }

    /**
     * 关闭内嵌网页
     */
    public static void close(Activity activity) {
        WebBridgeManager.INSTANCE.close(activity);
    }

    /**
     * 将回调接口的内容传递给h5
     */
    public static void callback(Activity activity, String eventName, String callbackData) {
        WebBridgeManager.INSTANCE.callback(activity, eventName, callbackData);
    }

    /**
     * 被动获取当前activity，会从缓存map中获取当前activity做拦截返回
     */
    public static boolean interceptBack(Activity activity) {
        // Returns the bridge's answer unchanged.
        return WebBridgeManager.INSTANCE.interceptBackV2(activity);
    }

    /**
     * 主动从上一个界面接受回退，使用当前传的activity
     *
     * @return true 为直接返回， false为送到h5层判断
     */
    public static boolean receiveBack(Activity activity) {
        return WebBridgeManager.INSTANCE.receiveBackV2(activity);
    }

    public static void registerWebListener(WebBridgeListener listener) {
        WebBridgeManager.INSTANCE.registerListener(listener);
    }

    public static void registerCloseListener(Function0<Unit> callback) {
        WebBridgeManager.INSTANCE.registerCloseListener(callback);
    }

    public static void open(Activity activity, int x, int y, int width, int height, String url, List<String> interceptList, boolean needScript, boolean showCloseButton) {
        // Shows the loading dialog by default.
        open(activity, x, y, width, height, url, interceptList, needScript, showCloseButton, true);
    }

    /**
     * 打开内嵌网页
     */
    public static void open(Activity activity, int x, int y, int width, int height,
                            String url, List<String> interceptList, boolean needScript,
                            boolean showCloseButton, boolean isShowLoadingDialog) {
        Log.d(TAG, "QuestionnaireManager open url = " + url);
        WebBridgeManager.INSTANCE.open(activity, x, y, width, height, url, interceptList, needScript, showCloseButton, isShowLoadingDialog);
    }

    public static void openV4(Activity activity, int x, int y, int width, int height,
                              String url, List<String> interceptList, boolean needScript,
                              boolean showCloseButton, boolean isShowLoadingDialog) {
        Log.d(TAG, "QuestionnaireManager openv4 url = " + url);

        // 关闭问卷前重置监听，并延迟刷新未答问卷状态
        WebBridgeManager.INSTANCE.registerListener(new WebBridgeListener() {
            @Override
            public void postAction(Map<String, String> map) {

            }

            @Override
            public void getAction(Map<String, String> map) {

            }

            @Override
            public void beforeCloseAction() {
                WebBridgeManager.INSTANCE.registerListener(new WebBridgeListener() {
                    @Override
                    public void getAction(Map<String, String> map) {

                    }

                    @Override
                    public void postAction(Map<String, String> map) {

                    }

                    @Override
                    public void beforeCloseAction() {}
                });
                // Runs on a single delayed thread; updateUnansweredSurveys then moves its blocking
                // request to the global executor.
                ThreadUtils.runOnSingleThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        updateUnansweredSurveys(true);
                    }
                }, 500);
            }
        });
        open(activity, x, y, width, height, url, interceptList, needScript, showCloseButton, isShowLoadingDialog);
    }

    /**
     * @param second 单位秒
     */
    public static void setDefaultDelaySecondV4(long second) {
        Log.d(TAG, "QuestionnaireManager setDefaultDelaySecondV4 randomSecond = " + second);
        // Seconds are converted to milliseconds before the initial interval is computed; 60 is
        // passed on as 60000, kept in long arithmetic.
        surveyTaskManager.setPollingIntervalMillis(SurveyTaskManager.Companion.generateInitialPollingInterval(second * 1000));
    }

    /**
     * Receives each list result: code 0 with the survey info JSON, or -1 with "" or "[]" on
     * failure; from this class msg is always empty.
     */
    public interface QuestionnaireListener {
        /**
         * 请求问卷接口
         *
         * @param code     状态码，0表示成功
         * @param msg      提示信息
         * @param jsonData 问卷接口返回内容
         */
        void onSurveyList(int code, String msg, String jsonData);
    }

    public interface MetaV4Listener {
        /**
         * Receives null for every failure and for an empty survey list, so a non-null list is
         * never empty.
         */
        void onResult(List<SurveyMetaV4> item);
    }

    public interface StatusV4Listener {
        /**
         * Receives null on failure; a non-null reply always has a non-empty status map.
         */
        void onResult(SurveyStatusV4Resp item);
    }

    /**
     * Receives answered and then unanswered counts, taken only over surveys whose rule matched the
     * current logic data.
     */
    public interface IQuestionnaireCountCallback {
        /**
         * 问卷列表回调
         *
         * @param requestedCount 已答的问卷数量
         * @param remainingCount 未答的问卷数量
         */
        void onQuestionnaireListReceived(int requestedCount, int remainingCount);
    }
}
