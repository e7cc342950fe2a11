/*
 * Retrofit declarations of the notice endpoints, each returning a Single that emits the decoded
 * reply envelope. Paths are relative, so they resolve against the base URL of the Retrofit that
 * creates this service. The map overload keeps its value type free of wildcards, which Retrofit
 * refuses, and each map value is sent as its toString.
 */
package com.jalsania.notice

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface NoticeBoardService {

    /**
     * The same list is served by three endpoint versions: v4 names the game by appCode, while v5
     * uses gameId and adds serverId.
     */
    @GET("notice/v4/list")
    fun queryNoticeBoard(
        @Query("appCode") appCode: String,
        @Query("channelId") channelId: String,
        @Query("packageVersion") packageVersion: Int,
        @Query("version") version: String,
        @Query("zoneId") zoneId: String,
        @Query("osType") osType: String,
        @Query("langCode") langCode: String
    ): Single<PopUpNetResult<NoticeBoardEntity>>

    @GET("notice/v5/list")
    fun queryNoticeBoardV5ByMap(
        @Query("gameId") gameId: String,
        @Query("channelId") channelId: String,
        @Query("packageVersion") packageVersion: Int,
        @Query("version") version: String,
        @Query("zoneId") zoneId: String,
        @Query("osType") osType: String,
        @Query("langCode") langCode: String,
        @Query("serverId") serverId: String
    ): Single<PopUpNetResult<NoticeBoardEntity>>

    /** The same request with the query taken from the map's keys. */
    @GET("notice/v5/list")
    fun queryNoticeBoardV5ByMap(
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Single<PopUpNetResult<NoticeBoardEntity>>

    /**
     * The v6 list returns items grouped under string keys and adds platformId and contentType to
     * the query.
     */
    @GET("notice/v6/list")
    fun getNoticeBoardV6(
        @Query("gameId") gameId: String,
        @Query("platformId") platformId: String,
        @Query("zoneId") zoneId: String,
        @Query("serverId") serverId: String,
        @Query("langCode") langCode: String,
        @Query("packageVersion") packageVersion: Int,
        @Query("version") version: String,
        @Query("contentType") contentType: String,
        @Query("osType") osType: String
    ): Single<PopUpNetResultV6<HashMap<String, MutableList<NoticeBoardItemV6>>>>

    /**
     * Fetches one notice by its id, in the given language.
     */
    @GET("notice/v6/detail")
    fun queryNoticeBoardDetailV6(
        @Query("noticeBoardId") noticeBoardId: String,
        @Query("langCode") langCode: String,
        @Query("version") version: String
    ): Single<PopUpNetResultV6<NoticeBoardDetail>>
}
