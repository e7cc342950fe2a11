package com.jalsania.notice

/**
 * 单个通知信息
 */
data class NoticeBoardItemV6(
        val flag: String,
        val flagName: String,
        val moduleCode: String,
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
