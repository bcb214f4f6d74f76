/*
 * Shown when a version check fails: Retry runs the caller's action and closes the dialog, while
 * Exit or the back key closes it and finishes the owning activity.
 */
package com.talrerio.rsvp.ui.dialogs

import android.content.Context

import com.talrerio.rsvp.R
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog
import com.monkeytechy.framework.interfaces.Action

class DialogCheckAppVersion(context: Context, private val retryAction: Action?) : TransparentDialog(context) {

    override fun getLayout(): Int {
        return R.layout.dialog_version_check_failed
    }

    override fun loadUI() {
        findViewById<FontableTextView>(R.id.btnRetry)?.setOnClickListener {
            retryAction?.execute()
            dismiss()
        }

        findViewById<FontableTextView>(R.id.btnExit)?.setOnClickListener {
            dismiss()
            // If no owner activity is set, Exit only dismisses.
            ownerActivity?.finish()
        }

    }

    /**
     * Back is handled the same way as Exit instead of just closing the dialog.
     */
    override fun onBackPressed() {
        dismiss()
        ownerActivity?.finish()
    }
}
