/*
 * Shows an error with an OK button that dismisses it, and can override the layout's title and body
 * texts with values given to the constructor.
 */
package com.talrerio.rsvp.ui.dialogs

import android.content.Context
import android.view.View
import android.widget.TextView
import com.talrerio.rsvp.R
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog

internal class ErrorDialog : TransparentDialog {

    private var mTitle : String? = null
    private var mBody : String? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, title: String?, body: String) : super(context) {
        this.mTitle = title
        this.mBody = body
    }

    override fun getLayout(): Int = R.layout.dialog_error

    override fun loadUI() {
        findViewById<View>(R.id.dialog_error_ok_btn)!!.setOnClickListener { dismiss() }

        // A null title, or a null or empty body, keeps whatever text the layout defines; the
        // one-argument constructor leaves both null.
        if (mTitle != null) findViewById<TextView>(R.id.dialog_error_title)!!.text = mTitle

        if (!mBody.isNullOrEmpty()) {
            findViewById<TextView>(R.id.dialog_error_body)!!.text = mBody
        }
    }

}
