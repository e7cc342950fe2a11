/*
 * Holds one notice entry as a plain value, with its flag and module code stored as integers.
 */
package com.jalsania.notice

data class NoticeBoardItem(
        val flag: Int,
        val flagName: String,
        val moduleCode: Int,
        /**
         * 通知等级
         */
        val level: Int,
        val id: Int,
        val title: String,
        val url: String,
        val isAlter: Int,
        val order: Int,
)
