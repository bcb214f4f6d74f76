/*
 * Lets the signed-in user invite a partner to their event by phone number, typed by hand or picked
 * from the device contacts. onCreate reads the partner's name, gender and skip eligibility from
 * UserManager.currentUser. initUi then loads contacts if READ_CONTACTS is already granted;
 * otherwise a disclosure dialog leads either to a permission request or to manual entry. The _mode
 * field set along those paths decides where the next button reads the phone from. The number is
 * validated with libphonenumber and posted through ApiPostUsers, and on success an SMS app is
 * opened; coming back afterwards triggers goToMain, which refreshes the user through ApiGetMe
 * before leaving.
 */
package com.talrerio.rsvp.ui.signup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.offline.Contact
import com.talrerio.rsvp.framewrok.models.offline.ManyPhonesModel
import com.talrerio.rsvp.framewrok.serverapi.events.ApiGetMe
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostUsers
import com.talrerio.rsvp.framewrok.serverapi.users.ApiGetSmsText
import com.talrerio.rsvp.framewrok.utils.ContactsUtil
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil
import com.talrerio.rsvp.ui.activities.MainActivity
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.adapters.ContactsAdapter
import com.talrerio.rsvp.ui.custom_views.ProgressBarView
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableEditText
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.DialogContactsDisclousure
import com.talrerio.rsvp.ui.dialogs.DialogManyPhones
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Implements TextWatcher itself so the search field can register the activity directly; only
 * onTextChanged does any work.
 */
class AddEventAddPartnerActivity : BaseActivity(), TextWatcher {

    /**
     * Gender of the current user, true when there is no current user; it picks the wording of the
     * invite title in initTextFields.
     */
    private var isUser1Groom: Boolean = false
    /**
     * Partner's gender sent with the invite request; false when the event has no user2.
     */
    private var isUser2Groom: Boolean = false
    /**
     * Partner's first name from the event's user2, empty if absent; it is used in the title, the
     * invite request and the SMS placeholder.
     */
    private var name: String = ""
    private var surname: String = ""
    /**
     * True unless the event type is 2 or 3; a missing event type also allows skipping.
     */
    private var canSkip: Boolean = false
    /**
     * Read from the is_from_settings extra; it hides the skip button and stops goToMain from
     * opening MainActivity.
     */
    private var isFromSettings: Boolean = false

    companion object {
        /**
         * Request code matched in onActivityResult for a picked contact.
         */
        private const val PICK_CONTACT: Int = 832
        const val NAME: String = "name"
        const val SURNAME: String = "surname"
        const val IS_USER1_GROOM: String = "is_user1_groom"
        const val IS_USER2_GROOM: String = "is_user2_groom"
        /**
         * Request code for the permission request made from the disclosure dialog, checked in
         * onRequestPermissionsResult.
         */
        private const val READ_CONTACTS: Int = 12
    }

    /**
     * Created only once contacts finish loading, so it stays null in manual mode and during
     * loading.
     */
    private var listViewAdapter: ContactsAdapter? = null

    /**
     * 1 - manual phone input;
     * 2 - contact list
     */
    private var _mode: Int = 1

    /**
     * Search field whose text is the fallback phone when the current mode yields none.
     */
    private var searchEditText: EditText? = null
    /**
     * Set true after a successful invite opens the SMS app, so that onResume leaves this screen
     * when the user returns.
     */
    private var isInvited: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_event_add_partner)

        // Fires the SMS text request without callbacks; the invite success path later reads
        // UserManager.smsBody.
        val getSmsText: ApiGetSmsText = ApiGetSmsText(TalreRioApplication.context)
        getSmsText.request(null, null)

        isFromSettings = intent.getBooleanExtra("is_from_settings", false)

        isUser1Groom = UserManager.currentUser?.isMale ?: true
        isUser2Groom = UserManager.currentUser?.event?.user2?.isMale ?: false
        name = UserManager.currentUser?.event?.user2?.name ?: ""
        surname = UserManager.currentUser?.event?.user2?.surnname ?: ""
        val eventType: Int?  = UserManager.currentUser?.event?.eventType
        // Example: eventType 2 gives canSkip false, while eventType 8 or null gives true.
        canSkip = eventType == null || ((eventType != 2) && (eventType != 3))

        initUi()
    }

    private fun initUi() {
        // Skip is shown only outside settings and made invisible from settings; otherwise the
        // layout's own visibility is kept.
        if (canSkip && !isFromSettings) {
            findViewById<FontableTextView?>(R.id.skip_btn)
                ?.setVisibility(View.VISIBLE)
            findViewById<FontableTextView?>(R.id.skip_btn)
                ?.setOnClickListener {
                    goToMain()
                }
        } else if (isFromSettings) {
            findViewById<FontableTextView?>(R.id.skip_btn)?.setVisibility(View.INVISIBLE)
        }
        initTextFields()
        initButtons()
        // With the permission already granted, contacts load straight away; otherwise the
        // disclosure dialog comes first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            setModeFromContacts()
        } else {
            showContactsAccessDisclosureDialog()
        }
    }

    private fun initButtons() {
        initNextButton()
    }

    private fun showContactsAccessDisclosureDialog() {
           // The first callback asks for READ_CONTACTS, whose answer arrives in
           // onRequestPermissionsResult; the second, on cancel, falls back to manual entry.
           DialogContactsDisclousure(this, {
                ActivityCompat.requestPermissions(
                    this@AddEventAddPartnerActivity,
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    READ_CONTACTS
                )
            }, {
                //set mode manual if popup canceled
                _mode = 1
                showViewsWithoutUserConsent()
            }).show()
    }

    private fun initContactList(peopleList: List<Contact>) {
        initSearchEditText()
        // Binds the loaded contacts to the list; the next button later reads the first entry of
        // selectedContacts.
        listViewAdapter = ContactsAdapter(this, peopleList, true)
        val listView: ListView? = findViewById<ListView?>(R.id.list_view)
        listView?.setAdapter(listViewAdapter)
    }

    private fun initSearchEditText() {
        searchEditText = findViewById<EditText?>(R.id.search_edit_text)
        (findViewById<FontableEditText?>(R.id.search_edit_text))
            ?.addTextChangedListener(this)
        val clearTextBtn: ImageView? = findViewById<ImageView?>(R.id.clear_text_btn)
        clearTextBtn?.setOnClickListener { searchEditText?.setText("") }
    }

    private fun initNextButton() {
        findViewById<FontableTextView?>(R.id.next_btn)
            ?.setOnClickListener {
                // The phone source depends on _mode: the typed field in mode 1, the first selected
                // contact in mode 2, and empty for any other value.
                var phone: String?
                when (_mode) {
                    1 -> {
                        phone = findViewById<FontableEditText?>(R.id.edtPhoneNumber)?.text.toString()

                    }
                    2 -> {
                        // Contacts hold "+972..." numbers; the checks below and the request take "05...".
                        phone = listViewAdapter?.selectedContacts?.firstOrNull()?.phone?.replace("+972", "0") ?: ""

                    }
                    else -> {
                        phone = ""
                    }

                }

                // When the mode yields nothing, for example no contact is selected or the adapter
                // is still null, the search text is tried as a typed number.
                if (phone.isNullOrEmpty()) {
                    phone = searchEditText?.text.toString()
                }

                if (phone.isNullOrEmpty()) {
                    showShortToast(getString(R.string.error_check_entered_phone))
                    return@setOnClickListener
                }

                // The proto is built by hand with country code 972 rather than parsed, so the
                // stripped digits are taken as the national part. Example: "050-123 4567" strips
                // to "0501234567", toLongOrNull gives 501234567 because a Long drops the leading
                // zero, and that value is what gets validated.
                val phoneNumberProto: Phonenumber.PhoneNumber = Phonenumber.PhoneNumber()
                phoneNumberProto.setCountryCode(972)

                var digits: String = phone!!.replace("/*".toRegex(), "")
                digits = digits.replace("/#".toRegex(), "")
                digits = digits.replace("[-() ]".toRegex(), "") //replace all spaces and braces

                // Input that is not a whole number after stripping, such as one containing
                // letters, shows the same error as an empty phone.
                val nationalNumber: Long? = digits.toLongOrNull()
                if (nationalNumber == null) {
                    showShortToast(getString(R.string.error_check_entered_phone))
                    return@setOnClickListener
                }
                phoneNumberProto.setNationalNumber(nationalNumber)

                val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

                val isValid: Boolean = phoneUtil.isValidNumber(phoneNumberProto)

                if (!isValid) {
                    showShortToast(getString(R.string.error_check_entered_phone))
                    return@setOnClickListener
                }

                // Only a leading 5 gets the 0 prefix, so "501234567" is sent as "0501234567". The
                // request receives this string, not the stripped digits.
                if (phone.startsWith("5"))
                    phone = "0$phone"
                findViewById<ProgressBarView?>(R.id.pb)?.setVisibility(View.VISIBLE)
                val apiPostUsers: ApiPostUsers = ApiPostUsers(TalreRioApplication.context)
                // Captured as a separate val for the success lambda, which runs after the request
                // completes.
                val phoneNumber: String? = phone
                apiPostUsers.postInvitedUser(
                    isUser2Groom,
                    name,
                    surname,
                    phone,
                    {
                        // Both callbacks post to the main looper before touching views or
                        // isInvited.
                        Handler(Looper.getMainLooper()).post {
                            findViewById<ProgressBarView?>(R.id.pb)?.visibility = View.INVISIBLE
                            val text: String? =
                                UserManager.smsBody?.replace("%{spouse_name}", name, false)
                            OuterAppsUtil.sendSms(this@AddEventAddPartnerActivity, phoneNumber, text)
                            // Marks the invite so that onResume calls goToMain when the user comes
                            // back from the SMS app.
                            isInvited = true
                        }
                    }
                ) {
                    Handler(Looper.getMainLooper()).post {
                        findViewById<ProgressBarView?>(R.id.pb)?.visibility = View.INVISIBLE
                        // An exact match on this server message selects the
                        // already-registered-phone error; any other message shows the generic
                        // server error.
                        val errorToastMessage: String = if (it == "Could not add an existing User") {
                            getString(R.string.error_add_partner_already_existing_phone)
                        } else {
                            getString(R.string.error_common_server_error)
                        }
                        showShortToast(errorToastMessage)
                        isInvited = false
                    }
                }


            }
    }

    private fun initTextFields() {
        // The title wording is chosen by the current user's gender, followed by the partner's name
        // and a join suffix; with an empty name only the two strings remain.
        val title: String =
            ((if (isUser1Groom)
                getString(R.string.add_partner_invite_female)
            else
                getString(R.string.add_partner_invite_male))
                    + name) +
                    getString(R.string.add_partner_join)
        findViewById<FontableTextView?>(R.id.invite_partner_text)
            ?.setText(title)
        // Event type 8 replaces the subtitle text.
        if (UserManager.currentUser?.event?.eventType == 8) {
            findViewById<FontableTextView?>(R.id.tvSubTitle)
                ?.setText(getString(R.string.add_additional_contact))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For a picked contact, the contact row supplies the name, id and has-phone flag, and a
        // second query then reads that contact's phone rows.
        if (requestCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                var contact: Contact? = null
                val contactData: Uri? = data?.data
                if (contactData != null) {
                    val cursor: Cursor? = contentResolver.query(contactData, null, null, null, null)
                    if (cursor != null) {
                        cursor.moveToFirst()
                        val name: String = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                        val phoneNumberExists: String = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                        val id: String = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                        // HAS_PHONE_NUMBER is read as a string, so only "1" counts as having
                        // numbers.
                        if (phoneNumberExists == "1") {
                            val phones: Cursor? = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + " = " + id, null, null
                            )
                            // A Contact is built only when there are several numbers; whether it
                            // exists later decides if the choice dialog appears.
                            if (phones != null && phones.count > 1) {
                                contact = Contact()
                                contact.name = name
                                contact.id = id
                            }
                            val listAllPhones: MutableList<ManyPhonesModel> = ArrayList<ManyPhonesModel>()
                            if (phones != null) {
                                while (phones.moveToNext()) {
                                    var phone: String? = phones.getString(
                                        phones.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER
                                        )
                                    )
                                    phone = phone!!.replace("[-() ]".toRegex(), "")
                                    // With several numbers, each one is collected for the dialog,
                                    // passing the current list size and whether the list is still
                                    // empty. With exactly one number, the non-empty case below
                                    // writes it to the phone field.
                                    if (phones.count > 1) {
                                        phone = phone.replace(
                                            "[-() ]".toRegex(),
                                            ""
                                        ) //replace all spaces and braces
                                        listAllPhones.add(
                                            ManyPhonesModel(
                                                phone,
                                                listAllPhones.size,
                                                listAllPhones.isEmpty()
                                            )
                                        )
                                        continue
                                    }
                                    if (phone.isNotEmpty()) {  //single number: put it into the phone field
                                        findViewById<FontableEditText?>(R.id.edtPhoneNumber)
                                            ?.setText(phone.replace("+972", "0"))
                                        break
                                    }
                                }
                                phones.close()
                                // Shown only after the phone cursor is closed and every number has
                                // been gathered.
                                if (contact != null) {
                                    contact.listAllPhones = listAllPhones
                                    showChooseNumberDialog(contact)
                                }
                            }
                        }
                        cursor.close()
                    }
                }
            }
        }
    }

    private fun showChooseNumberDialog(contact: Contact) {
        // The callback receives the chosen number and rewrites +972 to 0, the same way as the
        // single-number path.
        val dialog: DialogManyPhones = DialogManyPhones(this@AddEventAddPartnerActivity, contact, { selectedPhone ->
            //set the chosen number to the phone field
            Timber.d("Returned phone:     $selectedPhone")
            findViewById<FontableEditText?>(R.id.edtPhoneNumber)
                ?.setText(selectedPhone.replace("+972", "0"))
        })
        dialog.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == READ_CONTACTS) {
            // An empty results array counts as declined.
            if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("Permission granted")
                setModeFromContacts()
            } else {
                Timber.d("Permission declined")
                // Declining leads to the same manual mode as cancelling the disclosure dialog.
                setManualMode()
            }
        }
    }

    private fun setModeFromContacts() {
        // Mode 2 is set before loading starts, so until the adapter exists the next button falls
        // back to the search text.
        _mode = 2
        getContacts()
    }

    private fun setManualMode() {
        _mode = 1
        showViewsWithoutUserConsent()
    }

    /**
     * Contacts mode hides the typed field and shows the search bar and the list;
     * showViewsWithoutUserConsent does the exact opposite.
     */
    private fun showViewsWithUserConsent() {
        findViewById<FontableEditText?>(R.id.edtPhoneNumber)?.setVisibility(View.GONE)
        findViewById<RelativeLayout?>(R.id.rl_search)?.setVisibility(View.VISIBLE)
        findViewById<ListView?>(R.id.list_view)?.setVisibility(View.VISIBLE)
    }

    private fun showViewsWithoutUserConsent() {
        findViewById<FontableEditText?>(R.id.edtPhoneNumber)?.setVisibility(View.VISIBLE)
        findViewById<RelativeLayout?>(R.id.rl_search)?.setVisibility(View.GONE)
        findViewById<ListView?>(R.id.list_view)?.setVisibility(View.GONE)
    }

    override fun onResume() {
        super.onResume()
        // Coming back after a successful invite, for example from the SMS app, leaves the screen.
        if (isInvited) {
            goToMain()
        }
    }

    private fun goToMain() {
        // The success and error callbacks do the same thing, so navigation happens whether or not
        // the refresh succeeds. Outside settings, MainActivity starts with NEW_TASK and
        // CLEAR_TASK, replacing the task's back stack; from settings the activity only finishes.
        ApiGetMe(TalreRioApplication.context).request({
            Handler(Looper.getMainLooper()).post {
                if (!isFromSettings) {
                    val mainActivity: Intent = Intent(this, MainActivity::class.java)
                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(mainActivity)
                }
                finish()
            }
        }) {
            Handler(Looper.getMainLooper()).post {
                if (!isFromSettings) {
                    val mainActivity: Intent = Intent(this, MainActivity::class.java)
                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(mainActivity)
                }
                finish()
            }
        }
    }

    private fun getContacts() {
        val progress = findViewById<View?>(R.id.progress)
        if (progress != null) {
            Timber.d("PB exists")
            progress.setVisibility(View.VISIBLE)
        }
        // Clearing first disposes any earlier load, so only the latest result updates the list.
        compositeDisposable.clear()
        compositeDisposable.add(
            Single.fromCallable {
                ContactsUtil.getContacts()
            }.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showViewsWithUserConsent()
                    initContactList(it)
                    findViewById<View?>(R.id.progress)?.setVisibility(View.GONE)
                }, {
                    // On failure the spinner is hidden and the manual phone field is shown instead
                    // of the list.
                    runOnUiThread {
                        findViewById<View?>(R.id.progress)?.setVisibility(View.GONE)
                        showViewsWithoutUserConsent()
                    }
                })
        )
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Each keystroke refilters the adapter; while the adapter is null, nothing happens.
        listViewAdapter?.filterByString(s.toString())
    }

    /**
     * The remaining TextWatcher callbacks are required by the interface and left empty.
     */
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
}
