/*
 * Holds a response's code, optional popup JSON and optional payload.
 */
package com.jalsania.notice

import com.google.gson.JsonElement

data class PopUpNetResult<T>(
    val code: Int,
    val popup: JsonElement?,
    val data: T?
)
