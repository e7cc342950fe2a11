/*
 * Exposes top-level functions, driven by JSON-string parameters from NativeManager, that control
 * one shared NoticeBoard view and fetch notice data over the network. Each string entry point
 * parses its param with NativeManager.convertToJsonMap and reads typed fields, using a default
 * when a key is missing or holds another type. It then hands the values to a "real…" view function
 * or a repository request. Most view changes are posted to a main-looper handler. Network results
 * are observed on the main thread and go to a registered listener, or, when none is set, out as a
 * msgkey/value/statusCode JSON message through NativeManager.sendMessage. initNoticeBoard must run
 * first, because until then noticeBoard is null and every view call does nothing.
 */
@file:JvmName("NoticeBoardWrap")

package com.jalsania.notice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.jalsania.bridge.NativeManager
import com.jalsania.network.NetService
import com.jalsania.network.entity.NetResult
import com.jalsania.network.error.RetrofitException
import com.jalsania.network.observers.NetSingleObserver
import com.jalsania.sdk.common.utils.ConvertUtils
import com.jalsania.sdk.common.utils.MetaDataUtils
import com.jalsania.sdk.common.utils.URLUtils
import com.jalsania.sdk.common.utils.webview.WebViewDialog
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.nio.charset.StandardCharsets

const val TAG = "NoticeBoard"

/**
 * The single shared board. initNoticeBoard creates it and destroyNoticeView clears it. Every use
 * goes through a safe call, so view operations are silently skipped while it is null.
 */
var noticeBoard: NoticeBoard? = null

/**
 * When set, this listener receives list results and game links in place of the bridge messages.
 * Nothing in this file assigns it.
 */
var noticeBoardListener: NoticeBoardListener? = null
/**
 * When set, this listener receives detail and content-type results in place of the bridge
 * messages.
 */
var noticeDetailListener: NoticeDetailListener? = null

/**
 * Each network observer here is constructed with this container. clear() in onActivityPause
 * disposes whatever it holds and leaves it reusable, unlike dispose(), so requests made after a
 * resume still work.
 */
val disposable = CompositeDisposable()

/**
 * Bound to the main looper, so posted view operations run on the UI thread whichever thread the
 * bridge call arrives on.
 */
val handler = Handler(Looper.getMainLooper())

/**
 * initNoticeBoard reads these two flags from app meta-data. They are passed only to the
 * WebViewDialog opened for type "1" links.
 */
var fullScreenWebViewBackEnable = true

var fullScreenWebViewNotchScreenSupport = true

/**
 * Only drops the reference; close is not called here. Later view calls do nothing until
 * initNoticeBoard runs again.
 */
fun destroyNoticeView() {
    noticeBoard = null
}

fun onActivityPause() {
    noticeBoard?.onPause()
    // Pending requests are disposed, so their results are never reported. onActivityResume does
    // not reissue them.
    disposable.clear()
}

fun onActivityResume() {
    noticeBoard?.onResume()
}

@JvmOverloads
fun openNoticeView(param: String, activity: Activity = NativeManager.getActivity()) {
    Log.d(TAG, "openNoticeView, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "openNoticeView, map: $map")
    // A value that is missing or not an Int, for example another numeric type, falls back to 0 for
    // each coordinate and dimension.
    val x = map["x"] as? Int ?: 0
    val y = map["y"] as? Int ?: 0
    val width = map["width"] as? Int ?: 0
    val height = map["height"] as? Int ?: 0
    // The item list arrives as a JSON string nested inside param. If it is missing or empty, only
    // a log is written and no view is opened.
    val noticeInfoListString = map["noticeBoardItemList"] as? String ?: ""
    if (noticeInfoListString.isEmpty()) {
        Log.d(TAG, "openNoticeView noticeInfoListString null")
    } else {
        // The anonymous TypeToken subclass keeps the generic type List<NoticeBoardItem> at
        // runtime, so Gson can build typed items despite erasure.
        val typeToken = object : TypeToken<List<NoticeBoardItem>>() {}.type
        val noticeBoardItemList = Gson().fromJson<List<NoticeBoardItem>>(noticeInfoListString, typeToken)
        realOpenNoticeView(noticeBoardItemList, activity, x, y, width, height)
    }
}

@JvmOverloads
fun switchNotice(param: String, activity: Activity = NativeManager.getActivity()) {
    Log.d(TAG, "switchNotice, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "switchNotice, map: $map")
    val noticeInfoListString = map["noticeBoardItemList"] as? String ?: ""
    if (noticeInfoListString.isEmpty()) {
        Log.d(TAG, "switchNotice noticeInfoListString null")
    } else {
        val typeToken = object : TypeToken<List<NoticeBoardItem>>() {}.type
        val noticeBoardItemList = Gson().fromJson<List<NoticeBoardItem>>(noticeInfoListString, typeToken)
        realSwitchNotice(noticeBoardItemList, activity)
    }
}

@JvmOverloads
fun closeNoticeView(param: String, activity: Activity = NativeManager.getActivity()) {
    Log.d(TAG, "closeNoticeView")
    realCloseNotice(activity)
}

@JvmOverloads
fun setRadius(param: String, activity: Activity = NativeManager.getActivity()) {
    Log.d(TAG, "setRadius, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "switchNotice, map: $map")
    // The value is read as Number, so either an integer or a fractional dp value is accepted, with
    // 0 when missing. ConvertUtils.dp2px turns it into pixels before the outline is posted.
    val radius = map["radius"] as? Number ?: 0
    val radiusPx = ConvertUtils.dp2px(radius.toFloat())
    realSetRadius(radiusPx)
}

@JvmOverloads
fun initNoticeBoard(activity: Activity = NativeManager.getActivity()) {
    // Passes noticeBoardIntercept as the board's link handler. Calling this again replaces the
    // previous board without closing it.
    noticeBoard = NoticeBoard(activity, ::noticeBoardIntercept)
    // Both flags default to true when the meta-data key is absent.
    fullScreenWebViewBackEnable =
        MetaDataUtils.getBoolMetaDataInApp(activity, "btNoticeBoardBackEnable", true)
    fullScreenWebViewNotchScreenSupport =
        MetaDataUtils.getBoolMetaDataInApp(activity, "btNoticeBoardNotchSupport", true)
    NetService.initCookieJar(activity)
    // The base URL comes from the "noticeServerUrl" meta-data and falls back to the built-in
    // default. setServerUrl can later re-initialise the service with another URL.
    NetService.initNetService(
        activity,
        getMetaData(activity, "noticeServerUrl", "https://noticemgr.100bt.com"),
        moduleTag = "notice"
    )
}

@JvmOverloads
fun setServerUrl(param: String, activity: Activity = NativeManager.getActivity()) {
    Log.d(TAG, "setServerUrl, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    val serverUrl = map["serverUrl"] as? String ?: ""
    Log.d(TAG, "setServerUrl: $serverUrl")
    // A missing or empty serverUrl becomes "" and leaves the current service untouched.
    realSetServerUrl(serverUrl, activity)
}

fun setNoticeBackgroundColor(param: String) {
    Log.d(TAG, "setNoticeBackgroundColor, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    // Reading through Number and toInt() accepts a colour sent as any numeric type. A missing
    // value gives Color.WHITE. Unlike most view calls, this is applied directly on the calling
    // thread rather than posted.
    val backgroundColor: Int = (map["backgroundColor"] as? Number)?.toInt() ?: Color.WHITE
    realSetBgColor(backgroundColor)
}

fun setNoticeLoadingImage(param: String) {
    val map = NativeManager.convertToJsonMap(param)
    val imagePath = map["imagePath"] as? String
    // The path is stored on the board as given, including null when the key is absent.
    realSetLoadingImg(imagePath)
}

fun getNoticeInfoByContentType(param: String) {
    Log.d(TAG, "getNoticeInfoV6, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "getNoticeInfoV6, map: $map")
    val gameId = map["gameId"] as? String ?: ""
    // Id-like strings default to "-1", gameId, langCode and contentType default to "", and
    // packageVersion must be an Int or it becomes -1.
    val platformId = map["platformId"] as? String ?: "-1"
    val zoneId = map["zoneId"] as? String ?: "-1"
    val serverId = map["serverId"] as? String ?: "-1"
    val langCode = map["langCode"] as? String ?: ""
    val packageVersion = map["packageVersion"] as? Int ?: -1
    val version = map["version"] as? String ?: "-1"
    val contentType = map["contentType"] as? String ?: ""
    val osType = map["osType"] as? String ?: "-1"
    // Resolves to the nine-argument overload below, which makes the actual request.
    getNoticeInfoByContentType(
        gameId,
        platformId,
        zoneId,
        serverId,
        langCode,
        packageVersion,
        version,
        contentType,
        osType
    )
}

fun queryNoticeBoardDetail(param: String) {
    Log.d(TAG, "queryNoticeBoardDetailV6, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "queryNoticeBoardDetailV6, param: $param")
    val id = map["id"] as? String ?: ""
    val langCode = map["langCode"] as? String ?: ""
    val version = map["version"] as? String ?: ""
    // Any missing field is sent as an empty string.
    queryNoticeDetail(id, langCode, version)
}

fun requestNoticeInfoV5(param: String) {
    Log.d(TAG, "requestNoticeInfoV5, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "requestNoticeInfoV5, map: $map")
    val gameId = map["gameId"] as? String ?: ""
    val channelId = map["channelId"] as? String ?: "-1"
    val packageVersion = map["packageVersion"] as? Int ?: -1
    val version = map["version"] as? String ?: "-1"
    val zoneId = map["zoneId"] as? String ?: "-1"
    val osType = map["osType"] as? String ?: "-1"
    val langCode = map["langCode"] as? String ?: ""
    val serverId = map["serverId"] as? String ?: "-1"
    // The repository call inside getNoticeInfoV5 takes serverId before zoneId, an order different
    // from these arguments.
    getNoticeInfoV5(
        gameId,
        channelId,
        packageVersion,
        version,
        zoneId,
        osType,
        langCode,
        serverId
    )
}

fun requestNoticeInfoV5ByJson(param: String) {
    Log.d(TAG, "requestNoticeInfoV5ByJson, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "requestNoticeInfoV5ByJson, map: $map")
    // The whole parsed map is forwarded unfiltered, and the repository builds the request from it.
    getNoticeInfoV5ByMap(map)
}

fun requestNoticeInfo(param: String) {
    Log.d(TAG, "requestNoticeInfo, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "requestNoticeInfo, map: $map")
    val appCode = map["appCode"] as? String ?: ""
    val channelId = map["channelId"] as? String ?: "-1"
    val packageVersion = map["packageVersion"] as? Int ?: -1
    val version = map["version"] as? String ?: "-1"
    val zoneId = map["zoneId"] as? String ?: "-1"
    val osType = map["osType"] as? String ?: "-1"
    val langCode = map["langCode"] as? String ?: ""
    // The older form identifies the app by appCode and has no serverId. It reports through the
    // same path as the V5 requests.
    getNoticeInfoV4(appCode, channelId, packageVersion, version, zoneId, osType, langCode)
}

fun fixViewLevel(param: String) {
    noticeBoard?.fixViewLevel()
}

fun resetSize(param: String) {
    Log.d(TAG, "resetSize, param: $param")
    val map = NativeManager.convertToJsonMap(param)
    Log.d(TAG, "openNoticeView, map: $map")
    val x = map["x"] as? Int ?: 0
    val y = map["y"] as? Int ?: 0
    val width = map["width"] as? Int ?: 0
    val height = map["height"] as? Int ?: 0
    // Values are captured before posting. The resize runs later on the main thread and does
    // nothing if the board has been cleared by then.
    handler.post {
        noticeBoard?.resetSize(x, y, width, height)
    }
}

fun realSetServerUrl(serverUrl: String, activity: Activity) {
    if (!TextUtils.isEmpty(serverUrl)) {
        NetService.initNetService(activity, serverUrl, moduleTag = "notice")
    }
}

fun queryNoticeDetail(noticeBoardId: String, langCode: String, version: String) {
    // A new repository is created per call. observeOn puts every callback, and so every listener
    // call, on the main thread.
    NoticeBoardRepository()
        .queryNoticeBoardDetailV6(noticeBoardId, langCode, version)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : NetSingleObserver<PopUpNetResultV6<NoticeBoardDetail>>(disposable) {
            // Each outcome collapses to one report. Status 0 with data is sent only from onSuccess
            // with non-null data; a Retrofit error, a failure or null data all report -1 with no
            // data.
            override fun onRetrofitError(error: RetrofitException) {
                Log.d(TAG, "queryNoticeDetailV6 onRetrofitError error = $error")
                notify2UnityNoticeDetailV6(null, -1)
            }

            override fun onSuccess(
                code: Int,
                extras: JsonElement?,
                data: PopUpNetResultV6<NoticeBoardDetail>?
            ) {
                Log.d(TAG, "queryNoticeDetailV6 onSuccess code = $code, data = $data")
                if (data != null) {
                    notify2UnityNoticeDetailV6(data, 0)
                } else {
                    notify2UnityNoticeDetailV6(null, -1)
                }
            }

            override fun onFailure(
                code: Int,
                extras: JsonElement?,
                data: PopUpNetResultV6<NoticeBoardDetail>?
            ) {
                Log.d(TAG, "queryNoticeDetailV6 onFailure code = $code, data = $data")
                notify2UnityNoticeDetailV6(null, -1)
            }
        })
}

private fun notify2UnityNoticeDetailV6(
    data: PopUpNetResultV6<NoticeBoardDetail>?,
    statusCode: Int
) {
    // The message looks like {"msgkey":"noticeBoardDetail","value":"<data as JSON
    // text>","statusCode":0}. value is the serialised data as a string, or "" when data is null.
    val result = HashMap<String, Any>()
    result["msgkey"] = "noticeBoardDetail"
    val value = data?.let {
        Gson().toJson(it)
    } ?: ""
    result["value"] = value
    result["statusCode"] = statusCode
    // Exactly one channel is used. The listener gets the raw object, null on failure, but not the
    // status code; the bridge message goes out only when no listener is set.
    if (noticeDetailListener != null) {
        noticeDetailListener?.onNoticeDetailResult(data)
    } else {
        NativeManager.sendMessage(NativeManager.convertToJsonString(result))
    }
}

fun getNoticeInfoByContentType(
    gameId: String,
    platformId: String,
    zoneId: String,
    serverId: String,
    langCode: String,
    packageVersion: Int,
    version: String,
    contentType: String,
    osType: String
) {
    NoticeBoardRepository()
        .getNoticeBoardV6(
            gameId, platformId, zoneId, serverId,
            langCode, packageVersion, version, contentType, osType
        )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object :
            NetSingleObserver<PopUpNetResultV6<HashMap<String, MutableList<NoticeBoardItemV6>>>>(
                disposable
            ) {
            override fun onRetrofitError(error: RetrofitException) {
                Log.d(TAG, "getNoticeInfoV6 onRetrofitError error = $error")
                notify2UnityNoticeInfoV6(null, -1)
            }

            override fun onSuccess(
                code: Int,
                extras: JsonElement?,
                data: PopUpNetResultV6<HashMap<String, MutableList<NoticeBoardItemV6>>>?
            ) {
                Log.d(TAG, "getNoticeInfoV6 onSuccess code = $code, data = $data")
                if (data != null) {
                    notify2UnityNoticeInfoV6(data, 0)
                } else {
                    notify2UnityNoticeInfoV6(null, -1)
                }
            }

            override fun onFailure(
                code: Int,
                extras: JsonElement?,
                data: PopUpNetResultV6<HashMap<String, MutableList<NoticeBoardItemV6>>>?
            ) {
                Log.d(TAG, "getNoticeInfoV6 onFailure code = $code, data = $data")
                notify2UnityNoticeInfoV6(null, -1)
            }
        })
}

private fun notify2UnityNoticeInfoV6(
    data: PopUpNetResultV6<HashMap<String, MutableList<NoticeBoardItemV6>>>?,
    statusCode: Int
) {
    val result = HashMap<String, Any>()
    result["msgkey"] = "noticeBoardInfoByContentType"
    val value = data?.let {
        Gson().toJson(it)
    } ?: ""
    result["value"] = value
    result["statusCode"] = statusCode
    // Content-type results also go to noticeDetailListener, through onNoticeInfoResult, rather
    // than to noticeBoardListener.
    if (noticeDetailListener != null) {
        noticeDetailListener?.onNoticeInfoResult(data)
    } else {
        NativeManager.sendMessage(NativeManager.convertToJsonString(result))
    }
}

fun getNoticeInfoV5(
    gameId: String,
    channelId: String,
    packageVersion: Int,
    version: String,
    zoneId: String,
    osType: String,
    langCode: String,
    serverId: String
) {
    // Wraps the V5 request Single and lets realRequestNoticeInfo subscribe and report it.
    realRequestNoticeInfo(
        NoticeBoardRepository()
            .queryNoticeBoardV5(
                gameId,
                channelId,
                packageVersion,
                version,
                serverId,
                zoneId,
                osType,
                langCode
            )
    )
}

fun getNoticeInfoV5ByMap(map: Map<String, Any>) {
    realRequestNoticeInfo(
        NoticeBoardRepository()
            .queryNoticeBoardV5ByMap(map)
    )
}

fun getNoticeInfoV4(
    appCode: String,
    channelId: String,
    packageVersion: Int,
    version: String,
    zoneId: String,
    osType: String,
    langCode: String
) {
    realRequestNoticeInfo(
        NoticeBoardRepository()
            .queryNoticeBoard(appCode, channelId, packageVersion, version, zoneId, osType, langCode)
    )
}

/**
 * Shared by the V4, V5 and V5-by-map requests, so all three report through the "noticeInfoV2"
 * message or onRequestResult with identical status rules.
 */
fun realRequestNoticeInfo(resultSingle: Single<NetResult<NoticeBoardEntity>>) {
    resultSingle.observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : NetSingleObserver<NoticeBoardEntity>(disposable) {
            override fun onSuccess(
                code: Int,
                extras: JsonElement?,
                data: NoticeBoardEntity?
            ) {
                if (data != null) {
                    Log.d(TAG, "requestNoticeInfo success. code: $code, extras: $extras, data : $data")
                    // A non-empty value sends both the status-0 "noticeInfoV2" result and the
                    // plain "noticeInfo" message. An empty value, like null data, sends only a -1
                    // result.
                    if (data.value.isNotEmpty()) {
                        notifyUnityNoticeViewInfoV2(data, 0)
                        notifyUnityNoticeViewInfo(data)
                    } else {
                        Log.d(TAG, "data empty")
                        notifyUnityNoticeViewInfoV2(null, -1)
                    }
                } else {
                    Log.d(TAG, "query notice view return null !!! code: $code, extras: $extras, ")
                    notifyUnityNoticeViewInfoV2(null, -1)
                }
            }

            override fun onFailure(code: Int, extras: JsonElement?, data: NoticeBoardEntity?) {
                super.onFailure(code, extras, data)
                Log.d(TAG, "requestNoticeInfo failure. code: $code, extras: $extras, data : $data ")
                notifyUnityNoticeViewInfoV2(null, -1)
            }

            override fun onRetrofitError(error: RetrofitException) {
                Log.d(TAG, error.toString())
                notifyUnityNoticeViewInfoV2(null, -1)
            }
        })
}

/**
 * Posted so the outline is applied on the UI thread. The float conversion happens only when the
 * post runs.
 */
fun realSetRadius(radiusPx: Int) {
    handler.post {
        noticeBoard?.setViewOutline(radiusPx.toFloat())
    }
}

/**
 * Not posted, so the colour is set on whatever thread the bridge call used.
 */
fun realSetBgColor(backgroundColor: Int) {
    noticeBoard?.setNoticeBackgroundColor(backgroundColor)
}

fun realCloseNotice(activity: Activity) {
    handler.post {
        noticeBoard?.close(activity)
    }
}

fun realOpenNoticeView(
    itemList: List<NoticeBoardItem>,
    activity: Activity,
    x: Int, y: Int, width: Int, height: Int
) {
    handler.post {
        noticeBoard?.open(activity, x, y, width, height, itemList)
    }
}

fun realSwitchNotice(noticeBoardItemList: List<NoticeBoardItem>, activity: Activity) {
    handler.post {
        // The board receives the application context here, not the activity that open() receives.
        noticeBoard?.switch(noticeBoardItemList, activity.applicationContext)
    }
}

fun realSetLoadingImg(imagePath: String?) {
    noticeBoard?.loadingImagePath = imagePath
}

private fun notifyUnityNoticeViewInfo(noticeBoardEntity: NoticeBoardEntity) {
    val dataJson = HashMap<String, Any>()
    dataJson["msgkey"] = "noticeInfo"
    dataJson["value"] = Gson().toJson(noticeBoardEntity.value)
    val sendStr = NativeManager.convertToJsonString(dataJson)
    // Only sends when no listener is set. With a listener, a successful non-empty result reaches
    // it once, through onRequestResult in the V2 path, and this plain message is suppressed.
    if (noticeBoardListener == null) {
        NativeManager.sendMessage(sendStr)
    }
}

private fun notifyUnityNoticeViewInfoV2(
    noticeBoardEntity: NoticeBoardEntity?,
    statusCode: Int
) {
    val dataJson = HashMap<String, Any>()
    dataJson["msgkey"] = "noticeInfoV2"
    val value = noticeBoardEntity?.let {
        // Only the entity's value is serialised, not the whole entity. A null entity gives ""
        // together with status -1.
        Gson().toJson(it.value)
    } ?: ""
    dataJson["value"] = value
    dataJson["statusCode"] = statusCode
    val sendStr = NativeManager.convertToJsonString(dataJson)
    if (noticeBoardListener != null) {
        noticeBoardListener?.onRequestResult(noticeBoardEntity)
    } else {
        NativeManager.sendMessage(sendStr)
    }
}

private fun noticeBoardIntercept(url: String, activity: Activity): Boolean {
    Log.d(TAG, "noticeBoardIntercept url = $url")
    if (url.startsWith("garvobex://")) {
        notifyUnityUrl(url)
    } else if (url.startsWith("btopenurl://")) {
        // The text after the prefix is parsed as key/value parameters, decoded as UTF-8, from
        // which "type" and "url" are read.
        val param = url.substring("btopenurl://".length)
        val params = URLUtils.doParse(param, StandardCharsets.UTF_8, true)
        val type = params["type"]
        var openUrl = params["url"] ?: ""
        if (openUrl != "") {
            if (openUrl.startsWith("http//")) {
                openUrl = "http://" + openUrl.substring(6)
            }
            if (openUrl.startsWith("https//")) {
                openUrl = "https://" + openUrl.substring(7)
            }
            if (!openUrl.startsWith("http")) {
                openUrl = "https://" + params["url"]
            }
        }
        openExternalUrl(type, openUrl, activity)
    } else if (url.startsWith("http")) {
        return false
    }
    return true
}

private fun openExternalUrl(type: String?, url: String?, activity: Activity) {
    Log.d(TAG, "openExternalUrl: type = $type , url = $url")
    if (url != null) {
        // Type "1" opens the in-app WebViewDialog with the flags read at init. Any other type,
        // including null, goes to an ACTION_VIEW intent.
        if ("1" == type) {
            WebViewDialog(
                activity, url, fullScreenWebViewBackEnable,
                fullScreenWebViewNotchScreenSupport
            ).show()
        } else {
            //其它
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // resolveActivity returns null when no installed app handles the intent. In that case
            // only a log is written, so startActivity never throws ActivityNotFoundException here.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                Log.d(TAG, "openExternalUrl: 没有可用的浏览器应用程序")
            }
        }
    }
}

/**
 * Returns defaultValue when the key is empty, when the value is missing or empty, or when any
 * exception occurs. That includes the lookup failing and the app declaring no meta-data, which
 * leaves the bundle null.
 */
private fun getMetaData(context: Context, key: String, defaultValue: String): String {
    if (TextUtils.isEmpty(key)) {
        return defaultValue
    }
    var result = defaultValue
    try {
        val packageManager = context.packageManager
        val applicationInfo = packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val metaData = applicationInfo.metaData.getString(key)
        if (!TextUtils.isEmpty(metaData)) {
            result = metaData!!
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return defaultValue
    }
    return result
}

private fun notifyUnityUrl(url: String) {
    val dataJson = HashMap<String, Any>()
    dataJson["msgkey"] = "noticeLink"
    dataJson["url"] = url.substring("garvobex://".length)
    if (noticeBoardListener != null) {
        noticeBoardListener?.onGameLink(dataJson["url"] as String)
    } else {
        NativeManager.sendMessage(NativeManager.convertToJsonString(dataJson))
    }
}
