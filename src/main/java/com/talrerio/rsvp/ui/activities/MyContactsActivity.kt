/*
 * Lets the user pick device contacts, narrow them with a search field and send the chosen ones to
 * the server as guests. onCreate loads the contacts on an IO thread into mContacts. Back on the
 * main thread it builds a ContactsAdapter over that list and wires up search, select-all and the
 * next button. Next sends the selection to ManyContactsActivity when any contact has several
 * phones; otherwise it checks for duplicates against GuestCache and either opens
 * DuplicatedContactsActivity or asks for confirmation and posts. Results from those screens return
 * through onActivityResult and rejoin this path, and the adapter's selectedContacts drive the
 * summary, the next-button state and the back-press prompt.
 */
package com.talrerio.rsvp.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.offline.Contact
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiPostGuests
import com.talrerio.rsvp.framewrok.utils.ContactsUtil
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.adapters.ContactsAdapter
import com.talrerio.rsvp.ui.dialogs.DialogSendContacts
import com.talrerio.rsvp.ui.dialogs.ErrorDialog
import com.talrerio.rsvp.ui.dialogs.ExitActivityDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.monkeytechy.framework.interfaces.TAction
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.app.Activity

class MyContactsActivity : BaseActivity(), TextWatcher {

    /**
     * The same list object is handed to ContactsAdapter in initUi, so each reload refills it in
     * place rather than replacing it.
     */
    private val mContacts: MutableList<Contact> = mutableListOf()
    private var adapter: ContactsAdapter? = null
    private var listView: ListView? = null

    // Refreshes the selection summary; when changeText is true the search field is cleared as well
    private var refreshAction: TAction<Boolean>? = null
        get() {
            // Built once on first access, because initUi reads this property to pass the action
            // into the adapter's constructor.
            if (field == null) {
                field = TAction { changeText ->
                    val selectedSum = findViewById<TextView>(R.id.selected_sum_text)
                    val selectAll = findViewById<TextView>(R.id.select_all_text)
                    val allChecked = findViewById<CheckBox>(R.id.all_check_box)
                    val adapter = adapter!!
                    selectedSum.text = if (adapter.selectedContacts.isEmpty()) "" else "(" + adapter.selectedContacts.size + ")"
                    selectAll.text = getString(if (adapter.selectedContacts.isEmpty()) R.string.my_contacts_act_mark_all_btn else R.string.my_contacts_are_marked)
                    // Ticked whenever at least one contact is selected, not only when every
                    // contact is.
                    allChecked.isChecked = adapter.selectedContacts.isNotEmpty()
                    val selectedLayout = findViewById<View>(R.id.selected_layout)
                    selectedLayout.setBackgroundColor(if (adapter.selectedContacts.isEmpty()) resources.getColor(R.color.transparent) else resources.getColor(R.color.white))
                    refreshNextBtnState()

                    if (changeText) {
                        val textSearch = findViewById<EditText>(R.id.search_edittext)
                        // Detached while clearing so that setting the empty text does not reach
                        // afterTextChanged and filter the adapter again.
                        textSearch.removeTextChangedListener(this)
                        textSearch.setText("")
                        textSearch.addTextChangedListener(this)
                    }
                }
            }
            return field
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_contacts)

        getContacts()
    }

    private fun getContacts() {
        findViewById<View>(R.id.please_wait).visibility = View.VISIBLE

        // Drops any earlier load still in flight before a new one starts.
        compositeDisposable.clear()
        compositeDisposable.add(Single.fromCallable { ContactsUtil.getContacts() }
                .map { list ->
                    mContacts.clear()
                    mContacts.addAll(list)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    runOnUiThread {
                        initUi()
                        initContactList()
                        findViewById<View>(R.id.please_wait).visibility = View.GONE
                    }
                }, { throwable -> throwable.printStackTrace() }))
    }

    private fun initContactList() {
        initEditText()
        initAddAllButton()
        findViewById<View>(R.id.next_button).setOnClickListener {
            val list = ArrayList<Contact>(adapter!!.selectedContacts)
            // If even one selected contact has more than one phone, the whole selection goes to
            // ManyContactsActivity as JSON.
            if (isMoreThenOnePhone(list)) {
                val intent = Intent(this, ManyContactsActivity::class.java)
                intent.putExtra(ManyContactsActivity.CONTACTS_DATA, Gson().toJson(list))
                startActivityForResult(intent, MORE_THAN_ONE_PHONE)
            } else {
                proceedContacts(list)
            }
        }
        // Must follow setOnClickListener, which makes the view clickable; this call then switches
        // clickability off when nothing is selected.
        refreshNextBtnState()
    }

    private fun initUi() {
        // Guard so the list view and adapter are created only once, even if getContacts runs
        // again.
        if (listView == null) {
            listView = findViewById(R.id.contact_list_view)

            adapter = ContactsAdapter(this@MyContactsActivity, mContacts, refreshAction)
            listView!!.adapter = adapter
        }
    }

    /**
     * Collects the country-code-normalized phone of each cached guest and returns true at the
     * first repeat. It then adds the selected contacts' raw phones to the same set. Empty, null
     * and "---" phones are skipped. Example: two guests whose phones normalize alike give true
     * even with no selection, and a selected phone equal to a guest's normalized phone also gives
     * true.
     */
    private fun isDuplicated(selectedContacts: ArrayList<Contact>?): Boolean {
        val guestList = ArrayList(GuestCache.getInstance().allObjects)
        val checkedPhone = HashSet<String>()

        for (guest in guestList) {
            if (guest.phone != null && guest.phone.isNotEmpty() && guest.phone != "---") {
                if (checkedPhone.contains(ContactsUtil.getPhoneWithCountryCode(guest.phone))) {
                    return true
                } else {
                    checkedPhone.add(ContactsUtil.getPhoneWithCountryCode(guest.phone))
                }
            }
        }
        if (selectedContacts != null) {
            for (selectedContact in selectedContacts) {
                if (selectedContact.phone != null && selectedContact.phone.isNotEmpty() && selectedContact.phone != "---") {
                    if (checkedPhone.contains(selectedContact.phone)) {
                        return true
                    } else {
                        checkedPhone.add(selectedContact.phone)
                    }
                }
            }
        }
        return false
    }

    /**
     * True as soon as one contact has more than one entry in listAllPhones; an empty list gives
     * false.
     */
    private fun isMoreThenOnePhone(contacts: ArrayList<Contact>): Boolean {
        if (contacts.isNotEmpty()) {
            for (contact in contacts) {
                if (contact.listAllPhones.size > 1) {
                    return true
                }
            }
        }
        return false
    }

    private fun initAddAllButton() {
        findViewById<View>(R.id.selected_layout).setOnClickListener {
            adapter!!.addOrUndo()
        }
    }

    private fun initEditText() {
        val editTextSearch = findViewById<EditText>(R.id.search_edittext)
        editTextSearch.addTextChangedListener(this)
        findViewById<View>(R.id.cancel).setOnClickListener { editTextSearch.setText("") }
    }

    private fun refreshNextBtnState() {
        val nextButton = findViewById<View>(R.id.next_button)

        val alpha: Float
        // Half transparent and unclickable until an adapter exists and holds at least one selected
        // contact.
        if (adapter == null || adapter!!.selectedContacts.isEmpty()) {
            alpha = 0.5f
        } else {
            alpha = 1.0f
        }
        nextButton.alpha = alpha

        nextButton.isClickable = adapter != null && !adapter!!.selectedContacts.isEmpty()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Filters on every edit; edits made before the adapter exists are ignored.
     */
    override fun afterTextChanged(s: Editable) {
        if (adapter != null) {
            adapter!!.filterByString(s.toString())
        }
    }

    override fun onBackPressed() {
        // Asks for confirmation only when leaving would discard a non-empty selection.
        if (adapter != null && adapter!!.selectedContacts.isNotEmpty()) {
            ExitActivityDialog(this, this).show()
        } else {
            super.onBackPressed()
        }
    }

    private fun proceedContacts(contacts: ArrayList<Contact>) {
        // A duplicate hands the whole list to DuplicatedContactsActivity, whose answer comes back
        // as RC_DUPLICATED_CONTACTS.
        if (isDuplicated(contacts)) {
            DuplicatedContactsActivity.startWithSelectedList(this, contacts)
        } else {
            DialogSendContacts(this, contacts.size.toString()) { sendContacts(contacts) }.show()
        }
    }

    private fun sendContacts(contacts: ArrayList<Contact>) {
        // Both API callbacks are posted to the main looper so that view and dialog work runs
        // there.
        val handler = Handler(Looper.getMainLooper())
        findViewById<View>(R.id.please_wait).visibility = View.VISIBLE
        // On success the wait overlay stays visible while EditRsvpDetailsNewActivity starts with
        // the returned guests.
        ApiPostGuests(TalreRioApplication.context).requestByContacts(contacts, { list -> handler.post { EditRsvpDetailsNewActivity.startWithGuests(this@MyContactsActivity, list as ArrayList<Guest>) } }, { s -> handler.post {
            findViewById<View>(R.id.please_wait).visibility = View.GONE
            // Falls back to the generic server error text when the API gives no message.
            val message = s ?: getString(R.string.error_common_server_error)
            ErrorDialog(this@MyContactsActivity, null, message).show()
        } })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Contacts coming back from ManyContactsActivity go through proceedContacts again, so they
        // still get the duplicate check.
        if (requestCode == MORE_THAN_ONE_PHONE && resultCode == Activity.RESULT_OK) {
            val gson = Gson()
            val list = gson.fromJson<ArrayList<Contact>>(data!!.getStringExtra(ManyContactsActivity.CONTACTS_DATA), object : TypeToken<ArrayList<Contact>>() {}.type)
            proceedContacts(list)
        }
        // Contacts coming back from the duplicates screen, read from the "contacts" extra, go
        // straight to confirmation without another duplicate check.
        if (requestCode == RC_DUPLICATED_CONTACTS && resultCode == Activity.RESULT_OK) {
            val gson = Gson()
            val list = gson.fromJson<ArrayList<Contact>>(data!!.getStringExtra("contacts"), object : TypeToken<ArrayList<Contact>>() {}.type)
            DialogSendContacts(this, list!!.size.toString()) { sendContacts(list) }.show()
        }
    }

    companion object {
        private const val ACCESS_CONTACT = 12
        private const val MORE_THAN_ONE_PHONE = 333
        /**
         * Public, unlike the other request codes in this companion.
         */
        const val RC_DUPLICATED_CONTACTS = 301
    }
}
