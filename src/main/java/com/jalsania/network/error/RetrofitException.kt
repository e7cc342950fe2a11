/*
 * Turns any error from a request into one exception type carrying a kind, a URL and an HTTP code,
 * so observers handle every failure the same way.
 */
package com.jalsania.network.error

import retrofit2.HttpException
import java.io.IOException

/**
 * A request that did not give a reply: the network failed, the server answered with an HTTP
 * error, or the reply could not be read.
 */
class RetrofitException(
    val kind: Kind,
    val url: String?,
    val httpCode: Int,
    cause: Throwable
) : RuntimeException(cause.message, cause) {

    enum class Kind { NETWORK, HTTP, UNEXPECTED }

    override fun toString(): String =
        "RetrofitException(kind=$kind, url=$url, httpCode=$httpCode, cause=$cause)"

    companion object {
        /**
         * An error that is already wrapped passes through unchanged, so wrapping twice keeps the
         * first kind.
         */
        fun from(error: Throwable): RetrofitException = when (error) {
            is RetrofitException -> error
            is HttpException -> {
                // A 404 reply gives kind HTTP, httpCode 404 and the requested URL; network and
                // other errors carry no URL and httpCode -1.
                val url = error.response()?.raw()?.request?.url?.toString()
                RetrofitException(Kind.HTTP, url, error.code(), error)
            }
            is IOException -> RetrofitException(Kind.NETWORK, null, -1, error)
            else -> RetrofitException(Kind.UNEXPECTED, null, -1, error)
        }
    }
}
