/*
 * Collects an email address, sends it with PostSendTemplate and, on success, turns the same dialog
 * into a confirmation. The success path hides the input, relabels the button OK and rebinds it to
 * dismiss. The failure path only hides the progress bar and toasts the error, leaving the input
 * for another try.
 */
package com.talrerio.rsvp.ui.dialogs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.serverapi.rsvp.PostSendTemplate
import com.talrerio.rsvp.framewrok.utils.extensions.hideKeyboard
import com.talrerio.rsvp.framewrok.utils.extensions.toast
import com.talrerio.rsvp.ui.custom_views.ProgressBarView
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableEditText
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog

class DialogSendTemplate(context: Context) : TransparentDialog(context) {
    override fun getLayout(): Int = R.layout.dialog_send_template

    override fun loadUI() {
        findViewById<FontableTextView>(R.id.bt_send)?.setOnClickListener { view ->
            findViewById<ProgressBarView>(R.id.pb)?.visibility = View.VISIBLE
            val postSend = PostSendTemplate()
            // The email field must be present in the layout, and its text is read once per tap.
            postSend.request(findViewById<FontableEditText>(R.id.et_email)!!.text.toString(),
            {
                // Both callbacks post to the main looper so that view updates run on the UI
                // thread, whichever thread invokes them.
                Handler(Looper.getMainLooper()).post {
                    findViewById<FontableTextView>(R.id.tv_body)?.setText(R.string.dialog_send_template_success)
                    findViewById<FontableEditText>(R.id.et_email)?.visibility =
                        View.GONE
                    findViewById<FontableEditText>(R.id.et_email)?.let { it.hideKeyboard() }
                    findViewById<FontableTextView>(R.id.bt_send)?.setText(R.string.OK)
                    // After this rebinding, a further tap closes the dialog rather than sending
                    // again.
                    findViewById<FontableTextView>(R.id.bt_send)?.setOnClickListener { dismiss() }
                    findViewById<ProgressBarView>(R.id.pb)?.visibility = View.GONE
                }
            },{error ->
                Handler(Looper.getMainLooper()).post {
                    findViewById<ProgressBarView>(R.id.pb)?.visibility = View.GONE
                    view.toast(error)
                }
            })
        }
    }
}
