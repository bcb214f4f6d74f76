/*
 * Emits Outcome events on a PublishSubject. failed and success first emit loading(false), so
 * subscribers always see two events per result, in that order.
 */
package com.talrerio.rsvp.framewrok.utils.extensions

import com.talrerio.rsvp.framewrok.models.Outcome
import io.reactivex.subjects.PublishSubject

/**
 * Only the message travels on, so a null throwable or one without a message gives a failure with
 * null text.
 */
fun <T> PublishSubject<Outcome<T>>.failed(e : Throwable?){
    loading(false)
    onNext(Outcome.failure(e?.message))
}
fun <T> PublishSubject<Outcome<T>>.failed(e : String?){
    loading(false)
    this.onNext(Outcome.failure(e))
}
fun <T> PublishSubject<Outcome<T>>.success(t : T){
    loading(false)
    onNext(Outcome.success(t))
}
fun <T> PublishSubject<Outcome<T>>.loading(isLoading : Boolean){
    onNext(Outcome.loading(isLoading))
}
