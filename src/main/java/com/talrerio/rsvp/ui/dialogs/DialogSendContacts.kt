/*
 * Confirms sending a number of contacts: the body text is filled with contactsNumber, Approve runs
 * okAction and then closes, and Decline just closes.
 */
package com.talrerio.rsvp.ui.dialogs

import android.content.Context
import android.view.View

import com.talrerio.rsvp.R
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableButton
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog
import com.monkeytechy.framework.interfaces.Action

class DialogSendContacts(context: Context, private val contactsNumber : String, private val okAction: Action) : TransparentDialog(context) {

    override fun getLayout(): Int {
        return R.layout.dialog_send_contacts
    }

    override fun loadUI() {
        super.loadUI()
        findViewById<FontableTextView>(R.id.tv_body)?.apply {
            // The label selects the dialog's context, since a bare context inside apply would
            // resolve to the TextView's; contactsNumber fills the string's format argument.
            text = this@DialogSendContacts.context.resources.getString(R.string.dialog_send_contacts_body, contactsNumber)
        }

        findViewById<FontableButton>(R.id.btn_approve)?.setOnClickListener {
            // okAction always runs before dismiss.
            this.also { okAction.execute() }.also { dismiss() }
        }

        findViewById<FontableButton>(R.id.btn_decline)?.setOnClickListener {
            dismiss()
        }

    }
}
