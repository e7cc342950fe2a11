/*
 * Adapts an RxJava SingleObserver of NetResult to three callbacks, chosen by the reply's code or
 * by a failed request. Each subscription is tied to a CompositeDisposable, so the owner can cancel
 * it.
 */
package com.jalsania.network.observers

import android.util.Log
import com.google.gson.JsonElement
import com.jalsania.network.entity.NetResult
import com.jalsania.network.error.RetrofitException
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Splits a reply by its code: 0 goes to onSuccess, any other code to onFailure, and a request
 * that failed to onRetrofitError. Clearing the container drops the pending reply.
 */
abstract class NetSingleObserver<T>(private val disposable: CompositeDisposable) :
    SingleObserver<NetResult<T>> {

    /**
     * Adding the subscription lets clear or dispose on the container cancel the request before a
     * reply arrives.
     */
    override fun onSubscribe(d: Disposable) {
        disposable.add(d)
    }

    override fun onSuccess(result: NetResult<T>) {
        if (result.code == 0) {
            onSuccess(result.code, result.extras, result.data)
        } else {
            onFailure(result.code, result.extras, result.data)
        }
    }

    override fun onError(e: Throwable) {
        onRetrofitError(RetrofitException.from(e))
    }

    abstract fun onSuccess(code: Int, extras: JsonElement?, data: T?)

    /**
     * By default a nonzero code is only logged; override this to act on it.
     */
    open fun onFailure(code: Int, extras: JsonElement?, data: T?) {
        Log.d("NetSingleObserver", "request failed, code: $code, extras: $extras")
    }

    abstract fun onRetrofitError(error: RetrofitException)
}
