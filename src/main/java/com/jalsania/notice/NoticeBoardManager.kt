/*
 * Exposes the notice board as one object whose methods log their arguments and hand them to
 * package-level functions, unpacking parameter objects into positional arguments. init must run
 * first. It sets up the board for an activity and installs two relay listeners. The relays forward
 * list, link and detail results to whatever listeners setListener and setNoticeDetailListener
 * stored last. Because the relays read those fields on each callback, the caller's listeners can
 * be set before or after init, and a result that arrives while none is set is dropped.
 */
package com.jalsania.notice

import android.app.Activity
import android.util.Log
import com.jalsania.bridge.NativeManager
import com.jalsania.notice.entity.GetNoticeBoardInfoParam
import com.jalsania.notice.entity.OpenNoticeParam
import com.jalsania.notice.entity.RequestNoticeParam
import com.jalsania.sdk.common.utils.ConvertUtils

object NoticeBoardManager {
    /**
     * Holds the caller's listener for list and game-link results; listenerWrap reads it on every
     * callback, so a replacement applies from the next result on.
     */
    private var noticeBoardManagerListener: NoticeBoardListener? = null
    private var noticeBoardManagerV6Listener: NoticeDetailListener? = null

    /**
     * Stays installed from init onward, so swapping the caller's listener needs no second init;
     * the safe calls skip a result when no listener has been set.
     */
    private val listenerWrap = object : NoticeBoardListener {
        override fun onRequestResult(data: NoticeBoardEntity?) {
            noticeBoardManagerListener?.onRequestResult(data)
        }

        override fun onGameLink(data: String) {
            noticeBoardManagerListener?.onGameLink(data)
        }
    }

    private val listenerV6Wrap = object : NoticeDetailListener {
        override fun onNoticeInfoResult(data: PopUpNetResultV6<HashMap<String, List<NoticeBoardItemV6>>>?) {
            noticeBoardManagerV6Listener?.onNoticeInfoResult(data)
        }

        override fun onNoticeDetailResult(data: PopUpNetResultV6<NoticeBoardDetail>?) {
            noticeBoardManagerV6Listener?.onNoticeDetailResult(data)
        }

    }

    /**
     * Unpacks the parameter object into the nine positional arguments of the other
     * getNoticeInfoByContentType; the order here must match that function's parameter list.
     */
    fun getNoticeInfoByContentType(param: GetNoticeBoardInfoParam) {
        Log.d("NoticeBoard", "getNoticeInfoV6, param: $param")
        getNoticeInfoByContentType(
                param.gameId,
                param.platformId,
                param.zoneId,
                param.serverId,
                param.langCode,
                param.packageVersion,
                param.version,
                param.contentType,
                param.osType
        )
    }

    fun queryNoticeBoardDetail(
            noticeBoardId: String,
            langCode: String = "",
            version: String = ""
    ) {
        Log.d(
            "NoticeBoard",
            "queryNoticeBoardDetailV6, noticeBoardId= $noticeBoardId ,langCode=$langCode ,version=$version"
        )
        // The defaults let Kotlin callers omit langCode and version; empty strings are forwarded
        // as they are.
        queryNoticeDetail(
            noticeBoardId, langCode, version
        )
    }

    fun requestNoticeInfoV5(param: RequestNoticeParam) {
        Log.d("NoticeBoard", "requestNoticeInfoV5, param: $param")
        // serverId goes last here, after langCode.
        getNoticeInfoV5(param.gameId, param.channelId, param.packageVersion, param.version,
                param.zoneId, param.osType, param.langCode, param.serverId)
    }
    
    fun requestNoticeInfoV5ByJson(json: String) {
        Log.d("NoticeBoard", "requestNoticeInfoV5ByJson, param: $json")
        // NativeManager converts the JSON to a map, and the map is forwarded without any check of
        // its keys.
        val map = NativeManager.convertToJsonMap(json)
        getNoticeInfoV5ByMap(map)
    }

    fun requestNoticeInfo(param: RequestNoticeParam) {
        Log.d("NoticeBoard", "requestNoticeInfo, param: $param")
        // Uses appCode rather than gameId and sends no serverId, unlike the V5 request.
        getNoticeInfoV4(
                param.appCode,
                param.channelId,
                param.packageVersion,
                param.version,
                param.zoneId,
                param.osType,
                param.langCode
        )
    }

    fun setServerUrl(serverUrl: String, activity: Activity) {
        Log.d("NoticeBoard", "setServerUrl, serverUrl: $serverUrl")
        realSetServerUrl(serverUrl, activity)
    }

    fun init(activity: Activity) {
        Log.d("NoticeBoard", "init")
        initNoticeBoard(activity)
        // Here the relays become noticeBoardListener and noticeDetailListener, which is how
        // results reach the listeners set on this object.
        noticeBoardListener = listenerWrap
        noticeDetailListener = listenerV6Wrap
    }

    fun open(param: OpenNoticeParam, activity: Activity) {
        Log.d("NoticeBoard", "open param = $param")
        // Position and size pass through unchanged, with no dp conversion, unlike setRadius.
        realOpenNoticeView(
            param.itemList,
            activity,
            param.x,
            param.y,
            param.width,
            param.height
        )
    }

    fun switch(itemList: List<NoticeBoardItem>, activity: Activity) {
        Log.d("NoticeBoard", "switch param = $itemList")
        realSwitchNotice(
                itemList,
                activity
        )
    }

    fun close(activity: Activity) {
        Log.d("NoticeBoard", "close")
        realCloseNotice(activity)
    }

    fun setRadius(radius: Number) {
        Log.d("NoticeBoard", "setRadius radius = $radius")
        // The radius becomes a Float and then goes through ConvertUtils.dp2px, so a caller passing
        // 8 sends dp2px(8.0f) rather than 8.
        realSetRadius(ConvertUtils.dp2px(radius.toFloat()))
    }

    fun setListener(listener: NoticeBoardListener) {
        noticeBoardManagerListener = listener
    }

    fun setNoticeDetailListener(listener: NoticeDetailListener) {
        noticeBoardManagerV6Listener = listener
    }

    /**设置弹窗载入的loading图
     * @param path 图片路径
     */
    fun setLoadingImg(path: String) {
        Log.d("NoticeBoard", "setLoadingImg path = $path")
        realSetLoadingImg(path)
    }

    /**设置弹窗的背景色
     * @param color 颜色值
     */
    fun setBgColor(color: Number) {
        Log.d("NoticeBoard", "setBgColor color = $color")
        // Number.toInt truncates: a Long 0xFFFF0000 keeps its low 32 bits and becomes -65536, and
        // a Double 1.9 becomes 1.
        realSetBgColor(color.toInt())
    }

    fun onDestroy() {
        Log.d("NoticeBoard", "onDestroy")
        destroyNoticeView()
    }

    fun onPause() {
        Log.d("NoticeBoard", "onPause")
        onActivityPause()
    }

    fun onResume() {
        Log.d("NoticeBoard", "onResume")
        onActivityResume()
    }

    fun fixViewLevel() {
        // Delegates to the String overload with an empty string.
        fixViewLevel("")
    }

    /**
     * From Kotlin, a one-argument call binds here rather than to the defaulted version, because
     * overloads that need no defaults win; either way, langCode and version are empty strings.
     */
    fun queryNoticeBoardDetail(noticeBoardId: String) {
        queryNoticeBoardDetail(noticeBoardId, "", "")
    }

    fun queryNoticeBoardDetail(noticeBoardId: String, langCode: String) {
        queryNoticeBoardDetail(noticeBoardId, langCode, "")
    }
}
