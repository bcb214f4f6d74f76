/*
 * Shows a schedule-success dialog that cannot be cancelled by back or by an outside touch, so the
 * only way out is the button, which runs the submit callback and then dismisses.
 */
package com.talrerio.rsvp.ui.dialogs

import android.content.Context
import com.talrerio.rsvp.R
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog

class ScheduleSuccessDialog(context: Context, private val submit: () -> Unit) : TransparentDialog(context) {
    private val TAG: String by lazy { ScheduleSuccessDialog::class.java.simpleName }
    override fun getLayout(): Int = R.layout.dialog_schedule_success

    override fun loadUI() {
        this.setCanceledOnTouchOutside(false)
        this.setCancelable(false)
        findViewById<FontableTextView>(R.id.btSuccess)!!.setOnClickListener {
            submit()
            this.dismiss()
        }
    }
}
