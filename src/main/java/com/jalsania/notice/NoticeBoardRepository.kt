/*
 * Wraps the notice network service, which NetService builds once per instance under the "notice"
 * key, and repackages each response into a NetResult. The V4 and V5 queries unpack code, popup and
 * data from the response. The V6 list and detail queries instead keep the whole response as the
 * data, so its message survives, and they pass no popup.
 */
package com.jalsania.notice

import com.jalsania.network.NetService
import com.jalsania.network.entity.NetResult
import io.reactivex.Single

class NoticeBoardRepository {
    private val service: NoticeBoardService =
        NetService.createNetService(NoticeBoardService::class.java,"notice")
    fun queryNoticeBoard(
        appCode: String,
        channelId: String,
        packageVersion: Int,
        version: String,
        zoneId: String,
        osType: String,
        langCode: String
    ): Single<NetResult<NoticeBoardEntity>> {
        return service.queryNoticeBoard(
            appCode,
            channelId,
            packageVersion,
            version,
            zoneId,
            osType,
            langCode
        ).map { NetResult(it.code,it.popup,it.data) }
    }
    /**
     * serverId comes before zoneId in this signature but is passed last to the service's
     * positional V5 call, so keep both orders in step when editing.
     */
    fun queryNoticeBoardV5(
        gameId: String,
        channelId: String,
        packageVersion: Int,
        version: String,
        serverId: String,
        zoneId: String,
        osType: String,
        langCode: String
    ): Single<NetResult<NoticeBoardEntity>> {
        return service.queryNoticeBoardV5ByMap(
            gameId,
            channelId,
            packageVersion,
            version,
            zoneId,
            osType,
            langCode,
            serverId
        ).map { NetResult(it.code,it.popup,it.data) }
    }
    fun queryNoticeBoardV5ByMap(
        params: Map<String, Any>
    ): Single<NetResult<NoticeBoardEntity>> {
        // The map is sent as given, so its keys must already match the service's query names.
        return service.queryNoticeBoardV5ByMap(
            params
        ).map { NetResult(it.code,it.popup,it.data) }
    }
    fun getNoticeBoardV6(
        gameId: String,
        platformId: String,
        zoneId: String,
        serverId: String,
        langCode: String,
        packageVersion: Int,
        version: String,
        contentType: String,
        osType: String
    ): Single<NetResult<PopUpNetResultV6<HashMap<String,MutableList<NoticeBoardItemV6>>>>> {
        // The response's code is copied to the outer result, the response itself becomes the data,
        // and popup is always null.
        return service.getNoticeBoardV6(
            gameId,
            platformId,
            zoneId,
            serverId,
            langCode,
            packageVersion,
            version,
            contentType,
            osType,
        ).map { NetResult(it.code,null,it) }
    }

    fun queryNoticeBoardDetailV6(
            noticeBoardId: String, langCode: String, version: String
    ): Single<NetResult<PopUpNetResultV6<NoticeBoardDetail>>> {
        return service.queryNoticeBoardDetailV6(
            noticeBoardId,
            langCode,version
        ).map { NetResult(it.code, null, it) }
    }
}
