/*
 * Collects the place, date and time of the user's event and saves them to the server. The place
 * comes back from the provider picker through onActivityResult, and the date and time come from
 * picker dialogs, from the existing event or both. Each change re-runs setNextBtnVisibilty, which
 * enables the next button only when a place, a date and a time are all present. Pressing next runs
 * three server calls in a row: update the location, attach the place provider to the event, then
 * reload the user. Only after that does it navigate onward or return the place name to the caller
 * in settings mode.
 */
package com.talrerio.rsvp.ui.signup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.ServiceProviderCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.ServiceProvider
import com.talrerio.rsvp.framewrok.serverapi.events.ApiGetMe
import com.talrerio.rsvp.framewrok.serverapi.events.ApiGetMetadata
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostEventServiceProvider
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.framewrok.utils.extensions.setGone
import com.talrerio.rsvp.framewrok.utils.extensions.setVisible
import com.talrerio.rsvp.ui.activities.AddServiceProviderNameActivity
import com.talrerio.rsvp.ui.activities.MainActivity
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.custom_views.ProgressBarView
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableBoldEditText
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableCheckBox
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.DatePickerFragment
import com.talrerio.rsvp.ui.dialogs.TimePickerFragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import timber.log.Timber

class AddEvent1Activity : BaseActivity() {

    /**
     * A provider picked from the list. onActivityResult keeps it and customServiceProviderName
     * mutually exclusive: choosing one clears the other.
     */
    private var serviceProvider: ServiceProvider? = null
    /**
     * Date and time parts as read in the Asia/Jerusalem zone; month keeps Calendar's zero-based
     * numbering, so 0 is January.
     */
    private var day: Int = 0
    private var month: Int = 0
    private var year: Int = 0
    private var hourOfDay: Int = 0
    private var minute: Int = 0
    /**
     * Set once from the launching intent in onCreate; it picks the layout and whether the flow
     * returns a result or navigates onward.
     */
    private var isFromSettings = false
    /**
     * Set by initDateFields from an existing event date or by the pickers; both must be true for
     * the next button to turn active.
     */
    private var wasDateSelected = false
    private var wasTimeSelected = false
    /**
     * True exactly when the activity was not opened from settings, which selects the
     * activity_add_event_place layout.
     */
    private var isNewDesign = false

    // Combined event date and time, or null until both were chosen.
    private var _selectedDate: Date? = null
        get() {
            // Fields are read at each access, so the value always reflects the latest picker
            // choice. Calendar.getInstance starts from the current moment, so seconds and
            // milliseconds keep the values of the time the getter runs, not zero.
            if (wasDateSelected && wasTimeSelected) {
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, day)
                if (wasTimeSelected) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    calendar.set(Calendar.MINUTE, minute)
                }
                return calendar.time
            }
            return null
        }

    /**
     * Free-text place name returned by the picker when no listed provider was chosen; sent with
     * the provider request.
     */
    private var customServiceProviderName: String = ""

    /**
     * Resolved on first use, which happens only after setContentView, because both layouts are
     * expected to contain progress_bar.
     */
    private val progressBar: ProgressBarView by lazy { findViewById(R.id.progress_bar) as ProgressBarView }

    /**
     * Cast to a nullable type so a layout without edt_address yields null rather than throwing.
     */
    private val edtAddress: TextView? by lazy { findViewById(R.id.edt_address) as TextView? }

    /**
     * The address is inserted into the query without encoding. If no activity handles the intent,
     * startActivity throws and a short toast is shown instead.
     */
    private fun openWaze(value: String) {
        if (packageManager == null)
            return

        val uri = String.format("waze://?q=%s", value)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.no_waze_app, Toast.LENGTH_SHORT).show()
            return
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults to false when the extra is missing, which leads to the onboarding layout.
        isFromSettings = intent.getBooleanExtra(IS_FROM_SETTINGS, false)
        if (isFromSettings)
            setContentView(R.layout.activity_add_event_1)
        else {
            setContentView(R.layout.activity_add_event_place)
            isNewDesign = true
        }
        loadUi()

        // Metadata request fired without callbacks; nothing in this screen waits for its result.
        ApiGetMetadata(TalreRioApplication.context).request(null, null)
    }

    private fun loadUi() {
        if (isFromSettings) {
            // The header and, for eventType 8, the place labels are changed only in settings mode.
            findViewById<TextView>(R.id.header_text)?.text = "בחירת מקום לאירוע"
            if (UserManager.currentUser?.event?.eventType == 8) {
                findViewById<TextView>(R.id.tvPlaceNameSubtitle)?.text = getString(R.string.subtitle_change_business_event_hall_name)
                findViewById<TextView>(R.id.tvPlaceNameHeader)?.text = getString(R.string.place_name_business_event_header)
                findViewById<TextView>(R.id.tvEnterPlaceAdrressHint)?.setText(R.string.place_name_business_event_hint)

            }
        }

        findViewById<FontableTextView>(R.id.bt_waze)?.setOnClickListener { v ->
            val address = findViewById<FontableTextView>(R.id.edt_address)?.text?.toString() ?: ""
            Log.i("WAZE", address)
            openWaze(address)
        }
        // sPlaceName lives in the companion object, so a name chosen in an earlier instance
        // prefills this one and counts as a place for setNextBtnVisibilty.
        if (sPlaceName.length > 0) {
            customServiceProviderName = sPlaceName
            findViewById<FontableTextView>(R.id.place_name)?.text = sPlaceName
        }
        // The picker result is handled in onActivityResult under the SELECT_SERVICE_PROVIDER
        // request code.
        findViewById<FontableTextView>(R.id.place_name)?.setOnClickListener {
            val intent = Intent(this, AddServiceProviderNameActivity::class.java)
            intent.putExtra(AddServiceProviderNameActivity.CATEGORY_ID, UserManager.placeCategory)
            intent.putExtra(AddServiceProviderNameActivity.IS_FROM_ONBOARDING, true)
            startActivityForResult(intent, AddServiceProviderNameActivity.SELECT_SERVICE_PROVIDER)
        }

        // Runs before setNextBtnVisibilty below, so an existing event date already counts when the
        // button state is first computed.
        initDateFields()

        // The button starts dimmed and not clickable; setNextBtnVisibilty is the only place that
        // enables it.
        findViewById<FontableTextView>(R.id.next_btn)?.apply {
            alpha = .5f
            isClickable = false
            setOnClickListener(View.OnClickListener {
                try {
                    // When the layout has a cb_confirm box, an unchecked box silently ignores the
                    // press; layouts without it skip the check.
                    if (this@AddEvent1Activity.findViewById<FontableCheckBox>(R.id.cb_confirm) != null) {
                        if (!this@AddEvent1Activity.findViewById<FontableCheckBox>(R.id.cb_confirm).isChecked) {
                            return@OnClickListener
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                var address = ""
                // Only the old design reads a typed address, and a picked provider's own address
                // replaces it. In the new design this argument stays empty and the edt_address
                // text is sent as the second argument.
                if (!isNewDesign) {

                    address = this@AddEvent1Activity.findViewById<FontableBoldEditText>(R.id.place_address_edit_text)?.text.toString()
                    if (serviceProvider != null) {
                        address = serviceProvider!!.address ?: ""
                    }
                }
                // Hidden again by every failure branch and by the final success branch, so each
                // path ends with the spinner gone.
                progressBar.setVisible()

                // Update location in event.
                ApiPostMe(TalreRioApplication.context).updateLocation(address, edtAddress?.text?.toString() ?: "",
                        _selectedDate,
                        onSuccess = {
                            // 1. attach the place service provider to the event.
                            val eventId: Long = UserManager.currentUser!!.event!!.getEventSpId(UserManager.placeCategory)

                            if (eventId == -999L) {
                                // Callbacks post to the main looper before touching views or
                                // showing toasts, so the UI is updated on the UI thread whichever
                                // thread the callback runs on.
                                Handler(Looper.getMainLooper()).post {
                                    // No event service provider id for the place category.
                                    Toast.makeText(this@AddEvent1Activity, getString(R.string.error_common_error), Toast.LENGTH_SHORT).show()
                                    progressBar.setGone()
                                }
                            } else {
                                // The provider id falls back to -999L when only a custom name was
                                // chosen, and the custom name is sent alongside it.
                                ApiPostEventServiceProvider().request(eventId, 1, 0,
                                        serviceProvider?.id ?: -999L,
                                        customServiceProviderName, "",
                                        onSuccess = {
                                            // 2. download updated [Me].
                                            ApiGetMe(TalreRioApplication.context).request(
                                                    onSuccess = {
                                                        Handler(Looper.getMainLooper()).post {
                                                            // Runs only after the reloaded user is in place, so
                                                            // the user2 check below sees fresh data.
                                                            progressBar.setGone()

                                                            // 3. navigate to the next activity or return the place name to the caller.
                                                            if (!isFromSettings) {
                                                                // An empty user2 name sends the user to MainActivity
                                                                // and closes this screen. Otherwise the partner
                                                                // screen opens and this activity stays on the back
                                                                // stack.
                                                                if (UserManager.currentUser?.event?.user2?.name.isNullOrEmpty()) {
                                                                    startActivity(Intent(this@AddEvent1Activity, MainActivity::class.java))
                                                                    finish()
                                                                } else
                                                                    startActivity(Intent(this@AddEvent1Activity, AddEventAddPartnerActivity::class.java))
                                                            } else {
                                                                val intent = Intent()
                                                                // In settings mode the caller receives the chosen
                                                                // place name under LOCATION_NAME_KEY together with
                                                                // RESULT_OK.
                                                                intent.putExtra(LOCATION_NAME_KEY, sPlaceName)
                                                                setResult(Activity.RESULT_OK, intent)
                                                                finish()
                                                            }
                                                        }
                                                    },
                                                    onFail = { throwable ->
                                                        Handler(Looper.getMainLooper()).post {
                                                            // A failure of the user reload after a successful
                                                            // attach shows the same server-error toast as the
                                                            // earlier steps.
                                                            progressBar.setGone()
                                                            Toast.makeText(this@AddEvent1Activity, getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show()
                                                        }
                                                    }
                                            )
                                        },
                                        onFail = { throwable ->
                                            Handler(Looper.getMainLooper()).post {
                                                progressBar.setGone()
                                                Toast.makeText(this@AddEvent1Activity, getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                )
                            }
                        },
                        onFail = { throwable ->
                            Handler(Looper.getMainLooper()).post {
                                progressBar.setGone()
                                Toast.makeText(this@AddEvent1Activity, getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show()
                            }
                        }
                )
            })
        }

        // Applies the state that prefill and initDateFields left, for example a remembered
        // sPlaceName plus an existing event date.
        setNextBtnVisibilty()

        edtAddress?.setCursorVisible(true)
        // The address field is emptied on each creation, after the date prefill; a provider
        // address arrives later through onActivityResult.
        edtAddress?.text = ""
    }

    private fun setNextBtnVisibilty() {
        // This flag is only logged and is not used in the decision below.
        val isDateAndTimeUnset = !wasDateSelected && !wasTimeSelected
        Timber.d("Service provider: $serviceProvider" +
                 "\nCustom service provider name:  $customServiceProviderName" +
                 "\nsPlace:   $sPlaceName" +
                 "\nIs Date selected:   $isDateAndTimeUnset")
        // Because && binds tighter than ||, the button is dimmed when no place source is set at
        // all, or when either the date or the time is missing. For example, a custom name with a
        // date but no time still leaves it dimmed.
        if (serviceProvider == null && customServiceProviderName.isEmpty() && sPlaceName.isEmpty() || !wasDateSelected || !wasTimeSelected) {
            findViewById<FontableTextView>(R.id.next_btn)?.alpha = .5f
            findViewById<FontableTextView>(R.id.next_btn)?.setClickable(false)
        } else {
            findViewById<FontableTextView>(R.id.next_btn)?.alpha = 1f
            findViewById<FontableTextView>(R.id.next_btn)?.setClickable(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SELECT_SERVICE_PROVIDER is the request code used when place_name opens the provider picker.
        if (requestCode == AddServiceProviderNameActivity.SELECT_SERVICE_PROVIDER && resultCode == Activity.RESULT_OK) {
            // Assumes a RESULT_OK reply always carries an intent. The provider id extra is checked
            // before the custom name.
            if (data!!.hasExtra(AddServiceProviderNameActivity.SERVICE_PROVIDER_ID)) {
                val serviceProviderId = data.getLongExtra(AddServiceProviderNameActivity.SERVICE_PROVIDER_ID, -999L)
                // The provider is looked up in ServiceProviderCache by id. A miss leaves
                // serviceProvider null, and then sPlaceName becomes empty.
                serviceProvider = ServiceProviderCache.getInstance().getObjectById(serviceProviderId)
                customServiceProviderName = ""
                findViewById<FontableTextView>(R.id.place_name)?.text = serviceProvider?.name
                sPlaceName = serviceProvider?.name ?: ""
                findViewById<FontableTextView>(R.id.edt_address)?.text = serviceProvider?.address

                // The old design swaps the address views: a picked provider hides the editable
                // field and shows its address as text.
                if (!isNewDesign) {
                    findViewById<FontableBoldEditText>(R.id.place_address_edit_text)?.visibility = View.INVISIBLE
                    findViewById<FontableTextView>(R.id.place_address_text_view)?.setText(serviceProvider?.address ?: "")
                }
            } else if (data.hasExtra(AddServiceProviderNameActivity.CUSTOM_SERVICE_PROVIDER_NAME)) {
                // Choosing a custom name drops any earlier provider, so the next request sends the
                // -999L id with this name.
                customServiceProviderName = data.getStringExtra(AddServiceProviderNameActivity.CUSTOM_SERVICE_PROVIDER_NAME)!!
                serviceProvider = null
                findViewById<FontableTextView>(R.id.place_name)?.text = customServiceProviderName
                sPlaceName = customServiceProviderName
                // For a custom name the old design hides the address text and clears the editable
                // field for manual entry.
                if (!isNewDesign) {
                    findViewById<FontableTextView>(R.id.place_address_text_view)?.visibility = View.INVISIBLE
                    findViewById<FontableBoldEditText>(R.id.place_address_edit_text)?.setText("")
                }
            }

            // Re-evaluated after either branch, since the place condition may have just been met
            // or lost.
            setNextBtnVisibilty()
        }
    }

    private fun initDateFields() {
        // Prefills only when the current user's event already has a date. Both flags are then
        // marked set, so an edit flow can press next without reopening the pickers.
        if (UserManager.currentUser?.event?.date != null) {
            // Existing event dates are shown in the Asia/Jerusalem zone, the zone the pickers and
            // the saved date use.
            val timeFormat = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }
            // Formats the stored moment as HH:mm in the Jerusalem zone, matching how the pickers'
            // values are read.
            findViewById<FontableTextView>(R.id.time_layout)?.text = timeFormat.format(UserManager.currentUser?.event?.date)

            val sdf = SimpleDateFormat("dd.MM.yyyy").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }
            findViewById<FontableTextView>(R.id.date_layout)?.text = sdf.format(UserManager.currentUser?.event?.date)

            val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
            // The fields are split out in the same zone, so _selectedDate rebuilds the same
            // wall-clock time unless a picker changes it.
            calendar.time = UserManager.currentUser?.event?.date!!
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
            wasTimeSelected = true
            wasDateSelected = true
            setNextBtnVisibilty()
        }

        findViewById<FontableTextView>(R.id.time_layout)?.setOnClickListener {
            TimePickerFragment()
                    .setOnTimeSelectAction { time ->
                        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                        calendar.time = time
                        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
                        minute = calendar.get(Calendar.MINUTE)
                        wasTimeSelected = true
                        val sdf = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }
                        findViewById<FontableTextView>(R.id.time_layout)?.text = sdf.format(time)
                        setNextBtnVisibilty()
                    }
                    .show(supportFragmentManager, "timePicker")
        }

        findViewById<FontableTextView>(R.id.date_layout)?.setOnClickListener {
            DatePickerFragment()
                    .setOnDateSelectAction { date ->
                        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                        calendar.time = date
                        year = calendar.get(Calendar.YEAR)
                        month = calendar.get(Calendar.MONTH)
                        day = calendar.get(Calendar.DAY_OF_MONTH)
                        wasDateSelected = true
                        val sdf = SimpleDateFormat("dd.MM.yyyy").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }
                        findViewById<FontableTextView>(R.id.date_layout)?.text = sdf.format(date)
                        setNextBtnVisibilty()
                    }
                    .show(supportFragmentManager, "datepicker")
        }

    }

    companion object {
        /**
         * Kept in the companion object, so it outlives each activity instance for the life of the
         * process. It is updated on each picker result and returned to the caller in settings
         * mode.
         */
        private var sPlaceName = ""
        const val LOCATION_NAME_KEY = "location_name"
        /**
         * Intent extra read in onCreate to choose between the settings flow and the onboarding
         * flow.
         */
        const val IS_FROM_SETTINGS = "is_from_settings"
    }
}
