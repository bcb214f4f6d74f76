/*
 * Confirms deleting a table using the delete-guest layout, with its body text replaced by the
 * table message. No only dismisses; Yes passes true to the optional onAgree callback and then
 * dismisses, so false is never sent from here.
 */
package com.talrerio.rsvp.ui.dialogs.rsvp

import android.content.Context
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.utils.extensions.getString
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog

class DialogDeleteTable(context: Context, private val onAgree: ((Boolean) -> Unit)?) : TransparentDialog(context) {
    override fun getLayout(): Int {
        return R.layout.dialog_delete_guest
    }

    override fun loadUI() {
        findViewById<FontableTextView>(R.id.dialogTwoBtnBody)!!.text =
            (R.string.delete_table_body.getString())

        findViewById<FontableTextView>(R.id.noBtn)!!.setOnClickListener { dismiss() }
        findViewById<FontableTextView>(R.id.yesBtn)!!.setOnClickListener {
            onAgree?.invoke(true)
            dismiss()
        }
    }
}
