/*
 * Rx helpers: addTo gathers a Disposable into a CompositeDisposable for disposing in bulk. The
 * scheduler helpers subscribe on the io pool and deliver either on the Android main thread or back
 * on io.
 */
package com.talrerio.rsvp.framewrok.utils.extensions

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

infix fun Disposable.addTo(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}

fun <T: Any> Single<T>.performOnBackOutOnMain(): Single<T> = this
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

/**
 * This JvmName is needed because the plain function and the Single extension above compile to the
 * same static signature.
 */
@JvmName("performSingleOnBackOutOnMain")
fun <T: Any> performOnBackOutOnMain(single: Single<T>): Single<T> = single.performOnBackOutOnMain()

fun <T: Any> Single<T>.performOnBack(): Single<T> = this
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
