/*
 * Mutable request fields whose defaults are mostly the sentinel "-1", with packageVersion -1 and
 * osType "0".
 */
package com.jalsania.notice.entity

data class RequestNoticeParam(
  @Deprecated("")
  var appCode: String = "",
  var channelId: String = "-1",
  var packageVersion: Int = -1,
  var version: String = "-1",
  var zoneId: String = "-1",
  var osType: String = "0",
  var langCode: String = "",
  var serverId: String = "-1",
  var gameId: String = ""
)
