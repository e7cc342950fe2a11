/*
 * Runs a background loop that fetches survey metadata, stores it in SurveyDataStore, asks for the
 * status of selected survey ids and then calls the ready listener. QuestionnaireManager's callback
 * requests are turned into suspending calls with suspendCancellableCoroutine. A metadata fetch
 * repeats at the polling interval until it returns a list, while a status request gets a fixed
 * number of attempts. The top-level helpers pick which ids need a status request by reading the
 * statuses already held in the store. While a started task is active, another start call does
 * nothing, and cancelling clears the reference so the next start can launch a new loop.
 */
package com.jalsania.questionnaire

import android.util.Log

import com.jalsania.questionnaire.model.SurveyDataStore
import com.jalsania.questionnaire.model.SurveyMetaV4
import com.jalsania.questionnaire.model.SurveyMetaV4Req
import com.jalsania.questionnaire.model.SurveyStatusV4Req
import com.jalsania.questionnaire.model.SurveyStatusV4Resp

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

class SurveyTaskManager(
    pollingIntervalMillis: Long = 60000,
    private val retryIntervalsMillis: List<Long> = listOf(500, 1000, 2000)
) {
    var onSurveyDataReadyListener: OnSurveyDataReadyListener? = null

    @Volatile
    private var taskJob: Job? = null

    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("BTQuestionnaireWrap", "survey sync task error", throwable)
    }
    /**
     * SupervisorJob and the handler mean an uncaught exception ends only the sync job and is
     * logged, and the scope can still launch a later task.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + errorHandler)

    /**
     * 轮询执行频率
     */
    @Volatile
    var pollingIntervalMillis: Long = generateInitialPollingInterval(pollingIntervalMillis)
        set(value) {
            // Only later assignments pass through this check, so any value of zero or below
            // becomes 500.
            field = if (value > 0) value else {
                // 默认 500 毫秒
                Log.w("BTQuestionnaireWrap", "pollingIntervalMillis 小于等于 0 ，设置为500ms")
                500
            }
        }


    /**
     * 启动问卷同步任务
     *
     * @param req 问卷请求元数据，用于生成状态上报请求
     * @param immediate 是否立即执行一次同步任务
     */
    @JvmOverloads
    fun startSurveySyncTask(
        req: SurveyMetaV4Req,
        immediate: Boolean = false
    ) {
        // 如果已有任务在运行，则直接返回
        if (taskJob?.isActive == true) return

        // The optional first run selects ids with no "true" status. Each looped run instead
        // selects ids with no stored status at all.
        taskJob = scope.launch {
            if (immediate) {
                // 立即执行一次同步
                executeSurveySyncOnce(req, false)
            }
            // 循环执行任务，直到协程被取消
            while (isActive) {
                // The interval is read again before every wait, so a new value applies from the
                // next cycle.
                delay(pollingIntervalMillis)
                executeSurveySyncOnce(req, true)
            }
        }.apply {
            // 注册任务完成时的回调
            invokeOnCompletion { cause ->
                Log.d("BTQuestionnaireWrap", "survey sync task completed cause=$cause")
            }
        }
    }

    private suspend fun executeSurveySyncOnce(req: SurveyMetaV4Req, statusListByUnknown: Boolean) {
        val localStore = SurveyDataStore.getInstance()
        // 从本地存储中获取问卷元数据请求，如果为空则直接返回
        val requestJson = localStore.logicData
        // With no logicData, this cycle ends without fetching and without calling the listener.
        if (requestJson == null) {
            Log.e("BTQuestionnaireWrap", "logicData == null return")
            return
        }
        // 获取问卷元数据，释放协程
        Log.d("BTQuestionnaireWrap", "fetchMetaUntilSuccess before")
        // This suspends until a non-null list arrives, and with repeated failures it can wait for
        // as long as the job runs.
        val metaList = fetchMetaUntilSuccess(req, requestJson)
        // If the job was cancelled while the fetch was suspended, this check throws and nothing is
        // written to the store.
        ensureAndRun { SurveyDataStore.getInstance().updateSurveyMeta(metaList) }
        // 执行问卷状态上报重试逻辑
        Log.d("BTQuestionnaireWrap", "fetchMetaUntilSuccess after")
        // Example: the store holds {a=true, b=false} and the metas are a, b and c. The unknown
        // path asks only for c, and the unanswered path asks for b and c.
        val (isNotEmpty, surveyStatusV4Req) = if (statusListByUnknown) {
            toSurveyStatusV4ReqByUnknown(req, metaList)
        } else {
            toSurveyStatusV4ReqByUnanswered(req, metaList)
        }
        Log.d("BTQuestionnaireWrap", "executeSurveyStatusWithRetry before isNotEmpty=${isNotEmpty}")
        if (isNotEmpty) {
            val resp = executeSurveyStatusWithRetry(surveyStatusV4Req)
            // When every attempt fails, resp is null and updateSurveyStatus receives null.
            ensureAndRun { SurveyDataStore.getInstance().updateSurveyStatus(resp?.statusMap) }
        }
        // The listener is called even when no id needed a status request.
        onSurveyDataReadyListener?.onReady()
    }

    /**
     * Checking before the block keeps a cancelled job from changing the store after a suspension
     * point.
     */
    private suspend inline fun ensureAndRun(block: () -> Unit) {
        coroutineContext.ensureActive()
        block()
    }

    /**
     * 取消问卷同步任务
     *
     * 该方法用于取消当前正在执行的问卷同步任务，若任务存在，则将其取消，并将任务引用置为空。
     */
    fun cancelSurveySyncTask() {
        Log.d("BTQuestionnaireWrap", "cancelSurveySyncTask")
        taskJob?.cancel()
        // cancel() does not wait for the job to finish. A callback that arrives later finds its
        // continuation no longer active and is dropped.
        taskJob = null
    }


    private suspend fun fetchMetaUntilSuccess(
        req: SurveyMetaV4Req,
        reqJson: String
    ): List<SurveyMetaV4> {
        while (true) {
            coroutineContext.ensureActive()
            Log.d("BTQuestionnaireWrap", "fetchMetaUntilSuccess interior start")
            Log.d("BTQuestionnaireWrap", "fetchMetaUntilSuccess interior suspendCancellableCoroutine")
            val data = suspendCancellableCoroutine<List<SurveyMetaV4>?> { cont ->
                Log.d("BTQuestionnaireWrap", "fetchMetaUntilSuccess interior surveyMetaV4")
                QuestionnaireManager.surveyMetaV4(req, reqJson, object : QuestionnaireManager.MetaV4Listener {
                    override fun onResult(data: List<SurveyMetaV4>?) {
                        // The isActive guard ignores a callback that comes after cancellation or
                        // after the continuation was already resumed.
                        if (cont.isActive) cont.resume(data)
                    }
                })
            }
            Log.d("BTQuestionnaireWrap", "fetchMetaUntilSuccess interior data=${data?.toString()}")
            if (data != null) return data
            // 最终兜底
            Log.d("BTQuestionnaireWrap", "fetchMetaUntilSuccess interior delay=${pollingIntervalMillis}")
            // A null result is retried after one polling interval, so the retry spacing follows
            // the current value of pollingIntervalMillis.
            delay(pollingIntervalMillis)
        }
    }

    private suspend fun executeSurveyStatusWithRetry(
        req: SurveyStatusV4Req
    ): SurveyStatusV4Resp? {
        // There is one attempt per list entry, and a delay follows each failed attempt except the
        // last. With the defaults, the attempts run at 0 ms, then 500 ms later, then 1000 ms
        // later, and the 2000 is never used. An empty list returns null without sending a request.
        for ((index, delayTime) in retryIntervalsMillis.withIndex()) {
            Log.d(
                "BTQuestionnaireWrap",
                "executeSurveyStatusWithRetry interior index=${index},delayTime=${delayTime}"
            )
            val status = suspendCancellableCoroutine<SurveyStatusV4Resp?> { cont ->
                Log.d("BTQuestionnaireWrap", "executeSurveyStatusWithRetry surveyStatusV4 before")
                QuestionnaireManager.surveyStatusV4(req, object : QuestionnaireManager.StatusV4Listener {
                    override fun onResult(resp: SurveyStatusV4Resp?) {
                        if (cont.isActive) cont.resume(resp)
                    }
                })
            }
            Log.d("BTQuestionnaireWrap", "executeSurveyStatusWithRetry status=${status?.toString()} ")
            if (status != null) return status
            if (index < retryIntervalsMillis.lastIndex) {
                Log.d("BTQuestionnaireWrap", "executeSurveyStatusWithRetry delay = ${delayTime}")
                delay(delayTime)
            }
        }
        return null
    }

    /**
     * 同步执行带重试机制的问卷状态查询
     */
    fun executeSurveyStatusWithRetryBlocking(req: SurveyStatusV4Req): SurveyStatusV4Resp? {
        // The calling thread stays blocked until a response arrives or all attempts are used up.
        return runBlocking(Dispatchers.IO) {
            executeSurveyStatusWithRetry(req)
        }
    }

    companion object {
        /**
         * 生成初始的轮询间隔时间（单位：毫秒）
         *
         * 该方法会根据给定的最大间隔时间，随机生成一个在 [500, 最大值+500] 范围内的随机数，
         * 用于作为问卷同步任务的初始轮询间隔。
         */
        fun generateInitialPollingInterval(max: Long): Long {
            // Example: max 60000 gives the inclusive range 500..60500, and a max of zero or below
            // gives 500..1000.
            val upper = (if (max > 0) max + 500 else 1000L)
            val initialInterval = (500L..upper).random()
            Log.d(
                "BTQuestionnaireWrap",
                "初始化 pollingIntervalMillis = $initialInterval ms（最大值: $upper）"
            )
            return initialInterval
        }
    }
}

/**
 * Ids of the metas that the store does not hold as answered.
 */
fun metaLists2UnansweredSurveyIds(metas: List<SurveyMetaV4>): List<String> {
    val status = SurveyDataStore.getInstance().surveyStatus
    // An id counts as unanswered when its status is missing or false.
    return metas.map { it.surveyId }.filter { status[it] != true }
}

/**
 * Status request for the metas whose status the store lacks; first is whether any id is left.
 */
fun toSurveyStatusV4ReqByUnknown(
    req: SurveyMetaV4Req,
    metas: List<SurveyMetaV4>
): Pair<Boolean, SurveyStatusV4Req> {
    val status = SurveyDataStore.getInstance().surveyStatus
    // Any id that has a stored entry is skipped, including one stored as false.
    val ids = metas.map { it.surveyId }.filter { !status.containsKey(it) }
    return Pair(ids.isNotEmpty(), toSurveyStatusV4Req(req, ids))
}

/**
 * Status request for the metas not answered; first is whether any id is left.
 */
fun toSurveyStatusV4ReqByUnanswered(
    req: SurveyMetaV4Req,
    metas: List<SurveyMetaV4>
): Pair<Boolean, SurveyStatusV4Req> {
    val ids = metaLists2UnansweredSurveyIds(metas)
    return Pair(ids.isNotEmpty(), toSurveyStatusV4Req(req, ids))
}

/**
 * The game, role, zone and language fields are copied from the metadata request, so both requests
 * are scoped the same way.
 */
private fun toSurveyStatusV4Req(req: SurveyMetaV4Req, ids: List<String>): SurveyStatusV4Req =
    SurveyStatusV4Req()
        .setSurveyIds(ids)
        .setGameId(req.gameId)
        .setRoleId(req.roleId)
        .setZoneId(req.zoneId)
        .setLang(req.lang)
