/*
 * Shows a choice of ways to add a contact; each button runs the caller's optional action or opens
 * the template dialog, and then closes this dialog.
 */
package com.talrerio.rsvp.ui.dialogs

import android.content.Context
import android.view.View

import com.talrerio.rsvp.R
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog
import com.monkeytechy.framework.interfaces.Action

class AddContactDialog(context: Context, private val addFromContactsAction: Action?, private val addManuallyAction: Action?) : TransparentDialog(context) {

    override fun loadUI() {
        // Both actions may be null, in which case the button only closes the dialog.
        findViewById<View>(R.id.add_from_contacts)?.setOnClickListener {
            addFromContactsAction?.execute()
            dismiss()
        }
        findViewById<View>(R.id.add_manually)?.setOnClickListener {
            addManuallyAction?.execute()
            dismiss()
        }
        findViewById<View>(R.id.bt_send_template)?.setOnClickListener {
            // The template dialog is shown first and this one then closes, handing the screen over
            // to it.
            val dialog = DialogSendTemplate(context)
            dialog.show()
            dismiss()
        }
        findViewById<View>(R.id.bt_cancel)?.setOnClickListener { dismiss() }
    }

    override fun getLayout(): Int {
        return R.layout.dialog_add_contact
    }
}
