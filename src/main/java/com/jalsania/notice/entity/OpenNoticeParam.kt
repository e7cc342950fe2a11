/*
 * Holds a position, a size and a NoticeBoardItem list, all mutable and defaulting to zero or
 * empty.
 */
package com.jalsania.notice.entity

import com.jalsania.notice.NoticeBoardItem

data class OpenNoticeParam(
  var x: Int = 0,
  var y: Int = 0,
  var width: Int = 0,
  var height: Int = 0,
  var itemList: List<NoticeBoardItem> = emptyList()
)
