/*
 * Lets the user create a guest or edit a cached one, then sends the result to the server and
 * returns a result code to the caller. onCreate reads the guest id extra, calls loadUi to wire
 * listeners, and in edit mode fills the form from a new Guest built from the cached entry. Form
 * values go into the guest object through saveDateToGuest, while rsvpState tracks the selected
 * status button. Save checks for duplicate phones against GuestCache and then creates or updates
 * the guest. Cancel and back compare the form against the cached entry before leaving.
 */
package com.talrerio.rsvp.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiPostGuests
import com.talrerio.rsvp.framewrok.utils.ContactsUtil
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableEditText
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.ErrorDialog
import com.talrerio.rsvp.ui.dialogs.ExitActivityDialog
import com.talrerio.rsvp.ui.dialogs.rsvp.DeleteGuestDialog
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment
import kotlinx.android.synthetic.main.activity_rsvp_invite_details.*

/*
    Activity for add new guest or edit existing guest
 */
class InviteDetailsActivity : BaseActivity() {
    // Guest being edited or created. In edit mode it is a separate instance from the GuestCache
    // entry, so didMadeChanges can compare the two.
    private var guest: Guest? = null
    // 0 none, 1 coming, 2 not coming, 3 maybe
    var rsvpState = Guest.RSVP_STATUS_NONE
    // True when a guest id extra was passed. It gates the unsaved-changes dialog, the
    // edit-versus-create save path and the cache lookup by id in didMadeChanges.
    private var isEdit = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rsvp_invite_details)

        // A missing extra yields the default -999, which selects create mode.
        val guestId = intent.getLongExtra(GUEST_ID, -999)
        // loadUi must run before loadGuest, because loadGuest fires performClick on the status
        // buttons and needs their listeners already installed.
        loadUi()
        if (guestId != -999L) {
            isEdit = true
            val guest = GuestCache.getInstance().getObjectById(guestId)
            this.guest = Guest()
            this.guest?.copy(guest)
            // Delete is offered only for an existing guest; INVISIBLE keeps its layout space in
            // create mode.
            removeBtn.visibility = View.VISIBLE
            loadGuest()
        } else {
            isEdit = false
            guest = Guest()
            removeBtn.visibility = View.INVISIBLE
            guestCardView.setGuest(guest)
        }
    }


    //load guest details to ui
    private fun loadGuest() {
        guestName.setText(guest?.name)
        invitedGuestCount.setText(guest?.invitedCount.toString())
        approvedGuestCount.setText(guest?.approvedCount.toString())
        // A stored phone of "---" is the empty-phone marker, so it is shown as an empty field.
        guestPhone.setText(if ((guest?.phone == "---")) "" else guest?.phone)
        etSideCustom.setText(guest?.customSideNote)

        clearStatusButtons()
        val statusYes = findViewById<TextView>(R.id.btnStatusYes)
        val statusNo = findViewById<TextView>(R.id.btnStatusNo)
        val statusDontKnow = findViewById<TextView>(R.id.btnStatusDontKnow)

        // Only GOING, NOT_GOING and NOT_DONT_KNOW highlight a button. performClick works because
        // rsvpState is still NONE at this point, so each listener takes its select branch.
        val guestRsvp = if (guest != null) guest?.rsvpStatus else null
        if (guestRsvp != null && guestRsvp == Guest.RSVP_STATUS_GOING) {
            statusYes.performClick()
        } else if (guestRsvp != null && guestRsvp == Guest.RSVP_STATUS_NOT_GOING) {
            statusNo.performClick()
        } else if (guestRsvp != null && guestRsvp == Guest.RSVP_STATUS_NOT_DONT_KNOW) {
            statusDontKnow.performClick()
        }

        // Sets the state from the guest even for statuses with no button, such as WRONG_PHONE, so
        // those survive a save without a change.
        rsvpState = guest?.rsvpStatus ?: Guest.RSVP_STATUS_NONE
        guestCardView.setGuest(guest)
    }

    //build ui elements
    private fun loadUi() {
        guestCardView.setIncludeMode()
        clearStatusButtons()

        // Add on text changed listeners to switch the font by whether the text is empty
        guestName?.addTextChangedListener(getTextChange(guestName!!))
        invitedGuestCount.addTextChangedListener(getTextChange(invitedGuestCount!!))
        approvedGuestCount.addTextChangedListener(getTextChange(approvedGuestCount!!))
        guestPhone.addTextChangedListener(getTextChange(guestPhone!!))

        // In edit mode the form is first written into guest; if it now differs from the cache, the
        // exit dialog is shown instead of closing.
        cancel_btn.setOnClickListener {
            if (isEdit && didMadeChanges()) {
                ExitActivityDialog(this@InviteDetailsActivity, this@InviteDetailsActivity).show()
            } else {
                hideKeyboard()
                finish()
            }
        }
        removeBtn.setOnClickListener {
            // The delete callbacks may arrive off the UI thread, so setResult and finish are
            // posted to the main looper.
            val mainHandler = Handler(Looper.getMainLooper())
            val rsvpService = UserManager.currentUser?.event?.rsvpService

            // Guest can't be deleted once the first SMS wave is queued
            if (rsvpService != null && rsvpService.isSmsWave1Quesued){
                ErrorDialog(this, null, "לא ניתן למחוק לאחר יציאת גל ראשון").show()
            } else {
                // Delete guest
                DeleteGuestDialog(this).showWithGuest2(guest, {
                    mainHandler.post {
                        setResult(GUEST_DELETED)
                        finish()
                    }
                }, { error ->
                    ErrorDialog(this, getString(R.string.dialog_delete_guest_title), error).show()
                })
            }
        }
        save_btn.setOnClickListener {
            // Returns false only when validation fails on an empty name, which has already shown a
            // toast.
            if (saveDateToGuest(true)) {
                // Check if the phone has changed and there isn't duplicate phone in our guests
                if (isEdit) {
                    // Short-circuit order matters: the duplicate scan runs only when the phone
                    // field differs from the guest's phone. Otherwise the guest's own cached
                    // number would count as a duplicate.
                    if (isPhoneChanged() && isDuplicated()) {
                        ErrorDialog(
                            this@InviteDetailsActivity,
                            getString(R.string.dialog_error_cant_save_changes),
                            getString(R.string.error_phone_already_exists)
                        ).show()
                        return@setOnClickListener
                    } else {
                        // If we are editing a guest
                        updateGuestOnServer()
                    }
                } else {
                    // Check there isn't duplicate guest phone in our guests
                    if (isDuplicated()) {
                        ErrorDialog(
                            this@InviteDetailsActivity,
                            getString(R.string.dialog_error_cant_save_changes),
                            getString(R.string.error_phone_already_exists)
                        ).show()
                        return@setOnClickListener
                    } else {
                        // The progress bar stays visible until one of the two createGuest
                        // callbacks hides it.
                        pb?.visibility = View.VISIBLE

                        // Create a new guest
                        ApiPostGuests(TalreRioApplication.context).createGuest(guest, { guest ->
                            runOnUiThread {
                                pb?.visibility = View.GONE
                                hideKeyboard()
                                setResult(GUEST_CREATED)
                                finish()
                            }
                        }, { error ->
                            runOnUiThread {
                                pb?.visibility = View.GONE
                                // Skips the dialog if the activity is already closing when the
                                // error arrives.
                                if (!isFinishing) {
                                    ErrorDialog(
                                        this@InviteDetailsActivity,
                                        getString(R.string.dialog_error_cant_save_changes),
                                        error
                                            ?: getString(R.string.dialog_error_invalid_phone)
                                    ).show()
                                }
                            }
                        })
                    }
                }
            }
        }
    }


    // Whether the phone in the field differs from the guest's phone
    private fun isPhoneChanged(): Boolean {
        // An empty field is mapped to "---" before comparing, matching how saveDateToGuest stores
        // an empty phone. For example, a guest with "---" and an empty field counts as unchanged.
        val guestPhoneText = guestPhone?.text?.toString()
        var gPhone: String?

        if (guestPhoneText.isNullOrEmpty()) {
            gPhone = "---"
        } else {
            gPhone = guestPhoneText
        }

        return guest?.phone != gPhone
    }


    // Check if there is duplicate guest phones in our contact list
    private fun isDuplicated(): Boolean {
        // Normalises a local number typed without its leading zero. For example, "521234567"
        // becomes "0521234567" before comparison.
        var phone = findViewById<FontableEditText>(R.id.guestPhone).text!!.toString()

        if (phone.startsWith("5")) {
            phone = "0$phone"
        }

        // No phone before and none now is never a duplicate.
        if (guest!!.phone == "---" && phone.isEmpty()) {
            return false
        }

        // Check if there is duplicate guest phone in the guest list
            for (g2 in GuestCache.getInstance().allObjects) {
                if (g2.phone != null) {
                    val phoneWithCountryCode = ContactsUtil.getPhoneWithCountryCode(g2.phone)
                    if ((phone == ContactsUtil.getPhoneWithoutCountryCode(g2.phone))
                        || (phone == phoneWithCountryCode)
                    ) {
                        return true
                    }
                }
            }


        // Only on the no-duplicate path does the raw field text, without the added leading zero,
        // become guest.phone. saveDateToGuest writes the phone only when the field is empty.
        guest?.phone = findViewById<FontableEditText>(R.id.guestPhone)?.text?.toString()


        return false
    }


    //used to send guest object to server
    private fun updateGuestOnServer() {

        // The bar is hidden again in both callbacks; on failure the activity stays open, so the
        // user can retry.
        pb?.visibility = View.VISIBLE

        guest?.updateGuestOnServer({
            runOnUiThread {
                pb?.visibility = View.GONE
                hideKeyboard()
                val resultIntent = Intent()
                // The result intent carries the edited guest's id, so the caller can find which
                // guest changed.
                resultIntent.putExtra(GUEST_ID, guest!!.id)
                setResult(GUEST_EDITED, resultIntent)
                finish()
            }
        }, {
            runOnUiThread {
                pb?.visibility = View.GONE
                Toast.makeText(this, R.string.error_common_server_error, Toast.LENGTH_SHORT).show()
            }
        })

    }


    //Switching the font style depending on whether the field is empty
    private fun getTextChange(editText: FontableEditText): TextWatcher {

        // Only afterTextChanged acts. It passes 0 to setFont when the field is empty and 2
        // otherwise.
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //do nothing
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //do nothing
            }

            override fun afterTextChanged(s: Editable) {
                editText.setFont(
                    this@InviteDetailsActivity,
                    if (s.toString().isEmpty()) 0 else 2
                )

            }
        }

    }


    //saving guest details from ui to guest object
    private fun saveDateToGuest(isWithValidate: Boolean): Boolean {

        // Copies the form into guest. With isWithValidate false, as in didMadeChanges, the
        // empty-name check is skipped and the write always happens.
        val name = guestName.text.toString()
        val invited = invitedGuestCount.text.toString()
        val approved = approvedGuestCount.text.toString()
        val phone = guestPhone.text.toString()
        val customSide = etSideCustom.text.toString()
        if (isWithValidate) {
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.error_enter_invitees_name, Toast.LENGTH_SHORT).show()
                return false
            }
        }
        // An empty or zero invited count becomes 1: "" → 1, "0" → 1, "3" → 3.
        var invitedCount = if (invited.isNotEmpty()) Integer.parseInt(invited) else 1
        if (invitedCount == 0) invitedCount = 1
        val approvedCount = if (approved.isNotEmpty()) Integer.parseInt(approved) else 0


        guest?.name = name
        guest?.invitedCount = invitedCount
        // The approved count is stored only while GOING is selected; otherwise the guest keeps its
        // previous value.
        if (rsvpState == Guest.RSVP_STATUS_GOING) {
            guest?.approvedCount = approvedCount
        }

        // an empty phone is stored as "---"
        if (phone.isEmpty()) {
            guest?.phone = "---"
        }
        // An empty phone with no status chosen marks the guest as WRONG_PHONE. Any chosen status,
        // or a non-empty phone, stores rsvpState as is.
        guest?.rsvpStatus = if (phone.isEmpty() && rsvpState == Guest.RSVP_STATUS_NONE)
            Guest.RSVP_STATUS_WRONG_PHONE
        else
            rsvpState

        guest?.customSideNote = customSide

        // The card view's model replaces the guest reference, so the returned object is what later
        // saves and comparisons use.
        guest = guestCardView.getModelFromUi()
        return true
    }


    // Resets all three buttons to their normal drawables and reinstalls the click listeners. Each
    // listener calls this method first, so only one button can look selected at a time.
    private fun clearStatusButtons() {
        val statusYes = findViewById<TextView>(R.id.btnStatusYes)
        val statusNo = findViewById<TextView>(R.id.btnStatusNo)
        val statusDontKnow = findViewById<TextView>(R.id.btnStatusDontKnow)

        statusYes.setCompoundDrawablesWithIntrinsicBounds(
            null,
            ContextCompat.getDrawable(this, R.drawable.btn_status_yes_normal),
            null,
            null
        )
        statusNo.setCompoundDrawablesWithIntrinsicBounds(
            null,
            ContextCompat.getDrawable(this, R.drawable.btn_status_no_normal),
            null,
            null
        )
        statusDontKnow.setCompoundDrawablesWithIntrinsicBounds(
            null,
            ContextCompat.getDrawable(this, R.drawable.btn_status_maybe_normal),
            null,
            null
        )

        statusYes.setOnClickListener {
            clearStatusButtons()
            // rsvpState still holds the previous selection here, because clearStatusButtons
            // changes only drawables and listeners. Tapping the selected button again therefore
            // clears the state to NONE.
            if (rsvpState != Guest.RSVP_STATUS_GOING) {
                statusYes.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    ContextCompat.getDrawable(this, R.drawable.btn_status_yes_selected),
                    null,
                    null
                )
                rsvpState = Guest.RSVP_STATUS_GOING
                findViewById<FontableEditText>(R.id.approvedGuestCount).visibility = View.VISIBLE
                // Prefills the approved field with the saved approved count, or with the invited
                // count when that is zero. For example, invited 4 and approved 0 shows 4.
                if (guest != null && guest!!.approvedCount != 0) {
                    findViewById<FontableEditText>(R.id.approvedGuestCount).setText(
                        guest!!.approvedCount.toString()
                    )
                } else if (guest != null && guest!!.approvedCount == 0) {
                    findViewById<FontableEditText>(R.id.approvedGuestCount).setText(guest!!.invitedCount.toString())
                }
                findViewById<FontableTextView>(R.id.approvedGuestCountText).visibility =
                    View.VISIBLE
            } else {
                rsvpState = Guest.RSVP_STATUS_NONE
                findViewById<FontableEditText>(R.id.approvedGuestCount).visibility = View.INVISIBLE
                findViewById<FontableTextView>(R.id.approvedGuestCountText).visibility =
                    View.INVISIBLE
            }
        }

        statusNo.setOnClickListener {
            clearStatusButtons()
            // The approved-count field and its label are hidden for every status except GOING.
            findViewById<FontableEditText>(R.id.approvedGuestCount).visibility =
                View.INVISIBLE
            findViewById<FontableTextView>(R.id.approvedGuestCountText).visibility =
                View.INVISIBLE
            // Same toggle rule as the yes button: a second tap on NOT_GOING returns to NONE.
            if (rsvpState != Guest.RSVP_STATUS_NOT_GOING) {
                statusNo.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    ContextCompat.getDrawable(this, R.drawable.btn_status_no_selected),
                    null,
                    null
                )
                rsvpState = Guest.RSVP_STATUS_NOT_GOING
            } else {
                rsvpState = Guest.RSVP_STATUS_NONE
            }
        }

        statusDontKnow.setOnClickListener {
            clearStatusButtons()
            findViewById<FontableEditText>(R.id.approvedGuestCount).visibility = View.INVISIBLE
            findViewById<FontableTextView>(R.id.approvedGuestCountText).visibility = View.INVISIBLE
            // A second tap on the maybe button returns the state to NONE, like the other two.
            if (rsvpState != Guest.RSVP_STATUS_NOT_DONT_KNOW) {
                statusDontKnow.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    ContextCompat.getDrawable(this, R.drawable.btn_status_maybe_selected),
                    null,
                    null
                )
                rsvpState = Guest.RSVP_STATUS_NOT_DONT_KNOW
            } else {
                rsvpState = Guest.RSVP_STATUS_NONE
            }
        }
    }


    override fun onBackPressed() {
        // Create mode always leaves directly. Edit mode asks first only when the form differs from
        // the cached guest.
        if (isEdit) {
            if (didMadeChanges()) {
                ExitActivityDialog(this@InviteDetailsActivity, this@InviteDetailsActivity).show()


            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }


    // Runs only in edit mode, where guest has a non-null id. It writes the form into guest without
    // validation and compares it with the cached entry by sameAs. If the cache no longer holds
    // that id, it reports no changes.
    private fun didMadeChanges(): Boolean {
        saveDateToGuest(false)
        val g = GuestCache.getInstance().getObjectById(guest!!.id!!)

        return g != null && !g.sameAs(guest!!)
    }


    override fun hideKeyboard() {
        // Acts only when some view has focus and that view has a window token; otherwise nothing
        // is hidden.
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (currentFocus != null) {
            if (currentFocus!!.windowToken != null && imm != null)
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }


    companion object {
        /**
         * Intent extra key. It is read in onCreate to choose edit mode and returned in the
         * GUEST_EDITED result.
         */
        const val GUEST_ID = "guest_id"
        /**
         * EDIT_GUEST and CREATE_GUEST are request codes for startActivityForResult. The three that
         * follow are result codes passed to setResult.
         */
        const val EDIT_GUEST = 311
        const val CREATE_GUEST = 310
        const val GUEST_DELETED = 312
        const val GUEST_EDITED = 313
        const val GUEST_CREATED = 314


        /**
         * Opens the activity in edit mode from a fragment, so the result goes to that fragment.
         * The guest must have a non-null id.
         */
        fun startWithGuest(fragment: BaseFragment, guest: Guest) {
            val intent = Intent(fragment.activity, InviteDetailsActivity::class.java)
            intent.putExtra(GUEST_ID, guest.id!!)
            fragment.startActivityForResult(intent, EDIT_GUEST)
        }


        /**
         * Activity-hosted version of the edit launcher. It has the same non-null id requirement
         * and the EDIT_GUEST request code.
         */
        fun startWithGuest(activity: com.talrerio.rsvp.ui.activities.abs.BaseActivity, guest: Guest) {
            val intent = Intent(activity, InviteDetailsActivity::class.java)
            intent.putExtra(GUEST_ID, guest.id!!)
            activity.startActivityForResult(intent, EDIT_GUEST)
        }

        /**
         * No GUEST_ID extra is added, so onCreate sees -999 and opens in create mode.
         */
        fun startWithNewGuest(activity: com.talrerio.rsvp.ui.activities.abs.BaseActivity) {
            val intent = Intent(activity, InviteDetailsActivity::class.java)
            activity.startActivityForResult(intent, CREATE_GUEST)
        }


        /**
         * Fragment-hosted create launcher; the result is delivered to the fragment with request
         * code CREATE_GUEST.
         */
        fun startWithNewGuest(fragment: BaseFragment) {
            val intent = Intent(fragment.activity, InviteDetailsActivity::class.java)
            fragment.startActivityForResult(intent, CREATE_GUEST)

        }
    }
}
