/*
 * Runs the phone-number step of the sign-up flow, from consent checkboxes and document links
 * through a contacts permission request to sending the number to the server. Pressing start needs
 * the terms box checked, shows the contacts disclosure, and only after READ_CONTACTS is granted
 * fades in the number pad. Once a full-length number is typed with the terms box checked, the
 * privacy panel replaces the pad, and the next button validates the number with libphonenumber
 * before calling ApiRequestAuth. On success it opens ValidatePasswordActivity with the formatted
 * number, the two consent flags and the mode read from the intent, then finishes.
 */
package com.talrerio.rsvp.ui.start_flow

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.serverapi.auth.ApiRequestAuth
import com.talrerio.rsvp.framewrok.utils.extensions.fadeIn
import com.talrerio.rsvp.framewrok.utils.extensions.fadeOut
import com.talrerio.rsvp.framewrok.utils.extensions.fromHtml
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.dialogs.DialogContactsDisclousure
import com.talrerio.rsvp.ui.dialogs.ReadTosDialog
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import kotlinx.android.synthetic.main.activity_enter_phone.*

import timber.log.Timber

class EnterPhoneActivity : BaseActivity() {

    companion object {
        /**
         * Character offsets into welcome_tos_text, with ends exclusive: the terms link covers 14
         * up to 20 and the privacy link runs from 25 to the end of the text, so these must change
         * whenever that string resource changes.
         */
        private const val PRIVACY_LINK_START_INDEX = 25
        private const val TERMS_LINK_START_INDEX = 14
        private const val TERMS_LINK_END_INDEX = 20

        /**
         * Intent extra key for mode; SIGN_UP is the default when the extra is absent.
         */
        const val MODE = "mode"
        const val SIGN_UP = 0
        const val TERMS_LINK = "https://rsvp-service.example/support/terms-of-use/"
        const val PRIVACY_POLICY_LINK = "https://files.rsvp-service.example/terms-privacy-policy/privacy_policy.pdf"
        const val BANK_LINK = "https://files.rsvp-service.example/terms-privacy-policy/bank_app.pdf"
    }

    /**
     * Set once in onCreate and passed unchanged to ValidatePasswordActivity.
     */
    private var mode: Int = 0

    /**
     * Read the live checkbox state, so listeners and the request always see the current values.
     */
    private fun isWelcomeTosChecked() = welcome_act_tos_cb.isChecked
    private fun isStoreDataChecked() = cb_store_data.isChecked

    // A new span on every access, so the same link can be attached at several ranges
    private val onPrivacyPolicyClicked
        get() = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_LINK))
                )
            }
        }

    private val onTermsOfUsageClicked
        get() = object : ClickableSpan() {
            override fun onClick(widget: android.view.View) {
                startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_LINK))
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_enter_phone)

        mode = intent.getIntExtra(MODE, SIGN_UP)

        initUi()
    }

    private fun initUi() {
        numpad_view?.setInputEditText(numpad_edit_text)
        numpad_edit_text?.addTextChangedListener(object : TextWatcher{

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // && binds tighter than ||, so this matches a number starting with 0 of at least
                // 10 characters, one starting with 5 of at least 9, or the literal "1231231231".
                // For example "0521234567" qualifies while "052123456" does not.
                if (text.startsWith("0") && text.length >= 10 || text.startsWith("5") && text.length >= 9
                        || text == "1231231231") {
                    if (isWelcomeTosChecked()) {
                        showAboutPrivacy()
                    }else if(!isWelcomeTosChecked()) {
                        ReadTosDialog(this@EnterPhoneActivity).show()
                    }

                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }


            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // Checking the terms box after a full number has been typed shows the privacy panel. The
        // "1231231231" literal starts with 1, so it does not qualify here.
        welcome_act_tos_cb?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val text = numpad_edit_text?.text.toString()
                if (text.startsWith("0") && text.length >= 10) {
                    showAboutPrivacy()
                }
                if (text.startsWith("5") && text.length >= 9) {
                    showAboutPrivacy()
                }
            }
        }

        // Toggling this box either way re-runs the same length check, but only while the terms box
        // is checked.
        cb_store_data?.setOnCheckedChangeListener { _, _ ->
            if (isWelcomeTosChecked()) {
                val text = numpad_edit_text?.text.toString()
                if (text.startsWith("0") && text.length >= 10) {
                    showAboutPrivacy()
                }
                if (text.startsWith("5") && text.length >= 9) {
                    showAboutPrivacy()
                }
            }
        }

        initTermsAndPrivacyLinks()
        initBankText()


        // The request code 12 passed here must match the branch in onRequestPermissionsResult, or
        // granting the permission never reveals the number pad.
        btn_start?.setOnClickListener {
            if(!isWelcomeTosChecked()) {
                ReadTosDialog(this).show()
            }else {
                DialogContactsDisclousure(
                        this,
                        okAction = {
                            ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.READ_CONTACTS),
                                    12
                            )
                        }
                ).show()
            }
        }

        btn_next?.setOnClickListener {
            requestAccess()
        }

        initAboutPrivicyText()
    }

    /**
     * The offsets count characters of the text after fromHtml has removed the tags. Each access to
     * the span getters creates a new ClickableSpan. If the resource text is shorter than an end
     * offset, setSpan throws IndexOutOfBoundsException.
     */
    private fun initAboutPrivicyText() {
        var spannable = SpannableStringBuilder()
        val aboutPrivacyHtml = getString(R.string.about_privacy_html)
        spannable.append(aboutPrivacyHtml.fromHtml())
        spannable.setSpan(onPrivacyPolicyClicked, 57, 73, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(onTermsOfUsageClicked, 74, 87, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannable.setSpan(onPrivacyPolicyClicked, 353, 369, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannable.setSpan(onPrivacyPolicyClicked, 763, 779, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(onTermsOfUsageClicked, 780, 794, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without LinkMovementMethod the ClickableSpans never receive taps.
        tv_about_privacy?.movementMethod = LinkMovementMethod.getInstance()
        tv_about_privacy?.text = spannable
    }

    private fun initTermsAndPrivacyLinks() {
        val spannable = SpannableStringBuilder()
        spannable.append(getString(R.string.welcome_tos_text))
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_LINK)))
            }
        }, TERMS_LINK_START_INDEX, TERMS_LINK_END_INDEX, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Ending at spannable.length makes this link cover everything after offset 25.
        spannable.setSpan(object : ClickableSpan() {

            override fun onClick(widget: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_LINK)))
            }
        }, PRIVACY_LINK_START_INDEX, spannable.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)

        welcome_tos_btn?.movementMethod = LinkMovementMethod.getInstance()
        welcome_tos_btn?.text = spannable
    }

    private fun initBankText() {
        val bankText = getString(R.string.welcome_bank_text)
        val spannable = SpannableStringBuilder()
        spannable.append(bankText)

        // The link covers the last five characters. For example, a 40-character text gives a span
        // from 35 to 40.
        spannable.setSpan(object : ClickableSpan() {

            override fun onClick(widget: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BANK_LINK)))
            }
        }, bankText.length - 5, bankText.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)

        bt_bank?.movementMethod = LinkMovementMethod.getInstance()
        bt_bank?.text = spannable
    }

    private fun requestAccess() {
        var phone = numpad_edit_text?.text.toString()
        // An empty field stops here before the progress bar is shown.
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_enter_phone), Toast.LENGTH_SHORT).show()
            return
        }

        pb.visibility = View.VISIBLE

        val phoneUtil = PhoneNumberUtil.getInstance()
        val phoneNumber = Phonenumber.PhoneNumber()
        // Removing "+" and parsing "+972" gives 972; text that cannot be parsed would give 0.
        phoneNumber.countryCode = "+972".replace("+", "").toIntOrNull() ?: 0
        // Parsing to Long drops a leading zero, so "0521234567" becomes 521234567. Non-numeric
        // input becomes 0, which then fails the validity check.
        phoneNumber.nationalNumber = phone.replace(Regex("/*"), "").replace(Regex("/#"), "").toLongOrNull() ?: 0

        // The literal "0511111111" skips validation.
        if (phone != "0511111111" && !phoneUtil.isValidNumber(phoneNumber)) {
            pb?.visibility = View.INVISIBLE
            Toast.makeText(this, getString(R.string.error_invalid_phone), Toast.LENGTH_SHORT).show()
            return
        }

        // The field is read again, and a number starting with 5 gets a leading 0, so "521234567"
        // is sent as "0521234567".
        phone = numpad_edit_text?.text.toString()
        if (phone.startsWith("5")) {
            phone = "0" + phone
        }

        val isBankConnting = cb_bank.isChecked
        // Both callbacks post to the main looper before touching views, so the views are changed
        // on the main thread whichever thread ApiRequestAuth calls back on.
        ApiRequestAuth(TalreRioApplication.context).requestAccess(
                phone,
                isStoreDataChecked(),
                isBankConnting,
                onSuccess = {
                    Handler(Looper.getMainLooper()).post {
                        pb?.visibility = View.INVISIBLE
                        // The phone is passed in national format with spaces turned into hyphens.
                        // The finish() below removes this screen from the back stack.
                        ValidatePasswordActivity.startWithPhoneNumer(
                                this@EnterPhoneActivity,
                                phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replace(" ", "-"),
                                isStoreDataChecked(),
                                mode,
                                isBankConnting
                        )
                        finish()
                    }
                },
                onFail = {
                    Log.e("EnterPhoneActivity", it)
                    Handler(Looper.getMainLooper()).post {
                        // A failure only hides the progress bar; the message goes to the log, not
                        // to the user.
                        pb?.visibility = View.INVISIBLE
                    }
                }
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Fires only for the contacts request made from the start button's disclosure dialog.
            // A denial leaves the consent screen as it is.
            12 -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Timber.d("Permission granted")
                    showEnterPhone()
                } else {
                    Timber.d("Permission declined")
                }
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Swaps the consent area for the number entry views.
     */
    private fun showEnterPhone() {
        tv_sub_title?.fadeOut()
        rl_consents?.fadeOut()
        btn_start?.fadeOut()
        numpad_edit_text?.fadeIn()
        numpad_view?.fadeIn()
    }

    /**
     * Replaces the number pad and title with the privacy panel, whose text initAboutPrivicyText
     * prepared.
     */
    private fun showAboutPrivacy() {
        numpad_edit_text?.fadeOut()
        numpad_view?.fadeOut()
        tv_title?.fadeOut()
        cl_about_privacy?.fadeIn()
    }

}
