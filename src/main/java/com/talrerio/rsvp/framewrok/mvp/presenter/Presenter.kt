/*
 * Defines how a view is bound to and released from a presenter; `in V` lets a presenter for a
 * wider view type be used where a narrower one is expected.
 */
package com.talrerio.rsvp.framewrok.mvp.presenter

import com.talrerio.rsvp.framewrok.mvp.view.BaseView

interface Presenter<in V : BaseView> {
    fun attachView(view: V)

    fun detachView()
}
