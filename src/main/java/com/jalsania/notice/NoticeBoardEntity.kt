/*
 * Wraps a response code and lists of notice items, grouped under string keys.
 */
package com.jalsania.notice

data class NoticeBoardEntity(
        /** 响应code */
        val code: Int,
        val detail: Any,
        val value: HashMap<String, List<NoticeBoardItem>>
)
