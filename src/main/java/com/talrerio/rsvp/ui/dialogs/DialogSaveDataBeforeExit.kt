/*
 * Asks whether to save before leaving: Save closes the dialog and runs the save action, while
 * Cancel closes it and, on MainActivity, toggles the main menu.
 */
package com.talrerio.rsvp.ui.dialogs

import android.app.Activity
import android.content.Context
import android.view.View

import com.talrerio.rsvp.R
import com.talrerio.rsvp.ui.activities.MainActivity
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog
import com.monkeytechy.framework.interfaces.Action

class DialogSaveDataBeforeExit(context: Context, private val activity: Activity, private val mActionSave: Action?) : TransparentDialog(context) {

    override fun getLayout(): Int {
        return R.layout.dialog_exit_not_save
    }

    override fun loadUI() {
        findViewById<View>(R.id.saveBtn)?.setOnClickListener {
            dismiss()
            mActionSave?.execute()
        }
        findViewById<View>(R.id.cancelBtn)?.setOnClickListener {

            // The listener is installed just before dismiss, so only the Cancel path toggles the
            // menu and Save dismisses without it.
            setOnDismissListener {
                if(activity is MainActivity){
                    activity.mainMenu?.toggle()
                }

            }
            dismiss()

        }
    }
}
