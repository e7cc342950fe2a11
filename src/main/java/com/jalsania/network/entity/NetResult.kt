package com.jalsania.network.entity

import com.google.gson.JsonElement

/**
 * A reply as the observers see it: code 0 is success, extras carries whatever the module adds.
 */
data class NetResult<T>(
    val code: Int,
    val extras: JsonElement?,
    val data: T?
)
