/*
 * Holds the attached view only through a weak reference, so the presenter never keeps it alive;
 * view reads null when nothing is attached or the view has been collected.
 */
package com.talrerio.rsvp.framewrok.mvp.presenter

import com.talrerio.rsvp.framewrok.mvp.view.BaseView

import io.reactivex.disposables.CompositeDisposable

import java.lang.ref.WeakReference

abstract class BasePresenter<V : BaseView>
constructor(private val compositeDisposable: CompositeDisposable) : Presenter<V> {

    private var weakReference: WeakReference<V>? = null

    protected val view: V?
        get() = weakReference?.get()

    val isViewAttached: Boolean
        get() = view != null

    override fun attachView(view: V) {
        // A second attach while a view is still reachable is ignored, so the first view stays
        // attached.
        if (!isViewAttached) {
            weakReference = WeakReference(view)
        }
    }

    override fun detachView() {
        weakReference?.clear()
        this.weakReference = null
    }
}
