package com.jalsania.notice

/**
 * 通知网页详情
 */
data class NoticeBoardDetail(
    val flag: String,
    val flagName: String,
    val moduleCode: String,
    val id: Int,
    val title: String,
    val url: String,
    val content: String,
    val headPicUrl: String,
    val contentType: String
)
