/*
 * Shows the contacts-permission disclosure and runs okAction only once the consent box is ticked.
 * The body is HTML with tappable links, Cancel runs the optional cancelAction and closes, and taps
 * outside are swallowed instead of closing the dialog.
 */
package com.talrerio.rsvp.ui.dialogs

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.utils.extensions.fromHtml
import com.talrerio.rsvp.framewrok.utils.extensions.getString
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog

class DialogContactsDisclousure(context: Context, private val okAction: () -> Unit, private val cancelAction: (() -> Unit)? = null) : TransparentDialog(context) {

    override fun getLayout(): Int {
        return R.layout.dialog_contacts_disclousure
    }

    override fun loadUI() {
        super.loadUI()

        // Consume clicks on the surrounding area so they do nothing
        findViewById<View>(R.id.outside_layout)?.setOnClickListener {

        }

        findViewById<FontableTextView>(R.id.dialogTwoBtnBody)?.also { tvBody ->
            tvBody.movementMethod = LinkMovementMethod.getInstance()
            tvBody.text = R.string.rational_message_contacts_perm_html.getString().fromHtml()
        }

        findViewById<View>(R.id.btn_cancel)?.setOnClickListener {
            cancelAction?.invoke()
            dismiss()
        }

        findViewById<TextView>(R.id.btn_ok)?.let { btnOk ->
            btnOk.setOnClickListener {
                // If the checkbox is missing from the layout, apply is skipped and the OK tap does
                // nothing.
                findViewById<CheckBox>(R.id.cb_consent)?.apply {
                    if(this.isChecked){
                        okAction()
                        dismiss()
                    }else{
                        // Without consent an error dialog opens over this one, and the disclosure
                        // stays up so the user can tick the box and try again.
                        ErrorDialog(btnOk.context, "",
                                R.string.error_contacts_consent.getString()).show()
                    }
                }
            }
        }
    }
}
