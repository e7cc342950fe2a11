/*
 * Bundles game, platform, zone, server, language, content-type and OS identifiers with two version
 * fields into one immutable value.
 */
package com.jalsania.notice.entity

data class GetNoticeBoardInfoParam(
  val gameId: String,
  val platformId: String,
  val zoneId: String,
  val serverId: String,
  val langCode: String,
  val packageVersion: Int,
  val version: String,
  val contentType: String,
  val osType: String
)
