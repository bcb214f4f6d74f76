/*
 * Runs the screen where the user enters the four-digit code sent to their phone and is signed in
 * with it. Phone number, phone-usage agreement and bank flag arrive as intent extras and are read
 * once in onCreate. The num pad's text watcher mirrors the code into four boxes and starts
 * verification at four digits; the next button can also start it. A successful login registers the
 * device and loads the guest list, and only then is the next screen chosen from how complete the
 * current user's event is. The resend button asks the server for a new code using the same extras.
 */
package com.talrerio.rsvp.ui.start_flow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.serverapi.auth.ApiRequestAuth
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiGetGuests
import com.talrerio.rsvp.ui.activities.MainActivity
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.custom_views.NumPadView
import com.talrerio.rsvp.ui.signup.ActivityAddEventType
import com.talrerio.rsvp.ui.signup.AddEvent1Activity
import com.talrerio.rsvp.ui.signup.AddEventAddPartnerActivity
import kotlinx.android.synthetic.main.activity_validate_password.*

class ValidatePasswordActivity : BaseActivity() {

    // Read from the PHONE_KEY extra in initUi; empty when the extra is missing, and sent with
    // dashes removed at login.
    private var number: String = ""
    private var isPhoneUsageAgree: Boolean = false

    // Extra keys shared by the launcher below and initUi, so both sides must use the same names.
    companion object {
        private val PHONE_KEY = "phone_number"
        private val BANK_CHECKED = "bank"
        private val PHONE_USAGE_AGREE_KEY = "is_phone_handle_agree"

        /**
         * Builds the intent that initUi expects; the number is shown as given and only stripped of
         * dashes at verification time.
         */
        fun startWithPhoneNumer(
            context: Context,
            number: String,
            isPhoneUsageAgree: Boolean,
            mode: Int,
            bankChecked: Boolean
        ) {
            context.startActivity(Intent(context, ValidatePasswordActivity::class.java).apply {
                putExtra(PHONE_KEY, number)
                putExtra(PHONE_USAGE_AGREE_KEY, isPhoneUsageAgree)
                putExtra("mode", mode)
                putExtra(BANK_CHECKED, bankChecked)
            })
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_validate_password)
        initUi()

    }


    private fun initUi() {

        // The elvis operator keeps the number non-null, so the text concatenation and the replace
        // call at login never see null.
        number = (intent?.getStringExtra(PHONE_KEY) ?: "")
        isPhoneUsageAgree = intent.getBooleanExtra(PHONE_USAGE_AGREE_KEY, false)
        val bank = intent.getBooleanExtra(BANK_CHECKED, false)

        val infoText = getString(R.string.code_verify_enter_code) + number
        findViewById<TextView>(R.id.phone_number_text).setText(infoText)

        // Resends the code with the same number, agreement flag and bank flag; the progress bar
        // stays visible until either callback hides it.
        findViewById<View>(R.id.resend_btn).setOnClickListener {
            gone_ProgressBar.visibility = View.VISIBLE
            ApiRequestAuth(TalreRioApplication.context).requestAccess(number, isPhoneUsageAgree, bank, {
                // The callbacks are posted to the main looper so view and Toast work happens on
                // the UI thread whatever thread the request answers on.
                Handler(Looper.getMainLooper()).post {
                    gone_ProgressBar.visibility = View.GONE
                    Toast.makeText(this, R.string.code_verify_code_resent_successfull, Toast.LENGTH_SHORT).show()
                }
            }, {
                Handler(Looper.getMainLooper()).post {
                    gone_ProgressBar.visibility = View.GONE
                    Toast.makeText(this, R.string.error_common_server_error, Toast.LENGTH_SHORT).show()
                }
            })
        }

        findViewById<View>(R.id.enter_number_act_next_btn).setOnClickListener {
            verifyCode(numpad_view)
        }

        handleNumPad()
    }

    private fun handleNumPad() {
        val view = numpad_view
        // Runs after every edit of the num pad field, including edits this watcher makes itself.
        view.inputEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val result = view.inputEditText.text.toString()
                // Keep the code at four digits: a further digit replaces the last one
                if (result.length > 4) {
                    // With 12345, this keeps 123 and appends 5, giving 1235; setText triggers the
                    // watcher again, and that pass fills the boxes and verifies, which is why this
                    // pass returns at once.
                    val resultTo4 = result.substring(0, 3) + result[result.length - 1]
                    view.inputEditText.setText(resultTo4)
                    return
                }
                // The safe calls skip any box that the layout does not contain.
                findViewById<TextView>(R.id.text_code_1)?.text = if (result.length > 0) result else ""
                findViewById<TextView>(R.id.text_code_2)?.text =
                    if (result.length >= 2) result.substring(1) else ""
                findViewById<TextView>(R.id.text_code_3)?.text =
                    if (result.length >= 3) result.substring(2) else ""
                findViewById<TextView>(R.id.text_code_4)?.text =
                    if (result.length >= 4) result.substring(3) else ""
                // A full code submits on its own, so the next button is only needed to submit a
                // shorter entry.
                if (result.length >= 4) {
                    verifyCode(view)
                }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })


    }

    fun verifyCode(numPadView: NumPadView) {
        val text = numPadView.inputEditText.text.toString()
        gone_ProgressBar.visibility = View.VISIBLE
        // On success the device is registered and the guest list is fetched; the next screen is
        // chosen only after the guests arrive.
        ApiRequestAuth(TalreRioApplication.context).elogin(number.replace("-", ""), text, {
            // The device post is fired without waiting for its result, so the guest request starts
            // at once.
            ApiPostMe(TalreRioApplication.context).postDevice(null, null)
            ApiGetGuests(TalreRioApplication.context).request({
                Handler(Looper.getMainLooper()).post {
                    gone_ProgressBar.visibility = View.GONE
                    // With no user or event to go by, the event type screen starts the event
                    val intent = Intent(applicationContext, ActivityAddEventType::class.java)
                    // Pick the next screen according to how complete the event details are
                    UserManager.currentUser?.event?.run {
                        if (!user1?.name.isNullOrEmpty()) {
                            if (user1?.phone.isNullOrEmpty()) {
                                intent.setClass(applicationContext, ActivityAddEventType::class.java)
                            } else {
                                if ((user2?.phone.isNullOrEmpty() && user2?.name.isNullOrEmpty())
                                    || date == null
                                ) {
                                    // A skipped other part sends the user to the main screen even
                                    // when the partner or the date is still missing.
                                    if (UserManager.isOtherPartSkipped()) {
                                        intent.setClass(
                                            applicationContext,
                                            MainActivity::class.java
                                        )
                                    } else if (date == null) {
                                        intent.setClass(
                                            applicationContext,
                                            AddEvent1Activity::class.java
                                        )
                                    } else {
                                        intent.setClass(
                                            applicationContext,
                                            AddEventAddPartnerActivity::class.java
                                        )
                                    }
                                } else {
                                    intent.setClass(applicationContext, MainActivity::class.java)
                                }
                            }
                        } else {
                            intent.setClass(applicationContext, ActivityAddEventType::class.java)
                        }

                    }
                    // Clearing the task removes this screen and the earlier start screens from the
                    // back stack, so Back does not return to code entry.
                    intent?.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }

            }, {
                // A failed guest load shows the server's message when one is given, or the generic
                // error otherwise, and leaves the user on this screen.
                Handler(Looper.getMainLooper()).post {
                    gone_ProgressBar.visibility = View.GONE
                    Toast.makeText(
                        this@ValidatePasswordActivity,
                        it ?: getString(R.string.error_common_server_error),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            })
        }, {
            // A rejected code or failed login is reported the same way; the entered digits stay in
            // the field.
            Handler(Looper.getMainLooper()).post {
                gone_ProgressBar.visibility = View.GONE
                Toast.makeText(
                    this@ValidatePasswordActivity,
                    it ?: getString(R.string.error_common_server_error),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        })
    }


}
