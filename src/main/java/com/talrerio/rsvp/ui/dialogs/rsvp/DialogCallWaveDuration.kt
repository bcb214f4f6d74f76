/*
 * Confirms a call wave from dateStart to dateEnd by filling both dates into the body text; Cancel
 * just dismisses, while Save runs the optional submit action before dismissing.
 */
package com.talrerio.rsvp.ui.dialogs.rsvp

import android.content.Context
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.utils.extensions.formatDateWithoutTimeWithDay
import com.talrerio.rsvp.framewrok.utils.extensions.getCallWaveEnd
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog
import java.util.Date

class DialogCallWaveDuration(
    context: Context,
    private val dateStart: Date,
    private val dateEnd: Date,
    private val submitAction: (() -> Unit)? = null
) : TransparentDialog(context) {
    override fun getLayout(): Int {
        return R.layout.dialog_call_wave_duration
    }

    override fun loadUI() {
        findViewById<FontableTextView>(R.id.tvBody)!!.text =
            context.getString(
                R.string.dialog_call_wave_duration_body,
                dateStart.formatDateWithoutTimeWithDay(),
                when (UserManager.currentUser?.event?.rsvpService?.callsCount == 0) {
                    true -> dateEnd.formatDateWithoutTimeWithDay()
                    false -> dateEnd.getCallWaveEnd()
                })

        findViewById<FontableTextView>(R.id.btCancel)?.setOnClickListener { dismiss() }
        findViewById<FontableTextView>(R.id.btSave)?.setOnClickListener {
            submitAction?.invoke()
            dismiss()
        }
    }
}
