/*
 * Holds a V6 response code, message and optional typed payload.
 */
package com.jalsania.notice

data class PopUpNetResultV6<T>(
    val code: Int,
    val message: String,
    val data: T?
)
