/*
 * Builds the profile screen where the current user edits their event: names, date and time, email,
 * address, location, the notification switch and the header photo. When loaded, it fills each
 * field from UserManager.currentUser's event, picks one of three name layouts by event type, then
 * wires the buttons. A scroll listener shrinks the header and fades its upload button as the page
 * scrolls. Picker callbacks store the chosen date and time in fields that getSelectedDate merges
 * when Save is tapped; saveProfile then checks the email and sends a business or non-business
 * request through ApiPostMe. Photo changes go from picker to cropper to thumbnail upload in
 * onActivityResult, and a returned location name overrides the stored one on later resumes.
 */
package com.talrerio.rsvp.ui.main_flow

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Event
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.framewrok.services.MultiSourceMediaSetter
import com.talrerio.rsvp.framewrok.utils.extensions.hideKeyboard
import com.talrerio.rsvp.framewrok.utils.extensions.toast
import com.talrerio.rsvp.ui.activities.ActivityAddParents
import com.talrerio.rsvp.ui.custom_views.ProgressBarView
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableEditText
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.dialogs.DatePickerFragment
import com.talrerio.rsvp.ui.dialogs.PcAccessDialog
import com.talrerio.rsvp.ui.dialogs.TimePickerFragment
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment
import com.talrerio.rsvp.ui.signup.AddEvent1Activity
import com.talrerio.rsvp.ui.signup.AddEventAddPartnerActivity
import com.kyleduo.switchbutton.SwitchButton
import com.monkeytechy.commonutils.DpUtils
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import timber.log.Timber

/**
 * State lives in these fields between the pickers, the save request and activity results. Views
 * are looked up by id on each use, except the scroll view and the header, which are kept.
 */
class ProfileFragment : BaseFragment() {
    private var scrollView: ScrollView? = null
    private var topHeaderView: View? = null
    /**
     * year, month (zero-based, as Calendar returns it), day, hourOfDay and minute hold the pending
     * event date in the Asia/Jerusalem zone. They are read only when the matching wasDateSelected
     * or wasTimeSelected flag is true, so their zero defaults never reach a request.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    private var hourOfDay: Int = 0
    private var minute: Int = 0
    private var wasDateSelected = false
    private var wasTimeSelected = false
    /**
     * Local file URI of the last cropped header photo. It is set after a successful crop and
     * cleared once a profile save succeeds.
     */
    private var imageUrl: String? = null
    /**
     * Location name returned by the location editor. Once set, it takes precedence over the name
     * derived from the event's service provider in loadLocationField, including on later onResume
     * calls.
     */
    private var placeName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // The cast requires the layout's scroll_view to be a ScrollView; a missing view or one of
        // another type throws here.
        scrollView = view.findViewById<View>(R.id.scroll_view) as ScrollView
        topHeaderView = view.findViewById(R.id.top_header_view)
        return view
    }

    override fun onLoaded() {
        super.onLoaded()
        // Resizing the window for the soft keyboard lets the scroll view shrink, so focused fields
        // below the keyboard can still be scrolled into view.
        activity?.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Fields are filled before the header is sized. The header then starts at its full 202dp
        // height, which matches the zero-scroll case of onScrollChangedListener.
        loadUi()
        updateHeader(DpUtils.getPixelsFromDP(TalreRioApplication.context, 202))

    }

    /**
     * Runs three setup passes in turn: the fields shared by all event types, then the name fields
     * for this event type, then the button handlers, some of which read the same event values.
     */
    private fun loadUi() {
        initDefaultFields()
        initFieldsDependOnEventType()
        loadButtons()
    }


    /**
     * Fires on each scroll of the view tree it is registered on and maps the scroll offset to a
     * header height. With scrollY at 100dp the header is asked for 102dp; past 152dp of scroll the
     * request falls below the 50dp floor that updateHeader enforces.
     */
    private val onScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        val pixelsFromDP = DpUtils.getPixelsFromDP(TalreRioApplication.context, 202)
        updateHeader(pixelsFromDP - (scrollView?.scrollY ?: 0))
    }

    /**
     * Clamps the header height to at least 50dp and cross-fades two views over the next 115dp. At
     * height h, the upload button's alpha is (h − 50dp) / 115dp and image_alpha_layout's alpha is
     * one minus that. For h = 107.5dp both get 0.5; at the 50dp floor the button is fully
     * transparent and the overlay opaque.
     */
    private fun updateHeader(y: Int) {
        // Without a view there is nothing to resize, so the call does nothing.
        if (view == null) {
            return
        }
        val maxHeight = Math.max(y, DpUtils.getPixelsFromDP(view?.context, 50))
        val layoutParams = topHeaderView?.layoutParams
        if (layoutParams != null) {
            layoutParams.height = maxHeight
        }
        // requestLayout makes the new height take effect; changing layoutParams alone does not lay
        // the view out again.
        topHeaderView?.requestLayout()
        try {
            // The pixel values are Ints, so the difference is computed in whole pixels and only
            // the division by 115dp is done in floating point.
            view?.findViewById<View>(R.id.upload_image_btn)?.alpha = (maxHeight - DpUtils.getPixelsFromDP(view?.context, 50)) / DpUtils.getPixelsFromDP(view?.context, 115).toFloat()
            view?.findViewById<View>(R.id.image_alpha_layout)?.alpha = 1f - (maxHeight - DpUtils.getPixelsFromDP(view?.context, 50)) / DpUtils.getPixelsFromDP(view?.context, 115).toFloat()
        } catch (e: Exception) {
            return
        }

    }

    /**
     * Sets a touch listener that repeats the registration, and registers onScrollChangedListener
     * on the next UI-thread pass after the scroll view is posted. Both paths keep a single
     * observer in mObserver[0]. The first call stores it and registers on it; later calls remove
     * the listener from the stored observer before registering on the current one, so the same
     * observer never gets the listener twice.
     */
    private fun initScrollView() {
        scrollView?.let {
            it.setOnTouchListener(mOnTouchListener)
            it.post {
                if (mObserver[0] == null) {
                    mObserver[0] = scrollView?.viewTreeObserver
                    mObserver[0]?.addOnScrollChangedListener(onScrollChangedListener)
                } else if (mObserver[0]?.isAlive == true) {
                    mObserver[0]?.removeOnScrollChangedListener(onScrollChangedListener)
                    mObserver[0] = scrollView?.viewTreeObserver
                    mObserver[0]?.addOnScrollChangedListener(onScrollChangedListener)
                }
            }
        }
    }

    /**
     * Shows the stored notification preference. The switch value is written back to UserManager
     * only when Save is tapped.
     */
    private fun initPushNotificationsSwitch() {
        requireView().findViewById<SwitchButton>(R.id.push_notification_switch)?.isChecked = UserManager.isNotificationEnable
    }

    /**
     * Wires the click handlers after the fields are filled. initParentsBtn also hides its button
     * for every event type other than EVENT and HINA.
     */
    private fun loadButtons() {
        initLeftButton()
        initSaveButton()
        initPushNotificationsSwitch()
        initAddAdminButton()
        initParentsBtn()
        initUploadImageButton()
    }

    /**
     * Chooses the name layout by event type. EVENT and HINA use the two-person user_1/user_2
     * fields. BUSINESS uses the same fields plus event and company name. Every other type,
     * including a null type, switches to the parent/family layout in initNewEventsUsersData.
     */
    private fun initFieldsDependOnEventType() {
        when (UserManager.currentUser?.event?.eventType) {
            Event.EVENT_TYPE_EVENT, Event.EVENT_TYPE_HINA -> {
                setWeddingOrHinaUser1Texts()
                loadOtherPartUi()
            }
            Event.EVENT_TYPE_BUSINESS -> {
                initBusinessEventProfile()
            }

            else -> {
                initNewEventsUsersData()
            }
        }
    }

    /**
     * Fills the fields that are the same for every event type and attaches the scroll listener.
     */
    private fun initDefaultFields() {
        updateHeaderImage()
        initScrollView()
        initEmailField()
        initDateFields()
        loadLocationField()
        loadAddress()
    }

    /**
     * A null email leaves whatever the field already shows.
     */
    private fun initEmailField() {
        if (UserManager.currentUser?.event?.email != null) {
            view?.findViewById<EditText>(R.id.email_edit_text)?.setText(UserManager.currentUser?.event?.email)
        }
    }

    private fun initAddAdminButton() {
        // Opens a new PcAccessDialog on each tap; nothing here reads a result from it.
        view?.findViewById<TextView>(R.id.add_admin)?.setOnClickListener {
            val pcAccessDialog = PcAccessDialog(it.context, false)
            pcAccessDialog.show()
        }
    }

    /**
     * The left button is in the hosting activity's layout, so it is found through
     * activity?.findViewById. It opens AddEvent1Activity without the IS_FROM_SETTINGS extra that
     * the location editor below passes.
     */
    private fun initLeftButton() {
        activity?.findViewById<TextView>(R.id.left_btn)?.let {
            it.setOnClickListener {
                startActivity(Intent(activity, AddEvent1Activity::class.java))
            }
        }
    }

    /**
     * The text must be set first. initDateFieldsText seeds year through minute and both selected
     * flags from the stored event date, and each picker then overwrites only part of them.
     */
    private fun initDateFields() {
        initDateFieldsText()
        initTimeFieldClick()
        initDateFieldClick()
    }

    /**
     * For EVENT and HINA, user1's hint reads groom when isMale is true and bride otherwise,
     * including when user1 is null. Name and surname are written only when non-empty; otherwise
     * the layout's defaults stay.
     */
    private fun setWeddingOrHinaUser1Texts() {
        val isMale = UserManager.currentUser?.event?.user1?.isMale == true
        val hintText = if (isMale) getString(R.string.profile_placeholder_groom) else getString(R.string.profile_placeholder_bride)
        view?.findViewById<TextView>(R.id.user_1_hint)?.setText(hintText)
        if (!UserManager.currentUser?.event?.user1?.name.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.user_1_name)?.setText(UserManager.currentUser?.event?.user1?.name)
        }
        if (!UserManager.currentUser?.event?.user1?.surnname.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.user_1_surname)?.setText(UserManager.currentUser?.event?.user1?.surnname)
        }
    }

    /**
     * Runs only on the BUSINESS branch, so the type checks inside showEventNameLayout and
     * showCompanyName always pass on this path.
     */
    private fun initBusinessEventProfile() {
        setBusinessEventUsersNames()
        showEventNameLayout()
        showCompanyName()
    }

    /**
     * Replaces the names title with the business variant before filling both people.
     */
    private fun setBusinessEventUsersNames() {
        view?.findViewById<TextView>(R.id.profileUserDataTitleTv)?.setText(getString(R.string.profile_business_edit_names_title))
        setBusinessEventUser1Texts()
        setBusinessEventUser2Texts()
    }

    /**
     * Same shape as the wedding version, but with business hints. A null isMale falls through to
     * the female hint.
     */
    private fun setBusinessEventUser1Texts() {
        val hintText = when (UserManager.currentUser?.event?.user1?.isMale) {
            true -> getString(R.string.profile_placeholder_business_user_male)
            else -> getString(R.string.profile_placeholder_business_user_female)
        }
        view?.findViewById<TextView>(R.id.user_1_hint)?.setText(hintText)
        if (!UserManager.currentUser?.event?.user1?.name.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.user_1_name)?.setText(UserManager.currentUser?.event?.user1?.name)
        }
        if (!UserManager.currentUser?.event?.user1?.surnname.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.user_1_surname)?.setText(UserManager.currentUser?.event?.user1?.surnname)
        }
    }

    /**
     * user2's hint depends on whether a name exists. With no name, the "sex not selected" string
     * is used whatever isMale says; otherwise the hint is male or female by isMale.
     */
    private fun setBusinessEventUser2Texts() {
        val name = UserManager.currentUser?.event?.user2?.name
        val hintText = when {
            name.isNullOrEmpty() -> getString(R.string.profile_placeholder_business_user_sex_not_selected)
            UserManager.currentUser?.event?.user2?.isMale == true -> getString(R.string.profile_placeholder_business_user_male)
            else -> getString(R.string.profile_placeholder_business_user_female)
        }
        view?.findViewById<TextView>(R.id.user_2_hint)?.setText(hintText)
        if (!name.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.user_2_name)?.setText(UserManager.currentUser?.event?.user2?.name)
        }
        if (!UserManager.currentUser?.event?.user2?.surnname.isNullOrEmpty()) {
            view?.findViewById<TextView>(R.id.user_2_surname)?.setText(UserManager.currentUser?.event?.user2?.surnname)
        }
    }

    /**
     * Reveals the hidden event-name row and fills it with customEventName; saveBusinessProfile
     * reads edtEventName back as the event name.
     */
    private fun showEventNameLayout() {
        val isTypeMatch = UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_BUSINESS
        if (isTypeMatch) {
            view?.apply {
                findViewById<View>(R.id.llEventNameContainer)?.visibility = View.VISIBLE
                findViewById<View>(R.id.tvEventName)?.visibility = View.VISIBLE
                findViewById<EditText>(R.id.edtEventName)?.setText(UserManager.currentUser?.event?.customEventName)
            }
        }
    }

    /**
     * Reveals the company-name row; saveBusinessProfile reads edtCompanyName back as the company
     * name.
     */
    private fun showCompanyName() {
        val isTypeMatch = UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_BUSINESS
        if (isTypeMatch) {
            view?.apply {
                findViewById<View>(R.id.llCompanyNameContainer)?.visibility = View.VISIBLE
                findViewById<View>(R.id.tvCompanyName)?.visibility = View.VISIBLE
                findViewById<EditText>(R.id.edtCompanyName)?.setText(UserManager.currentUser?.event?.companyName)
            }
        }
    }

    /**
     * Displays the stored event date and time in the Asia/Jerusalem zone, whatever the device
     * zone, and copies its calendar fields into the pending-date state. Because both flags are
     * set, tapping Save without opening a picker sends back the same date and time to the minute.
     */
    private fun initDateFieldsText() {
        // With no stored date, neither flag is touched, so getSelectedDate returns null unless a
        // date is picked.
        if (UserManager.currentUser?.event?.date == null) {
            view?.findViewById<TextView>(R.id.date_text_view)?.setText(getString(R.string.profile_data_not_entered))
            view?.findViewById<TextView>(R.id.time_text_view)?.setText(getString(R.string.profile_data_not_entered))
        } else {
            val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }
            val simpleTimeFormat = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }
            view?.findViewById<TextView>(R.id.date_text_view)?.setText(simpleDateFormat.format(UserManager.currentUser?.event?.date!!))
            view?.findViewById<TextView>(R.id.time_text_view)?.setText(simpleTimeFormat.format(UserManager.currentUser?.event?.date!!))
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
            calendar.time = UserManager.currentUser?.event?.date!!
            year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based: a date shown as 05.03.yyyy stores month 2, and
            // getSelectedDate sets it back unchanged.
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
            wasDateSelected = true
            wasTimeSelected = true
        }
        // Every type except EVENT gets the non-wedding date title, including HINA and BUSINESS.
        if (UserManager.currentUser?.event?.eventType != Event.EVENT_TYPE_EVENT) {
            view?.findViewById<TextView>(R.id.profileDateTitleTv)?.text = getString(R.string.profile_placeholder_not_wedding_edit_date)
        }
    }


    /**
     * The date picker's callback updates only year, month and day. An hour and minute already
     * chosen or loaded are kept and merged in getSelectedDate.
     */
    private fun initDateFieldClick() {
        view?.findViewById<View>(R.id.date_text_view)?.setOnClickListener {
            val datePickerFragment = DatePickerFragment()
            datePickerFragment.setOnDateSelectAction(object : TAction<Date> {
                override fun execute(param: Date) {
                    // Calendar fields are read in Asia/Jerusalem, the same zone getSelectedDate
                    // uses to rebuild the date, so the same day fields come back on save.
                    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                    calendar.setTime(param)
                    year = calendar.get(Calendar.YEAR)
                    month = calendar.get(Calendar.MONTH)
                    day = calendar.get(Calendar.DAY_OF_MONTH)
                    wasDateSelected = true
                    val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }
                    view?.findViewById<TextView>(R.id.date_text_view)?.setText(simpleDateFormat.format(param))
                }
            })

            // Shown on parentFragmentManager, while the time picker uses the activity's
            // supportFragmentManager.
            datePickerFragment.show(parentFragmentManager, "datepicker")
        }
    }

    /**
     * The time callback updates only hourOfDay and minute. A time alone is not enough to send a
     * date: getSelectedDate returns null until wasDateSelected is true.
     */
    private fun initTimeFieldClick() {
        view?.findViewById<View>(R.id.time_text_view)?.setOnClickListener {
            val newFragment = TimePickerFragment().setOnTimeSelectAction(object : TAction<Date> {
                override fun execute(param: Date) {
                    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                    calendar.time = param
                    hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
                    minute = calendar.get(Calendar.MINUTE)
                    wasTimeSelected = true
                    val simpleTimeFormat = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }
                    view?.findViewById<TextView>(R.id.time_text_view)?.setText(simpleTimeFormat.format(param))
                }
            })
            newFragment.show(requireActivity().supportFragmentManager, "timePicker")
        }
    }

    /**
     * Shows the progress bar before saving. It is hidden again by a failed email check,
     * onSuccessSave or onSaveErrorAction.
     */
    private fun initSaveButton() {
        requireView().findViewById<FontableTextView>(R.id.save_btn)?.setOnClickListener {
            it.hideKeyboard()
            requireView().findViewById<ProgressBarView>(R.id.pb)?.visibility = View.VISIBLE
            // The switch state is stored locally before the request, so it changes even if the
            // save then fails. A missing switch counts as enabled.
            UserManager.isNotificationEnable = requireView().findViewById<SwitchButton>(R.id.push_notification_switch)?.isChecked ?: true
            saveProfile()
        }

    }

    /**
     * Checks the email, then routes by event type. An empty email passes the check and is sent as
     * null through takeIf; a non-empty invalid one stops the save here with a toast.
     */
    private fun saveProfile() {
        val isNewEvent = isEventNew()
        // Null when no date has been picked or stored; it is then passed as null to the request.
        val date = getSelectedDate()
        val emailEditText = requireView().findViewById<FontableEditText>(R.id.email_edit_text)
        val email = emailEditText.text.toString()
        if (email.isNotEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            requireView().findViewById<FontableEditText>(R.id.email_edit_text).toast(R.string.error_common_not_valid_email)
            requireView().findViewById<ProgressBarView>(R.id.pb)?.visibility = View.GONE
            return
        }
        val isBusiness = UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_BUSINESS
        when {
            isBusiness -> saveBusinessProfile(date, email.takeIf { it.isNotEmpty() })
            else -> sendNotBusinessProfile(date, isNewEvent, email.takeIf { it.isNotEmpty() })
        }
    }

    /**
     * Reads names from whichever layout initFieldsDependOnEventType showed. For EVENT and HINA,
     * the user_1/user_2 fields are used. For other types, motherNameEdt and fatherNameEdt become
     * user1 and user2, and familySurnameEdt supplies both surnames. The kid-name field is always
     * sent as the event name, and the second argument to request is always null.
     */
    private fun sendNotBusinessProfile(date: Date?, isNewEvent: Boolean, email: String?) {
        val apiPostMe = ApiPostMe(TalreRioApplication.context)
        val user1Name: String = if (!isNewEvent) {
            view?.findViewById<EditText>(R.id.user_1_name)?.text.toString()
        } else {
            view?.findViewById<EditText>(R.id.motherNameEdt)?.text.toString()
        }
        val user1Surname: String = if (!isNewEvent) {
            view?.findViewById<EditText>(R.id.user_1_surname)?.text.toString()
        } else {
            view?.findViewById<EditText>(R.id.familySurnameEdt)?.text.toString()
        }
        val user2Name: String = if (!isNewEvent) {
            view?.findViewById<EditText>(R.id.user_2_name)?.text.toString()
        } else {
            view?.findViewById<EditText>(R.id.fatherNameEdt)?.text.toString()
        }
        val user2Surname: String = if (!isNewEvent) {
            view?.findViewById<EditText>(R.id.user_2_surname)?.text.toString()
        } else {
            view?.findViewById<EditText>(R.id.familySurnameEdt)?.text.toString()
        }
        val address: String = view?.findViewById<TextView>(R.id.edtAddress)?.text.toString()
        val eventName = view?.findViewById<EditText>(R.id.profileKidNameEdt)?.text
        apiPostMe.request(date, null, user1Name, user1Surname, user2Name, user2Surname, email, address, eventName.toString(),
                onSuccessSave, onSaveErrorAction)
    }

    /**
     * Business saves read the shared user fields plus edtEventName and edtCompanyName, which
     * showEventNameLayout and showCompanyName filled, and are sent through postBusinessProfile
     * instead of request.
     */
    private fun saveBusinessProfile(date: Date?, email: String?) {
        val apiPostMe = ApiPostMe(TalreRioApplication.context)
        val user1Name: String = view?.findViewById<EditText>(R.id.user_1_name)?.text.toString()
        val user1Surname: String = view?.findViewById<EditText>(R.id.user_1_surname)?.text.toString()
        val user2Name: String = view?.findViewById<EditText>(R.id.user_2_name)?.text.toString()
        val user2Surname: String = view?.findViewById<EditText>(R.id.user_2_surname)?.text.toString()
        val address: String = view?.findViewById<TextView>(R.id.edtAddress)?.text.toString()
        val eventName = view?.findViewById<EditText>(R.id.edtEventName)?.text.toString()
        val companyName = view?.findViewById<EditText>(R.id.edtCompanyName)?.text
        apiPostMe.postBusinessProfile(date, user1Name, user1Surname, user2Name, user2Surname, email, address, eventName, companyName.toString(), onSuccessSave, onSaveErrorAction)
    }

    /**
     * Combines the pending fields into one instant in Asia/Jerusalem. For example, if a stored
     * 20:00 event gets a new day from the picker, it keeps hour 20 and minute 0 from
     * initDateFieldsText, because the date callback leaves those fields alone.
     */
    private fun getSelectedDate(): Date? {
        var date: Date? = null
        if (wasDateSelected) {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)

            if (wasTimeSelected) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
            } else {
                // Only a date was picked: fall back to 19:30
                calendar.set(Calendar.HOUR_OF_DAY, 19)
                calendar.set(Calendar.MINUTE, 30)
            }
            date = calendar.time
        }
        return date
    }

    private fun getEmailWithValidation(): String {
        val emailEditText = requireView().findViewById<FontableEditText>(R.id.email_edit_text)
        var email: String = emailEditText?.text.toString()
        if (!email.isEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            val editText = requireView().findViewById<FontableEditText>(R.id.email_edit_text)
            if (editText != null) {
                editText.toast(R.string.error_common_not_valid_email)
            }
            email = ""
        }
        return email
    }

    /**
     * True for every type other than EVENT and HINA, including a null type. It selects the mother,
     * father and family-surname fields in sendNotBusinessProfile; BUSINESS is also true, but
     * saveProfile routes it elsewhere first.
     */
    private fun isEventNew(): Boolean = !(UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_EVENT || UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_HINA)


    /**
     * Swaps to the parent/family name container. The first person's hint is male or female for
     * CUSTOM events, and father or mother for other types, chosen by isMale. The second person
     * gets the same choice only when a name exists; otherwise its hint is made INVISIBLE, which
     * keeps its space in the layout.
     */
    private fun initNewEventsUsersData() {
        view?.apply {
            findViewById<View>(R.id.profileOldEventUsersNamesContainer)?.visibility = View.GONE
            findViewById<View>(R.id.profileNewEventUsersNamesContainer)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.profileUserDataTitleTv)?.text = getString(R.string.profile_not_wedding_edit_names_title)
            findViewById<EditText>(R.id.motherNameEdt)?.setText(UserManager.currentUser?.event?.user1?.name)
            if (UserManager.currentUser?.event?.user1?.isMale == true) {
                if (UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_CUSTOM)
                    findViewById<TextView>(R.id.motherHintTv)?.text = getString(R.string.profile_placeholder_male)
                else
                    findViewById<TextView>(R.id.motherHintTv)?.text = getString(R.string.profile_placeholder_father)
            } else {
                if (UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_CUSTOM)
                    findViewById<TextView>(R.id.motherHintTv)?.text = getString(R.string.profile_placeholder_female)
                else
                    findViewById<TextView>(R.id.motherHintTv)?.text = getString(R.string.profile_placeholder_mother)
            }
            if (!UserManager.currentUser?.event?.user2?.name.isNullOrEmpty()) {
                findViewById<EditText>(R.id.fatherNameEdt)?.setText(UserManager.currentUser?.event?.user2?.name)
                if (UserManager.currentUser?.event?.user2?.isMale == true) {
                    if (UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_CUSTOM)
                        findViewById<TextView>(R.id.fatherHintTv)?.text = getString(R.string.profile_placeholder_male)
                    else
                        findViewById<TextView>(R.id.fatherHintTv)?.text = getString(R.string.profile_placeholder_father)
                } else {
                    if (UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_CUSTOM)
                        findViewById<TextView>(R.id.fatherHintTv)?.text = getString(R.string.profile_placeholder_female)
                    else
                        findViewById<TextView>(R.id.fatherHintTv)?.text = getString(R.string.profile_placeholder_mother)
                }
            } else {
                findViewById<View>(R.id.fatherHintTv)?.visibility = View.INVISIBLE
            }
            // The family surname comes from the user rather than the event, and
            // sendNotBusinessProfile sends it back as both user1's and user2's surname.
            findViewById<EditText>(R.id.familySurnameEdt)?.setText(UserManager.currentUser?.surnname)
            if (UserManager.currentUser?.event?.kidName != null) {
                findViewById<EditText>(R.id.profileKidNameEdt)?.setText(UserManager.currentUser?.event?.kidName)
            }
            // Only BAT_MIZVA and BRITA switch the kid-name hint to the female title; other types
            // keep the layout's hint.
            if (UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_BAT_MIZVA || UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_BRITA) {
                findViewById<TextView>(R.id.profileKidNameEdtHintTv)?.text = getString(R.string.profile_placeholder_kid_female_title)
            }
        }
    }

    /**
     * For EVENT and HINA, fills user2's groom or bride hint and names when user2 exists. Unlike
     * user1, the names are set whenever they are non-null, so an empty string also overwrites the
     * field.
     */
    private fun loadOtherPartUi() {
        view?.apply {
            if (UserManager.currentUser?.event?.user2 != null) {
                val isMale = UserManager.currentUser?.event?.user2?.isMale == true
                val hintText = if (isMale) getString(R.string.profile_placeholder_groom) else getString(R.string.profile_placeholder_bride)
                findViewById<TextView>(R.id.user_2_hint)?.setText(hintText)

                if (UserManager.currentUser?.event?.user2?.name != null) {
                    findViewById<TextView>(R.id.user_2_name)?.setText(UserManager.currentUser?.event?.user2?.name)
                }
                if (UserManager.currentUser?.event?.user2?.surnname != null) {
                    findViewById<TextView>(R.id.user_2_surname)?.setText(UserManager.currentUser?.event?.user2?.surnname)
                }
            }
            // Without a phone for the second person, the name field turns into a non-editable
            // button that opens AddEventAddPartnerActivity. Its text and hint are cleared first.
            if (UserManager.currentUser?.event?.user2?.phone == null) {
                findViewById<TextView>(R.id.user_2_name)?.text = ""
                findViewById<TextView>(R.id.user_2_hint)?.text = ""
                findViewById<TextView>(R.id.user_2_name)?.apply {
                    isClickable = true
                    isFocusable = false
                    setOnClickListener {
                        val intent = Intent(this.context, AddEventAddPartnerActivity::class.java)
                        intent.putExtra("is_from_settings", true)
                        startActivity(intent)
                    }
                }
            } else {
                // Undoes the button behaviour if this runs again after a phone has been added,
                // making the field a focusable text input with no click handler.
                findViewById<View>(R.id.user_2_name)?.isClickable = true
                findViewById<View>(R.id.user_2_name)?.isFocusable = true
                findViewById<View>(R.id.user_2_name)?.setOnClickListener(null)
            }
        }
    }

    /**
     * Resolves the shown place in priority order: a placeName returned by the editor, then the
     * place provider's own name, then its custom name, then the "not entered" text. Runs on load
     * and again in onResume, so the field refreshes after returning from other screens.
     */
    private fun loadLocationField() {
        var locationName = getString(R.string.profile_data_not_entered)
        // -999 marks an event without a place service provider
        val spId = UserManager.currentUser?.event?.getEventSpId(UserManager.placeCategory)
                ?: -999L
        if (spId != -999L) {
            val generalServiceProvidersById = UserManager.currentUser?.event?.getGeneralServiceProvidersById(spId)
            if (!generalServiceProvidersById?.serviceProvider?.name.isNullOrEmpty()) {
                locationName = generalServiceProvidersById?.serviceProvider?.name!!
            } else if (!generalServiceProvidersById?.customServiceProviderName.isNullOrEmpty()) {
                locationName = generalServiceProvidersById?.customServiceProviderName!!
            }
        }
        if (!placeName.isNullOrEmpty()) {
            locationName = placeName!!
        }
        Timber.d("Place name: $placeName location name: $locationName")

        view?.findViewById<TextView>(R.id.location_name)?.setText(locationName)
        view?.findViewById<View>(R.id.edit_location)?.setOnClickListener {
            val intent = Intent(it.context, AddEvent1Activity::class.java)
            intent.putExtra(AddEvent1Activity.IS_FROM_SETTINGS, true)
            // Started on the hosting activity rather than this fragment, with RC_EDIT_LOCATION as
            // the request code that onActivityResult below checks for.
            activity?.startActivityForResult(intent, RC_EDIT_LOCATION)
        }
    }

    /**
     * A null address becomes an empty string, so a reload clears any earlier text. onResume calls
     * this again to pick up changes.
     */
    private fun loadAddress() {
        val address = UserManager.currentUser?.event?.address ?: ""
        view?.findViewById<TextView>(R.id.edtAddress)?.setText(address)
    }

    /**
     * Handles three separate results: a picker or camera image goes to the cropper, a crop result
     * goes to the preview and upload, and a location-editor result is stored in placeName.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For these two picker request codes, the chosen file path goes to the cropper, which is
        // locked to 16:9. The progress bar stays visible until the crop result arrives or the
        // picture fails to load.
        if ((requestCode == MultiSourceMediaSetter.ACTIVITY_SELECT_IMAGE || requestCode == MultiSourceMediaSetter.ACTIVITY_SELECT_CAMERA) && resultCode == Activity.RESULT_OK) {
            view?.findViewById<View>(R.id.pb)?.visibility = View.VISIBLE
            MultiSourceMediaSetter.onActivityResultURL(activity, requestCode, resultCode, data, {
                activity?.let { activity -> CropImage.activity(Uri.parse("file://" + it))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(16,9)
                        .setFixAspectRatio(true)
                        .start(activity) }
            }, {
                view?.findViewById<View>(R.id.pb)?.visibility = View.GONE
                view?.toast(getString(R.string.error_common_cant_load_image))
            })
        }

        // result is dereferenced only for RESULT_OK; a cancelled or failed crop just hides the
        // progress bar.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val filePath = resultUri.path!!
                val photoPath = "file://$filePath"
                // The work is posted to the image view, so it runs on the UI thread. The bitmap is
                // decoded from the plain path, set as the preview at once, and then uploaded as
                // the thumbnail.
                view?.findViewById<ImageView>(R.id.couple_image)?.post {
                    view?.findViewById<View>(R.id.pb)?.visibility = View.VISIBLE
                    val bitmap = BitmapFactory.decodeFile(photoPath.replace("file://", ""))
                    view?.findViewById<ImageView>(R.id.couple_image)?.setImageBitmap(bitmap)
                    imageUrl = photoPath
                    // Both upload callbacks post to the main looper before touching views, so they
                    // work from whichever thread ApiPostMe calls them on. onFail's string is shown
                    // as the toast text.
                    ApiPostMe(TalreRioApplication.context).updateThumbnail(imageUrl, onSuccess = {
                        Handler(Looper.getMainLooper()).post { view?.findViewById<View>(R.id.pb)?.visibility = View.GONE } },
                            onFail =  {
                                Handler(Looper.getMainLooper()).post {
                                    view?.findViewById<View>(R.id.pb)?.visibility = View.GONE
                                    view?.toast(it) }
                            })
                }
            } else {
                view?.findViewById<View>(R.id.pb)?.visibility = View.GONE
            }
        }
        // Storing placeName makes later loadLocationField calls, such as from onResume, show this
        // name instead of the event's stored provider.
        if (requestCode == RC_EDIT_LOCATION && resultCode == Activity.RESULT_OK) {
            view?.toast(R.string.location_changed)
            Timber.d("Parsed location name : " + data?.getStringExtra(AddEvent1Activity.LOCATION_NAME_KEY))
            placeName = data?.getStringExtra(AddEvent1Activity.LOCATION_NAME_KEY)
            view?.findViewById<TextView>(R.id.location_name)?.setText(placeName)
        }
    }

    /**
     * Only ACCESS_CAMERA is handled. When every requested permission is granted, the upload button
     * is clicked in code, so its handler checks again and, now passing, opens the picker. An empty
     * grantResults, as delivered for an interrupted request, also makes all() true and replays the
     * click.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == ACCESS_CAMERA) {
            val permissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (permissionsGranted) {
                view?.findViewById<View>(R.id.upload_image_btn)?.performClick()
            } else {
                view?.toast(getString(R.string.error_common_camera_permission))
            }
        }
    }

    /**
     * Refreshes location and address, which AddEvent1Activity and other screens opened from here
     * may have changed.
     */
    override fun onResume() {
        super.onResume()
        loadLocationField()
        loadAddress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The observer is the window's and outlives this view, so the listener comes off it here.
        if (mObserver[0]?.isAlive == true) mObserver[0]?.removeOnScrollChangedListener(onScrollChangedListener)
    }

    /**
     * Only EVENT and HINA get the parents button, which starts ActivityAddParents with
     * REQUEST_ADD_PARENTS. Other types hide it with GONE, which also removes its space.
     */
    private fun initParentsBtn() {
        if (UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_EVENT || UserManager.currentUser?.event?.eventType == Event.EVENT_TYPE_HINA) {
            view?.findViewById<View>(R.id.addParentsBtn)?.setOnClickListener {
                startActivityForResult(Intent(it.context, ActivityAddParents::class.java), REQUEST_ADD_PARENTS)
            }
        } else {
            view?.findViewById<View>(R.id.addParentsBtn)?.visibility = View.GONE
        }
    }

    /**
     * Also callable from outside the fragment. With a photo and a view, Glide loads the photo into
     * couple_image. Otherwise the image is cleared and the placeholder depends on type: EVENT and
     * HINA keep the layout's, BUSINESS clears it, and others show the new-events placeholder. The
     * top gradient is hidden in that case.
     */
    fun updateHeaderImage() {
        if (!UserManager.currentUser?.event?.photo.isNullOrEmpty() && view != null) {
            Glide.with(view!!.context).load(UserManager.currentUser?.event?.photo).into(view!!.findViewById(R.id.couple_image) as ImageView)
        } else {
            view?.findViewById<ImageView>(R.id.couple_image)?.setImageDrawable(null)
            when (UserManager.currentUser?.event?.eventType) {
                Event.EVENT_TYPE_EVENT, Event.EVENT_TYPE_HINA -> { }
                Event.EVENT_TYPE_BUSINESS -> view?.findViewById<ImageView>(R.id.imagePlaceHolderImgv)?.setImageDrawable(null)
                else -> view?.findViewById<ImageView>(R.id.imagePlaceHolderImgv)?.setImageResource(R.drawable.new_events_main_placeholder_img)
            }
            view?.findViewById<View>(R.id.top_gradient)?.visibility = View.INVISIBLE
        }
    }

    /**
     * On API 23 and above, the camera and both storage permissions must all be granted before the
     * picker opens. If any is missing, an explanation dialog is shown, and both its OK button and
     * cancelling it request all three under ACCESS_CAMERA. Below API 23 permissions are granted at
     * install time, so the picker opens directly.
     */
    private fun initUploadImageButton() {
        view?.findViewById<View>(R.id.upload_image_btn)?.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(it.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(it.context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(it.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder(activity!!).setMessage(getString(R.string.rational_message_camera_perm)).
                            setPositiveButton(getString(R.string.OK),
                                    DialogInterface.OnClickListener { dialog, which -> requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), ACCESS_CAMERA) }).
                            setOnCancelListener { requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), ACCESS_CAMERA) }.create().show()
                } else {
                    MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(this)
                }
            } else {
                MultiSourceMediaSetter.initiatePhotoOnlySelectionSelection(this)
            }
        }
    }

    /**
     * Runs after either save request succeeds. It posts to the main looper, does nothing if the
     * view is gone, clears imageUrl and reloads the event photo. Glide is given the application
     * context, which is not tied to this fragment's lifecycle.
     */
    private val onSuccessSave = Action {
        Handler(Looper.getMainLooper()).post {
            view?.let {
                it.findViewById<View>(R.id.pb)?.visibility = View.GONE
                it.toast(getString(R.string.profile_successful_update))
                imageUrl = null
                if (!UserManager.currentUser?.event?.photo.isNullOrEmpty()) {
                    Glide.with(TalreRioApplication.context).load(UserManager.currentUser?.event?.photo).into(it.findViewById(R.id.couple_image) as ImageView)
                }
            }
        }
    }

    /**
     * The server message passed in is ignored; the user always sees the generic server error.
     */
    private val onSaveErrorAction = TAction<String?> {
        Handler(Looper.getMainLooper()).post {
            view?.findViewById<View>(R.id.pb)?.visibility = View.GONE
            view?.let {
                it.toast(getString(R.string.error_common_server_error))
            }
        }
    }

    /**
     * One-slot array holding the ViewTreeObserver that onScrollChangedListener was last added to.
     * initScrollView, mOnTouchListener and onDestroyView share it, so the listener can be removed
     * from the observer it is actually on.
     */
    private val mObserver = arrayOfNulls<ViewTreeObserver>(1)

    /**
     * Repeats the observer registration on each touch event, so the listener follows the scroll
     * view's current observer. Returning false leaves the touch for the scroll view to handle.
     */
    private val mOnTouchListener = View.OnTouchListener { v, event ->
        if (mObserver[0] == null) {
            mObserver[0] = scrollView?.viewTreeObserver
            mObserver[0]?.addOnScrollChangedListener(onScrollChangedListener)
        } else if (mObserver[0]?.isAlive == true) {
            mObserver[0]?.removeOnScrollChangedListener(onScrollChangedListener)
            mObserver[0] = scrollView?.viewTreeObserver
            mObserver[0]?.addOnScrollChangedListener(onScrollChangedListener)
        }
        false
    }


    /**
     * Request codes for this fragment's activity and permission requests. RC_EDIT_LOCATION is
     * public and is the code the location editor is started with.
     */
    companion object {

        private const val REQUEST_ADD_PARENTS = 383
        private const val ACCESS_CAMERA = 12

        const val LOCATION_DATA_KEY = "location"
        const val RC_EDIT_LOCATION = 433
    }
}
