/*
 * Callbacks a presenter uses to report loading state and error messages to its view.
 */
package com.talrerio.rsvp.framewrok.mvp.view

interface BaseView {
    fun onLoading(trigger: Boolean)

    fun onError(error: String?)
}
