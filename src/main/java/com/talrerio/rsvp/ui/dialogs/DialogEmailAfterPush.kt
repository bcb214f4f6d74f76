/*
 * Asks for the event's email after a push, prefilled from the current user's event, validates it
 * and sends it with the checkbox choice through ApiPostMe.updateEmailFromPush. Result callbacks
 * are posted to a Handler before they touch views. Every dismissal, whether after a save or a tap
 * outside, passes through the dismiss listener, which opens DialogSkipEmail while the stored event
 * email is still null or empty.
 */
package com.talrerio.rsvp.ui.dialogs

import android.content.Context
import android.os.Handler
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog
import com.pixplicity.easyprefs.library.Prefs

class DialogEmailAfterPush(context: Context) : TransparentDialog(context) {

    private val TAG = "DialogEmailAfterPush"
    /**
     * Preference key set to false once the email has been saved on the server.
     */
    private val IS_FIRST_TIME_IN_MAIN = "is_first_time_in_main"

    override fun getLayout(): Int {
        return R.layout.dialog_email_after_push
    }

    init {
        setOnDismissListener {
            // Reads UserManager.currentUser at dismiss time, so a current user must exist; the
            // check is on the stored event email, not on the text typed into the field.
            if (UserManager.currentUser!!.event.email == null ||
                    UserManager.currentUser!!.event.email!!.isEmpty()) {
                DialogSkipEmail(context).show()
            }
        }
    }

    override fun loadUI() {

        if (UserManager.currentUser!!.event.email != null &&
                UserManager.currentUser!!.event.email!!.isNotEmpty()) {
            findViewById<EditText>(R.id.ets).setText(UserManager.currentUser!!.event.email)
        }

        findViewById<View>(R.id.sendBtn).setOnClickListener {
            findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
            val emailCheckbox = (findViewById<View>(R.id.agree_btn) as CheckBox).isChecked
            val email = (findViewById<View>(R.id.ets) as EditText).text.toString()
            hideKeyboardFrom(context, findViewById(R.id.ets))
            // Example: "name@" fails the pattern, so a toast shows, the spinner is hidden again
            // and no request is sent.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(context, R.string.error_common_not_valid_email, Toast.LENGTH_SHORT).show()
                findViewById<View>(R.id.progressBar).visibility = View.GONE
                return@setOnClickListener
            }
            // Created on the UI thread so the API callbacks can post their view updates back to
            // it.
            val handler = Handler()
            findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
            ApiPostMe(context).updateEmailFromPush(email, emailCheckbox, {
                handler.post {
                    findViewById<View>(R.id.progressBar).visibility = View.GONE
                    Prefs.putBoolean(IS_FIRST_TIME_IN_MAIN, false)
                    dismiss()
                }
            }, {
                handler.post {
                    findViewById<View>(R.id.progressBar).visibility = View.GONE
                    Toast.makeText(context, R.string.error_common_server_error, Toast.LENGTH_SHORT).show()
                }
            })
        }

        findViewById<View>(R.id.outside_layout)?.setOnClickListener {
            hideKeyboardFrom(context, it)
            dismiss()
        }
    }

    companion object {

        /**
         * Does nothing if either argument is null; the view is used only for its window token.
         */
        fun hideKeyboardFrom(context: Context?, view: View?) {
            if(context != null && view != null){
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

    }

}
