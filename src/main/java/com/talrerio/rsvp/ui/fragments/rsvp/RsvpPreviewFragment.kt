/*
 * Shows and edits the send schedule of an event's RSVP waves: up to three SMS waves, a call wave,
 * and a fourth and fifth SMS wave, each with its own guest categories. Dates and counts are copied
 * from UserManager.currentUser's rsvpService into fields when the fragment is built. loadUi then
 * draws each row and attaches pickers only to waves that are not yet queued. Edits change only
 * those fields until saveWavesData checks their order, may ask for confirmation, and then writes
 * them back to the shared rsvpService before posting ApiPostRsvpDateWaves. Pull-to-refresh
 * requests ApiGetMe and posts RsvpServiceChangeFragmentEvent.
 */
package com.talrerio.rsvp.ui.fragments.rsvp

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.eventbus.RsvpServiceChangeFragmentEvent
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Event
import com.talrerio.rsvp.framewrok.serverapi.events.ApiGetMe
import com.talrerio.rsvp.framewrok.serverapi.rsvp.ApiPostRsvpDateWaves
import com.talrerio.rsvp.framewrok.utils.extensions.getCalendar
import com.talrerio.rsvp.framewrok.utils.extensions.toast
import com.talrerio.rsvp.ui.dialogs.ErrorDialog
import com.talrerio.rsvp.ui.dialogs.ScheduleSuccessDialog
import com.talrerio.rsvp.ui.dialogs.rsvp.DialogCallWaveDuration
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.android.synthetic.main.fragment_rsvp_preview.view.*
import org.greenrobot.eventbus.EventBus

/**
 * Acts as its own swipe-refresh listener; onCreateView registers it, so a pull gesture lands in
 * onRefresh.
 */
class RsvpPreviewFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * True once the user has opened any wave picker or tapped any category row, since every such
     * handler sets the flag first. Nothing in this class resets it, so it stays true for the life
     * of the fragment.
     */
    fun isDataChanged(): Boolean {
        return isDataChanged
    }

    private var isDataChanged = false

    /**
     * Null until onCreateView runs; onRefresh reaches it through safe calls, so a refresh without
     * a view does nothing to it.
     */
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Set by the first-wave, new-third-wave and call-wave pickers. When it is true, saveWavesData
     * shows DialogCallWaveDuration before saving instead of saving at once.
     */
    private var scheduleWasChanged = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        val view = inflater.inflate(R.layout.fragment_rsvp_preview, container, false)

        mSwipeRefreshLayout = view.findViewById(R.id.preview_fragment_refresh_layout)
        mSwipeRefreshLayout?.setOnRefreshListener(this)
        return view
    }

    /**
     * Builds the wave rows once BaseFragment reports it has loaded. Every lookup in loadUi goes
     * through view, so this must not run before onCreateView has returned.
     */
    override fun onLoaded() {
        super.onLoaded()
        loadUi()
    }

    /**
     * Fills the first SMS wave row. If rsvpService exists and the wave is not queued, tapping the
     * date opens a date picker and then a time picker. Otherwise the date is shown at half alpha
     * with the sent label. A stopped wave then overrides that label with red text.
     */
    private fun initFirstWave() {
        // A missing date shows as empty text, not as a placeholder.
        view?.dateSmsText1?.text = if (firstSmsWave == null) "" else formatWithTime.format(
            firstSmsWave!!
        )

        // A null rsvpService falls into the else branch, so the row is shown as sent and no picker
        // is attached.
        if (UserManager.currentUser?.event?.rsvpService != null && !UserManager.currentUser!!.event?.rsvpService!!.isSmsWave1Quesued) {
            view?.dateSms1?.setOnClickListener {
                isDataChanged = true
                // The calendar uses the Asia/Jerusalem zone, so the chosen year, month, day, hour
                // and minute are read as wall-clock time in that zone, whatever the device zone
                // is.
                val actualDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                actualDate.time = firstSmsWave
                // Nothing is written when the date is picked. The date callback only opens the
                // time picker, and all five fields are set together in the time callback, so
                // cancelling the time picker leaves firstSmsWave as it was.
                DatePickerDialog.newInstance(
                    { _, year, monthOfYear, dayOfMonth ->
                        TimePickerDialog.newInstance({ _, hourOfDay, minute, _ ->
                            actualDate.set(Calendar.YEAR, year)
                            // monthOfYear is zero-based, for example 2 for March, which is the
                            // same numbering Calendar.MONTH uses, so it is stored without
                            // adjustment.
                            actualDate.set(Calendar.MONTH, monthOfYear)
                            actualDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            actualDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            actualDate.set(Calendar.MINUTE, minute)
                            // Only the fragment field changes here. rsvpService keeps its old date
                            // until confirmDatesAndSave copies the fields over.
                            firstSmsWave = actualDate.time
                            scheduleWasChanged = true
                            view?.dateSmsText1?.text = formatWithTime.format(actualDate.time)
                        }, actualDate.get(Calendar.HOUR_OF_DAY), actualDate.get(
                            Calendar.MINUTE
                        ), true).show(parentFragmentManager, "Datepickerdialog")
                    }, actualDate.get(Calendar.YEAR), actualDate.get(Calendar.MONTH), actualDate.get(
                        Calendar.DAY_OF_MONTH
                    )
                ).apply {
                    // The picker cannot go earlier than today in the Jerusalem zone. When the
                    // event has a date, it also cannot go later than that date. Without an event
                    // date there is no upper limit.
                    minDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                    if (UserManager.currentUser?.event?.date != null) {
                        val eventDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                        eventDate.time = UserManager.currentUser?.event?.date
                        maxDate = eventDate
                    }
                }.show(parentFragmentManager, "Datepickerdialog")
            }
            // Editable state: full alpha and no sent label.
            view?.dateSmsText1?.alpha = 1f
            view?.sms1WasSent?.visibility = View.GONE
        } else {
            view?.dateSmsText1?.alpha = 0.5f

            view?.sms1WasSent?.visibility = View.VISIBLE
        }

        // The SMS preview text is replaced only when a body exists; otherwise the text from the
        // layout remains.
        if ((UserManager.currentUser?.event?.rsvpService?.smsWave1Body != null)) {
            view?.smsTextPreviewWaveOne?.text =
                UserManager.currentUser?.event?.rsvpService?.smsWave1Body

        }

        // Runs after the queued branch, so a stopped wave always ends dimmed with red text. This
        // changes only how the row looks; it does not remove a click listener attached above.
        if (UserManager.currentUser?.event?.rsvpService?.isWave1Stoped == true) {
            view?.dateSmsText1?.alpha = 0.5f
            view?.sms1WasSent?.apply {
                visibility = View.VISIBLE
                text = getString(R.string.wave_stopped)
                setTextColor(Color.RED)
            }
        }
    }

    /**
     * Same pattern as the first wave, using the wave-2 flags and body. Picking a time here leaves
     * scheduleWasChanged untouched, so a save that changes only this wave skips the duration
     * dialog.
     */
    private fun initSecondWave() {
        view?.dateSmsText2?.text = if (secondSmsWave == null) "" else formatWithTime.format(
            secondSmsWave!!
        )

        if (UserManager.currentUser?.event?.rsvpService != null && !UserManager.currentUser!!.event?.rsvpService!!.isSmsWave2Quesued) {
            view?.dateSms2?.setOnClickListener {
                isDataChanged = true
                val actualDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                // A second-wave date must exist before the row is tapped; the !! throws if it is
                // null.
                actualDate.time = secondSmsWave!!
                DatePickerDialog.newInstance(
                    { _, year, monthOfYear, dayOfMonth ->
                        TimePickerDialog.newInstance({ _, hourOfDay, minute, _ ->
                            actualDate.set(Calendar.YEAR, year)
                            actualDate.set(Calendar.MONTH, monthOfYear)
                            actualDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            actualDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            actualDate.set(Calendar.MINUTE, minute)
                            secondSmsWave = actualDate.time
                            view?.dateSmsText2?.text = formatWithTime.format(actualDate.time)
                        }, actualDate.get(Calendar.HOUR_OF_DAY), actualDate.get(
                            Calendar.MINUTE
                        ), true).show(parentFragmentManager, "Datepickerdialog")
                    }, actualDate.get(Calendar.YEAR), actualDate.get(Calendar.MONTH), actualDate.get(
                        Calendar.DAY_OF_MONTH
                    )
                ).apply {
                    minDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                    if (UserManager.currentUser?.event?.date != null) {
                        val eventDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                        eventDate.time = UserManager.currentUser?.event?.date
                        maxDate = eventDate
                    }
                }.show(parentFragmentManager, "Datepickerdialog")
            }
            view?.dateSmsText2?.alpha = 1f
            view?.sms2WasSent?.visibility = View.GONE
        } else {
            view?.dateSmsText2?.alpha = 0.5f
            view?.sms2WasSent?.visibility = View.VISIBLE
        }

        if ((UserManager.currentUser?.event?.rsvpService?.smsWave2Body != null)) {
            view?.smsTextPreviewWaveTwo?.text =
                UserManager.currentUser?.event?.rsvpService?.smsWave2Body
        }
        if (UserManager.currentUser?.event?.rsvpService?.isWave2Stoped == true) {
            view?.dateSmsText2?.alpha = 0.5f
            view?.sms2WasSent?.apply {
                visibility = View.VISIBLE
                text = getString(R.string.wave_stopped)
                setTextColor(Color.RED)
            }
        }
    }

    /**
     * Row for the third SMS wave. Whether it can be edited and whether it shows as stopped depend
     * on the wave-6 queued and stopped flags, while its preview text comes from smsWave3Body.
     */
    private fun initNewThirdWave() {
        view?.dateNew3rdWaveText?.text =
            if (thirdWaveDate == null) "" else formatWithTime.format(thirdWaveDate!!)

        if (UserManager.currentUser?.event?.rsvpService != null && !UserManager.currentUser!!.event?.rsvpService!!.isSmsWave6Quesued) {
            view?.dateNew3rdWave?.setOnClickListener {
                isDataChanged = true
                val actualDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                // A third-wave date must exist before the row is tapped; the !! throws if it is
                // null.
                actualDate.time = thirdWaveDate!!
                DatePickerDialog.newInstance(
                    { _, year, monthOfYear, dayOfMonth ->
                        TimePickerDialog.newInstance({ _, hourOfDay, minute, _ ->
                            actualDate.set(Calendar.YEAR, year)
                            actualDate.set(Calendar.MONTH, monthOfYear)
                            actualDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            actualDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            actualDate.set(Calendar.MINUTE, minute)
                            // Setting scheduleWasChanged here means saveWavesData will show the
                            // duration dialog before it saves.
                            thirdWaveDate = actualDate.time
                            scheduleWasChanged = true
                            view?.dateNew3rdWaveText?.text = formatWithTime.format(actualDate.time)
                        }, actualDate.get(Calendar.HOUR_OF_DAY), actualDate.get(
                            Calendar.MINUTE
                        ), true).show(parentFragmentManager, "Datepickerdialog")
                    }, actualDate.get(Calendar.YEAR), actualDate.get(Calendar.MONTH), actualDate.get(
                        Calendar.DAY_OF_MONTH
                    )
                ).apply {
                    minDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                    if (UserManager.currentUser?.event?.date != null) {
                        val eventDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                        eventDate.time = UserManager.currentUser?.event?.date
                        maxDate = eventDate
                    }
                }.show(parentFragmentManager, "Datepickerdialog")
            }
            view?.dateNew3rdWaveText?.alpha = 1f
            view?.dateNew3rdWaveWasSent?.visibility = View.GONE
        } else {
            view?.dateNew3rdWaveText?.alpha = 0.5f
            view?.dateNew3rdWaveWasSent?.visibility = View.VISIBLE
        }

        if ((UserManager.currentUser?.event?.rsvpService?.smsWave3Body != null)) {
            view?.smsTextPreviewWave3?.text =
                UserManager.currentUser?.event?.rsvpService?.smsWave3Body
        }
        if (UserManager.currentUser?.event?.rsvpService?.isWave6Stoped == true) {
            view?.dateNew3rdWaveText?.alpha = 0.5f
            view?.dateNew3rdWaveWasSent?.apply {
                visibility = View.VISIBLE
                text = getString(R.string.wave_stopped)
                setTextColor(Color.RED)
            }
        }
    }

    /**
     * Call-wave row. A call count of exactly zero hides the whole container and stops here. A null
     * count is not zero, so the row is still built. The date is shown without a time because the
     * picker always sets noon.
     */
    private fun initCallWave() {
        if (callsAmount == 0) {
            view?.findViewById<View>(R.id.ll_call_wave_container)?.visibility = View.GONE
            return
        }

        view?.dateCallText?.text =
            if (callWave == null) "" else formatWithoutTime.format(callWave!!)

        // Whether the call wave can be edited depends on the wave-3 queued flag.
        if (UserManager.currentUser?.event?.rsvpService != null && !UserManager.currentUser!!.event?.rsvpService!!.isSmsWave3Quesued) {
            view?.dateCall?.setOnClickListener {
                // period is the number of milliseconds from now until the stored call date; the !!
                // throws when no call date is stored.
                val period = callWave!!.time - Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem")).time.time
                // Editing opens only when the current call date is more than HOURS_48 (172,800,000
                // ms) away. For example, 72 hours ahead gives 259,200,000 ms and opens the picker,
                // while 24 hours gives 86,400,000 ms and shows the 48-hour toast.
                if (period > HOURS_48 && period > 0) {
                    isDataChanged = true
                    val actualDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                    actualDate.time = callWave!!
                    DatePickerDialog.newInstance(
                        { _, year, monthOfYear, dayOfMonth ->
                            actualDate.set(Calendar.YEAR, year)
                            actualDate.set(Calendar.MONTH, monthOfYear)
                            actualDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            // The time of day is not chosen by the user; every call wave is set to
                            // 12:00.
                            actualDate.set(Calendar.HOUR_OF_DAY,12)
                            actualDate.set(Calendar.MINUTE, 0)

                            // When the first wave is already queued, the same-day rule against the
                            // third wave below is skipped.
                            val isFirstWaveNotQueued =
                                UserManager.currentUser?.event?.rsvpService != null && !UserManager.currentUser!!.event?.rsvpService!!.isSmsWave1Quesued
                            // The day of the third wave is found with the getCalendar extension
                            // and compared by day-of-year number only.
                            val thirdWaveDayOfYear = getCalendar().apply { time = thirdWaveDate }.get(Calendar.DAY_OF_YEAR)
                            // Checks run in order: too soon, then Friday or Saturday, then same
                            // day as the third wave. Each rejection shows a toast and leaves
                            // callWave and the text unchanged.
                            if (!actualDate.isDateAfter2Days()){
                                (view ?: return@newInstance).toast(getString(R.string.wave_3_error_2days))
                            } else if (actualDate[Calendar.DAY_OF_WEEK] != Calendar.FRIDAY
                                && actualDate[Calendar.DAY_OF_WEEK] != Calendar.SATURDAY
                            ) {
                                // Accepted when the first wave is already queued, or when the
                                // picked day differs from the third wave's day. For example, third
                                // wave on day 120 and pick on day 121 is accepted; a pick on day
                                // 120 with wave 1 not queued is refused.
                                if (!isFirstWaveNotQueued || actualDate[Calendar.DAY_OF_YEAR] != thirdWaveDayOfYear) {
                                    callWave = actualDate.time
                                    view?.dateCallText?.text =
                                        formatWithoutTime.format(actualDate.time)
                                    scheduleWasChanged = true
                                } else {
                                    (view ?: return@newInstance).toast(
                                        getString(R.string.error_timing_rsvp_3rd_wave_before_first_two)
                                    )
                                }
                            } else {
                                (view ?: return@newInstance).toast(
                                    getString(R.string.error_timing_rsvp_3rd_wave_friday_saturday)
                                )
                            }
                        }, actualDate.get(Calendar.YEAR), actualDate.get(
                            Calendar.MONTH
                        ), actualDate.get(Calendar.DAY_OF_MONTH)
                    ).apply {
                        // Same limits as the SMS pickers: no earlier than today, and no later than
                        // the event date when one exists.
                        minDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                        if (UserManager.currentUser?.event?.date != null) {
                            val eventDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                            eventDate.time = UserManager.currentUser?.event?.date
                            maxDate = eventDate
                        }
                    }.show(parentFragmentManager, "Datepickerdialog")
                } else {
                    // Uses activity as the Toast context; when activity is null the Toast is
                    // called with a null context.
                    Toast.makeText(
                        activity,
                        getString(R.string.wave_3_error_48hours_ahead),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            view?.dateCallText?.alpha = 1f
            view?.dateCallWasSent?.visibility = View.GONE
        } else {
            view?.dateCallText?.alpha = 0.5f
            view?.dateCallWasSent?.visibility = View.VISIBLE
        }

        // Runs after the queued branch and uses the call-specific stopped string, so a stopped
        // call wave always ends dimmed with red text.
        if (UserManager.currentUser?.event?.rsvpService?.isWave3Stoped == true) {
            view?.dateCallText?.alpha = 0.5f
            view?.dateCallWasSent?.apply {
                visibility = View.VISIBLE
                text = getString(R.string.call_wave_stopped)
                setTextColor(Color.RED)
            }
        }
    }

    /**
     * When the event type is not Event.EVENT_TYPE_EVENT, replaces the four notice texts with their
     * alternate strings; for any other type the notices from the layout remain.
     */
    private fun initFirst4WavesNotices() {
        // Event type 2 is a wedding
        if (UserManager.currentUser?.event?.eventType != Event.EVENT_TYPE_EVENT) {
            view?.apply {
                waveOneNoticeTv.text = getString(R.string.timing_rsvp_no_wedding_first_wave_notice)
                waveTwoNoticeTv.text = getString(R.string.timing_rsvp_no_wedding_second_wave_notice)
                newWaveThreeNoticeTv.text =
                    getString(R.string.timing_rsvp_no_wedding_third_wave_notice)
                waveThreeNoticeTv.text =
                    getString(R.string.timing_rsvp_no_wedding_new_third_wave_notice)
            }
        }
    }

    /**
     * Fourth-wave row. Its picker changes only the time of day; the calendar day stays that of the
     * stored wave4Date.
     */
    private fun initFourthWave() {
        if (UserManager.currentUser?.event?.rsvpService != null && !UserManager.currentUser!!.event?.rsvpService!!.isSmsWave4Quesued) {
            view?.reminderWeddingDay?.setOnClickListener {
                isDataChanged = true
                val actualDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                actualDate.time = wave4Date
                TimePickerDialog.newInstance({ _, hourOfDay, minute, _ ->
                    actualDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    actualDate.set(Calendar.MINUTE, minute)
                    // These three calls set the year, month and day to their own current values,
                    // so the day does not change.
                    actualDate.set(Calendar.YEAR, actualDate[Calendar.YEAR])
                    actualDate.set(Calendar.MONTH, actualDate[Calendar.MONTH])
                    actualDate.set(Calendar.DAY_OF_MONTH, actualDate[Calendar.DAY_OF_MONTH])
                    // Picking a time here does not set scheduleWasChanged.
                    wave4Date = actualDate.time
                    view?.dateRemindText?.text = formatWithTime.format(actualDate.time)
                }, actualDate.get(Calendar.HOUR_OF_DAY), actualDate.get(
                    Calendar.MINUTE
                ), true).show(parentFragmentManager, "Datepickerdialog")
            }
        }

        // The row is made visible only when a fourth-wave date exists. Its text, checkboxes, state
        // and number are also set only inside this block.
        if (wave4Date != null) {
            view?.wave_4_container?.visibility = View.VISIBLE
            if (callsAmount == 0){
                view?.wave_4_number?.text = "4"
            }

            if (UserManager.currentUser?.event?.rsvpService?.smsWave4Body != null) {
                view?.wave_4_sms_text?.text =
                    UserManager.currentUser?.event?.rsvpService?.smsWave4Body
                view?.dateRemindText?.text = formatWithTime.format(wave4Date!!)
            }

            // Needs the checkbox fields from initAllCheckboxes; loadUi calls that first, or this
            // would find only nulls and check nothing.
            proceed4thWaveCheckBoxes()

            if (UserManager.currentUser?.event?.rsvpService != null && UserManager.currentUser?.event?.rsvpService!!.isSmsWave4Quesued) {
                view?.dateRemindText?.alpha = 0.5f
                view?.dateRemindWasSent?.visibility = View.VISIBLE
            } else {
                view?.dateRemindText?.alpha = 1f
                view?.dateRemindWasSent?.visibility = View.GONE
            }

            // Renumbers the fourth and fifth waves by which earlier waves exist. With no SMS and
            // no calls they become 1 and 2. With no SMS but some calls they become 2 and 3. With
            // SMS but no calls they become 4 and 5. With both, the layout's numbers stay. A null
            // count counts as non-zero.
            if (smsAmount == 0 && callsAmount == 0){
                view?.wave_4_number?.text = "1"

                if (wave5Date != null){
                    view?.wave_5_number?.text = "2"
                }

            }else if (smsAmount == 0 && callsAmount == 0 ||
                smsAmount == 0){
                view?.wave_4_number?.text = "2"

                if (wave5Date != null){
                    view?.wave_5_number?.text = "3"
                }

            }else if (callsAmount == 0){
                view?.wave_4_number?.text = "4"
                if (wave5Date != null){
                    view?.wave_5_number?.text = "5"
                }
            }

            // Runs last, so a stopped fourth wave is always dimmed with red text, even when it is
            // not queued.
            if (UserManager.currentUser?.event?.rsvpService?.isWave4Stoped == true) {
                view?.dateRemindText?.alpha = 0.5f
                view?.dateRemindWasSent?.apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.wave_stopped)
                    setTextColor(Color.RED)
                }
            }
        }
    }

    /**
     * Fifth-wave row, built the same way as the fourth: a picker that changes only the time,
     * visibility tied to wave5Date, then checkboxes, queued state and stopped state.
     */
    private fun initFifthWave() {
        if (UserManager.currentUser?.event?.rsvpService != null && !UserManager.currentUser!!.event?.rsvpService!!.isSmsWave5Quesued) {
            view?.thanksDay?.setOnClickListener {
                isDataChanged = true
                val actualDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                actualDate.time = wave5Date
                TimePickerDialog.newInstance({ _, hourOfDay, minute, _ ->
                    actualDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    actualDate.set(Calendar.MINUTE, minute)
                    actualDate.set(Calendar.YEAR, actualDate[Calendar.YEAR])
                    actualDate.set(Calendar.MONTH, actualDate[Calendar.MONTH])
                    actualDate.set(Calendar.DAY_OF_MONTH, actualDate[Calendar.DAY_OF_MONTH])
                    wave5Date = actualDate.time
                    view?.thanksDayText?.text = formatWithTime.format(actualDate.time)
                }, actualDate.get(Calendar.HOUR_OF_DAY), actualDate.get(
                    Calendar.MINUTE
                ), true).show(parentFragmentManager, "Datepickerdialog")
            }

        }

        if (wave5Date != null) {
            view?.wave_5_container?.visibility = View.VISIBLE
            // With no fourth wave, initFourthWave's numbering block never ran, so this is the only
            // place that numbers the fifth wave.
            if (wave4Date == null){
                view?.wave_5_number?.text = "4"
            }

            if (UserManager.currentUser?.event?.rsvpService?.smsWave5Body != null) {
                view?.wave_5_sms_text?.text =
                    UserManager.currentUser?.event?.rsvpService?.smsWave5Body
                view?.thanksDayText?.text = formatWithTime.format(wave5Date!!)
            }

            // Relies on initAllCheckboxes having run earlier in loadUi.
            proceed5thWaveCheckBoxes()

            if (UserManager.currentUser?.event?.rsvpService != null && UserManager.currentUser?.event?.rsvpService!!.isSmsWave5Quesued) {
                view?.thanksDayText?.alpha = 0.5f
                view?.thanksDayWasSent?.visibility = View.VISIBLE
            } else {
                view?.thanksDayText?.alpha = 1f
                view?.thanksDayWasSent?.visibility = View.GONE
            }

            if (UserManager.currentUser?.event?.rsvpService?.isWave5Stoped == true) {
                view?.thanksDayText?.alpha = 0.5f
                view?.thanksDayWasSent?.apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.wave_stopped)
                    setTextColor(Color.RED)
                }
            }
        }
    }

    /**
     * Hour and minute come before the day, separated by a bar. The pattern is built without an
     * explicit zone or locale, so the device defaults apply.
     */
    private val formatWithTime = SimpleDateFormat("HH:mm | dd.MM.yyyy")
    /**
     * Used for the call wave, whose time is always noon.
     */
    private val formatWithoutTime = SimpleDateFormat("dd.MM.yyyy")

    /**
     * Working copy of the schedule. The pickers change only these fields, and confirmDatesAndSave
     * copies them back to rsvpService.
     */
    private var firstSmsWave: Date? = null
    private var secondSmsWave: Date? = null
    private var thirdWaveDate: Date? = null
    private var callWave: Date? = null
    private var wave4Date: Date? = null
    private var wave5Date: Date? = null
    /**
     * The counts are null when there is no rsvpService. Every check in this class compares them
     * with 0, so null behaves like a non-zero count.
     */
    private var callsAmount: Int? = null
    private var smsAmount: Int? = null

    /**
     * Runs when the fragment object is built, before any view exists. Later changes to currentUser
     * do not reach these fields, and onRefresh does not read them again.
     */
    init {
        firstSmsWave = UserManager.currentUser?.event?.rsvpService?.firstSmsDate
        secondSmsWave = UserManager.currentUser?.event?.rsvpService?.secondSmsDate
        thirdWaveDate = UserManager.currentUser?.event?.rsvpService?.thirdWaveDate
        callWave = UserManager.currentUser?.event?.rsvpService?.callDate
        wave4Date = UserManager.currentUser?.event?.rsvpService?.fourthSmsDate
        wave5Date = UserManager.currentUser?.event?.rsvpService?.fifthSmsDate
        callsAmount = UserManager.currentUser?.event?.rsvpService?.callsCount
        smsAmount = UserManager.currentUser?.event?.rsvpService?.smsCount
    }

    /**
     * The order matters. initAllCheckboxes must run before initFourthWave and initFifthWave, which
     * check the stored categories through the cached boxes. Category row listeners are attached
     * before those boxes are checked from stored data.
     */
    private fun loadUi() {
        // A null smsAmount also counts as having SMS waves.
        if (smsAmount != 0){
            initFirstWave()
            initSecondWave()
            initNewThirdWave()
        }else{
            // With no SMS waves, the first three rows and the warning are hidden and the call wave
            // is numbered 1.
            view?.first3WavesContainer?.visibility = View.GONE
            view?.tvCallWaveNumber?.text = "1"
            view?.tvWarningTitle?.visibility = View.GONE
            view?.tvWarningInfo?.visibility = View.GONE
        }

        initCallWave()
        initFirst4WavesNotices()
        initAllCheckboxes()
        initCheckBoxesOnClickListeners()
        initFourthWave()
        initFifthWave()

        // The button belongs to the activity, not this fragment's view. Because it passes true, a
        // successful save later calls onBackPressed.
        activity?.findViewById<View>(R.id.left_btn)?.setOnClickListener { saveWavesData(true) }
    }

    /**
     * True only when this calendar's moment is strictly later than now plus two days in the
     * Jerusalem zone. For example, with now at 10:00, noon two days later passes, but with now at
     * 15:00 the same noon fails. The lenient Calendar moves day 367 into the next year.
     */
    private fun Calendar.isDateAfter2Days(): Boolean {
        val twoDaysAfter = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
        twoDaysAfter.set(Calendar.DAY_OF_YEAR, twoDaysAfter[Calendar.DAY_OF_YEAR] + 2)

        if (twoDaysAfter.time.time < this.time.time) {
            return true
        } else {
            return false
        }
    }

    /**
     * Cached from the view in initAllCheckboxes and null until then. Every later access uses safe
     * calls, so a missing box is skipped.
     */
    private var m4thWaveCategoryAllCb: CheckBox? = null
    private var m4thWaveCategoryInCb: CheckBox? = null
    private var m4thWaveCategoryMaybeCb: CheckBox? = null
    private var m4thWaveCategoryNoCb: CheckBox? = null
    private var m4thWaveCategoryNoAnswerCb: CheckBox? = null

    private var m5thWaveCategoryAllCb: CheckBox? = null
    private var m5thWaveCategoryInCb: CheckBox? = null
    private var m5thWaveCategoryMaybeCb: CheckBox? = null
    private var m5thWaveCategoryNoCb: CheckBox? = null
    private var m5thWaveCategoryNoAnswerCb: CheckBox? = null

    /**
     * Caches all ten boxes and attaches the one guard that keeps the fourth wave's In box checked.
     */
    private fun initAllCheckboxes() {
        m4thWaveCategoryAllCb = view?.wave_4_all_cb
        m4thWaveCategoryInCb = view?.wave_4_in_cb
        // Guests who confirmed attendance always get the 4th wave
        m4thWaveCategoryInCb?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                // Re-checking fires this listener again with isChecked true, which does nothing,
                // so there is no loop. The ErrorDialog shows a fixed message with an empty title.
                m4thWaveCategoryInCb!!.isChecked = true
                ErrorDialog(
                    requireContext(),
                    "",
                    "לא ניתן לבטל את שליחת ההודעה לאורחים שאישרו הגעה לאירוע"
                ).show()
            }
        }
        m4thWaveCategoryMaybeCb = view?.wave_4_maybe_cb
        m4thWaveCategoryNoCb = view?.wave_4_no_cb
        m4thWaveCategoryNoAnswerCb = view?.wave_4_no_answer_cb

        m5thWaveCategoryNoCb = view?.wave_5_no_cb
        m5thWaveCategoryAllCb = view?.wave_5_all_cb
        m5thWaveCategoryInCb = view?.wave_5_in_cb
        m5thWaveCategoryMaybeCb = view?.wave_5_maybe_cb
        m5thWaveCategoryNoAnswerCb = view?.wave_5_no_answer_cb
    }

    /**
     * Checks each box whose category code is in the stored list. It never unchecks, so boxes that
     * are already checked stay checked, and the All box is never set from data. A null entry ends
     * the loop early. An unknown code is ignored.
     */
    private fun proceed5thWaveCheckBoxes() {
        val choosedTypesFromWave5 =
            UserManager.currentUser?.event?.rsvpService?.choosedTypesFromWave5

        if (!choosedTypesFromWave5.isNullOrEmpty()) {
            for (invitationStatus in choosedTypesFromWave5) {
                when (invitationStatus) {
                    CATEGORY_IN_INDEX -> m5thWaveCategoryInCb?.isChecked = true
                    CATEGORY_MAYBE_INDEX -> m5thWaveCategoryMaybeCb?.isChecked = true
                    CATEGORY_NO_INDEX -> m5thWaveCategoryNoCb?.isChecked = true
                    CATEGORY_NO_ANSWER -> m5thWaveCategoryNoAnswerCb?.isChecked = true
                    null -> return
                }
            }
        }
    }

    /**
     * Same as the fifth wave, but a null entry matches no branch and is skipped, and a null list
     * checks nothing.
     */
    private fun proceed4thWaveCheckBoxes() {
        UserManager.currentUser?.event?.rsvpService?.choosedTypesFromWave4?.forEach { invitationStatus ->
            when (invitationStatus) {
                CATEGORY_IN_INDEX -> m4thWaveCategoryInCb?.isChecked = true
                CATEGORY_MAYBE_INDEX -> m4thWaveCategoryMaybeCb?.isChecked = true
                CATEGORY_NO_INDEX -> m4thWaveCategoryNoCb?.isChecked = true
                CATEGORY_NO_ANSWER -> m4thWaveCategoryNoAnswerCb?.isChecked = true
            }
        }
    }

    /**
     * The row layouts, not the boxes, handle taps. The All row sets all five boxes to the opposite
     * of the All box. Each single row toggles its box, and unchecking it also clears All. Checking
     * every single box does not check All.
     */
    private fun initCheckBoxesOnClickListeners() {
        view?.wave_4_all_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m4thWaveCategoryAllCb?.isChecked == true) {
                // Setting In to false here fires the listener from initAllCheckboxes, which checks
                // it again and shows the ErrorDialog.
                m4thWaveCategoryAllCb?.isChecked = false
                m4thWaveCategoryInCb?.isChecked = false
                m4thWaveCategoryMaybeCb?.isChecked = false
                m4thWaveCategoryNoCb?.isChecked = false
                m4thWaveCategoryNoAnswerCb?.isChecked = false
            } else {
                m4thWaveCategoryAllCb?.isChecked = true
                m4thWaveCategoryInCb?.isChecked = true
                m4thWaveCategoryMaybeCb?.isChecked = true
                m4thWaveCategoryNoCb?.isChecked = true
                m4thWaveCategoryNoAnswerCb?.isChecked = true
            }
        }

        view?.wave_4_in_category_layout?.setOnClickListener {
            isDataChanged = true
            // Both branches leave the In box checked; when it was already checked, the tap only
            // clears All.
            if (m4thWaveCategoryInCb?.isChecked == true) {
                m4thWaveCategoryInCb?.isChecked = true
                if (m4thWaveCategoryAllCb?.isChecked == true) {
                    m4thWaveCategoryAllCb?.isChecked = false
                }
            } else {
                m4thWaveCategoryInCb?.isChecked = true
            }
        }

        view?.wave_4_maybe_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m4thWaveCategoryMaybeCb?.isChecked == true) {
                m4thWaveCategoryMaybeCb?.isChecked = false
                if (m4thWaveCategoryAllCb?.isChecked == true) {
                    m4thWaveCategoryAllCb?.isChecked = false
                }
            } else {
                m4thWaveCategoryMaybeCb?.isChecked = true
            }
        }

        view?.wave_4_no_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m4thWaveCategoryNoCb?.isChecked == true) {
                m4thWaveCategoryNoCb?.isChecked = false
                if (m4thWaveCategoryAllCb?.isChecked == true) {
                    m4thWaveCategoryAllCb?.isChecked = false
                }
            } else {
                m4thWaveCategoryNoCb?.isChecked = true
            }
        }

        view?.wave_4_no_answer_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m4thWaveCategoryNoAnswerCb?.isChecked == true) {
                m4thWaveCategoryNoAnswerCb?.isChecked = false
                if (m4thWaveCategoryAllCb?.isChecked == true) {
                    m4thWaveCategoryAllCb?.isChecked = false
                }
            } else {
                m4thWaveCategoryNoAnswerCb?.isChecked = true
            }
        }

        view?.wave_5_all_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m5thWaveCategoryAllCb?.isChecked == true) {
                m5thWaveCategoryAllCb?.isChecked = false
                m5thWaveCategoryInCb?.isChecked = false
                m5thWaveCategoryMaybeCb?.isChecked = false
                m5thWaveCategoryNoCb?.isChecked = false
                m5thWaveCategoryNoAnswerCb?.isChecked = false
            } else {
                m5thWaveCategoryAllCb?.isChecked = true
                m5thWaveCategoryInCb?.isChecked = true
                m5thWaveCategoryMaybeCb?.isChecked = true
                m5thWaveCategoryNoCb?.isChecked = true
                m5thWaveCategoryNoAnswerCb?.isChecked = true
            }
        }

        view?.wave_5_in_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m5thWaveCategoryInCb?.isChecked == true) {
                m5thWaveCategoryInCb?.isChecked = false
                if (m5thWaveCategoryAllCb?.isChecked == true) {
                    m5thWaveCategoryAllCb?.isChecked = false
                }
            } else {
                m5thWaveCategoryInCb?.isChecked = true
            }
        }

        view?.wave_5_maybe_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m5thWaveCategoryMaybeCb?.isChecked == true) {
                m5thWaveCategoryMaybeCb?.isChecked = false
                if (m5thWaveCategoryAllCb?.isChecked == true) {
                    m5thWaveCategoryAllCb?.isChecked = false
                }
            } else {
                m5thWaveCategoryMaybeCb?.isChecked = true
            }
        }
        view?.wave_5_no_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m5thWaveCategoryNoCb?.isChecked == true) {
                m5thWaveCategoryNoCb?.isChecked = false
                if (m5thWaveCategoryAllCb?.isChecked == true) {
                    m5thWaveCategoryAllCb?.isChecked = false
                }
            } else {
                m5thWaveCategoryNoCb?.isChecked = true
            }
        }

        view?.wave_5_no_answer_category_layout?.setOnClickListener {
            isDataChanged = true
            if (m5thWaveCategoryNoAnswerCb?.isChecked == true) {
                m5thWaveCategoryNoAnswerCb?.isChecked = false
                if (m5thWaveCategoryAllCb?.isChecked == true) {
                    m5thWaveCategoryAllCb?.isChecked = false
                }
            } else {
                m5thWaveCategoryNoAnswerCb?.isChecked = true
            }
        }
    }

    /**
     * Rewrites the stored list in place: it clears it, then adds the codes in the order In, No,
     * Maybe, No answer. For example, In and No answer checked give [1, 0]. The All box is not
     * stored. A null list means nothing is recorded.
     */
    private fun update4thWaveCb() {
        UserManager.currentUser?.event?.rsvpService?.choosedTypesFromWave4?.apply {
            clear()
            if (m4thWaveCategoryInCb?.isChecked == true) {
                add(CATEGORY_IN_INDEX)
            }
            if (m4thWaveCategoryNoCb?.isChecked == true) {
                add(CATEGORY_NO_INDEX)
            }
            if (m4thWaveCategoryMaybeCb?.isChecked == true) {
                add(CATEGORY_MAYBE_INDEX)
            }
            if (m4thWaveCategoryNoAnswerCb?.isChecked == true) {
                add(CATEGORY_NO_ANSWER)
            }
        }
    }

    /**
     * Same rewrite for the fifth-wave list. Unlike the fourth wave, the In box here can end up
     * unchecked and left out.
     */
    private fun update5thWaveCb() {
        UserManager.currentUser?.event?.rsvpService?.choosedTypesFromWave5?.apply {
            clear()
            if (m5thWaveCategoryInCb?.isChecked == true) {
                add(CATEGORY_IN_INDEX)
            }
            if (m5thWaveCategoryNoCb?.isChecked == true) {
                add(CATEGORY_NO_INDEX)
            }
            if (m5thWaveCategoryMaybeCb?.isChecked == true) {
                add(CATEGORY_MAYBE_INDEX)
            }
            if (m5thWaveCategoryNoAnswerCb?.isChecked == true) {
                add(CATEGORY_NO_ANSWER)
            }
        }
    }

    /**
     * Resets every box before a refresh. The fourth wave's In box is set to true, so its guard
     * listener does not open the error dialog.
     */
    private fun uncheckAllCheckBoxes() {
        m4thWaveCategoryAllCb?.isChecked = false
        m4thWaveCategoryInCb?.isChecked = true
        m4thWaveCategoryMaybeCb?.isChecked = false
        m4thWaveCategoryNoCb?.isChecked = false
        m4thWaveCategoryNoAnswerCb?.isChecked = false
        m5thWaveCategoryAllCb?.isChecked = false
        m5thWaveCategoryInCb?.isChecked = false
        m5thWaveCategoryMaybeCb?.isChecked = false
        m5thWaveCategoryNoCb?.isChecked = false
        m5thWaveCategoryNoAnswerCb?.isChecked = false
    }

    /**
     * Runs only while attached to an activity. Success and failure do the same thing: on the main
     * thread they post RsvpServiceChangeFragmentEvent and stop the spinner. This fragment's date
     * fields are not reloaded here.
     */
    override fun onRefresh() {
        if (activity != null) {
            mSwipeRefreshLayout?.isRefreshing = true
            uncheckAllCheckBoxes()
            ApiGetMe(TalreRioApplication.context).request(
                {
                    Handler(Looper.getMainLooper()).post {
                        EventBus.getDefault().post(RsvpServiceChangeFragmentEvent())
                        mSwipeRefreshLayout?.isRefreshing = false
                    }
                },
                {
                    Handler(Looper.getMainLooper()).post {
                        EventBus.getDefault().post(RsvpServiceChangeFragmentEvent())
                        mSwipeRefreshLayout?.isRefreshing = false
                    }
                })
        }
    }

    /**
     * Validation runs only when rsvpService exists, and stops at the first failure with a toast. A
     * missing date counts as 0 ms, so it is earlier than any real date. Passing
     * isFromPreviewFragment true makes a successful save call onBackPressed.
     */
    fun saveWavesData(isFromPreviewFragment: Boolean) {
        val callWaveDay = callWave?.let { getCalendar().apply { time = it }.get(Calendar.DAY_OF_YEAR) }
        val thirdWaveDay: Int? = thirdWaveDate?.let { getCalendar().apply { time = it }.get(Calendar.DAY_OF_YEAR) }

        // All three SMS dates are required unless that wave is queued, even when smsAmount is 0.
        UserManager.currentUser?.event?.rsvpService?.let { rsvpService ->
            if ((!rsvpService.isSmsWave1Quesued && firstSmsWave == null) ||
                (!rsvpService.isSmsWave2Quesued && secondSmsWave == null) ||
                (!rsvpService.isSmsWave6Quesued && thirdWaveDate == null)
            ) {
                view?.let {
                    it.toast(
                        getString(R.string.error_timing_rsvp_enter_all_dates)
                    )
                }
                return
            }
            // The second wave must be strictly later than the first, for example 10:00 then 10:01.
            // Equal times fail. The check is skipped when there are no SMS waves.
            if ((firstSmsWave?.time ?: 0) >= (secondSmsWave?.time ?: 0)
                && (smsAmount != 0)
            ) {
                view?.let {
                    it.toast(
                        getString(R.string.error_timing_rsvp_second_wave_before_first)
                    )
                }
                return
            }
            // The third wave must be strictly later than both the first and the second.
            if (((thirdWaveDate?.time
                    ?: 0) <= (secondSmsWave?.time
                    ?: 0) || (thirdWaveDate?.time ?: 0) <= (firstSmsWave?.time ?: 0)) &&
                (smsAmount != 0)
            ) {
                view?.let {
                    it.toast(
                        getString(R.string.error_timing_rsvp_third_wave_before_two)
                    )
                }
                return
            }

            // The call wave must come after all SMS waves and not share a day with the third wave
            if (!(callWave?.time?:0 > firstSmsWave?.time ?: 0 &&
                callWave?.time?:0 > secondSmsWave?.time ?: 0 &&
                callWave?.time?:0 > thirdWaveDate?.time ?: 0 &&
                (rsvpService.isSmsWave1Quesued || callWaveDay == null || thirdWaveDay == null || callWaveDay != thirdWaveDay)) &&
                smsAmount != 0 &&
                callsAmount != 0){
                view?.let { it.toast(getString(R.string.error_timing_rsvp_3rd_wave_before_first_two)) }
                return
            }
        }

        // The dialog gets the first and last wave of the whole schedule. For example, with SMS and
        // calls it gets firstSmsWave and callWave. With SMS only it gets firstSmsWave and
        // thirdWaveDate. With neither it gets callWave twice. Each !! throws if the chosen date is
        // null.
        if (scheduleWasChanged) {
            val firstWaveDate = if (smsAmount != 0) firstSmsWave!!
            else callWave!!
            val lastWaveDate = if (callsAmount != 0) callWave!!
            else if (smsAmount != 0) thirdWaveDate!!
            else callWave!!
            // The save continues only through the dialog's confirm callback; activity!! throws if
            // the fragment is detached.
            DialogCallWaveDuration(activity!!, firstWaveDate, lastWaveDate) { confirmDatesAndSave(isFromPreviewFragment) }.show()
        } else {
            confirmDatesAndSave(isFromPreviewFragment)
        }
    }

    /**
     * Writes the dates and category lists to the shared rsvpService object before
     * ApiPostRsvpDateWaves is created. That request takes no arguments from this fragment, so
     * these writes must come first.
     */
    private fun confirmDatesAndSave(isFromPreviewFragment: Boolean) {
        UserManager.currentUser?.event?.rsvpService?.apply {
            firstSmsDate = firstSmsWave
            secondSmsDate = secondSmsWave
            callDate = callWave
            // The this@ qualifier is needed because inside apply the bare name would refer to
            // rsvpService's own thirdWaveDate.
            thirdWaveDate = this@RsvpPreviewFragment.thirdWaveDate
            fourthSmsDate = wave4Date
            fifthSmsDate = wave5Date
        }
        update4thWaveCb()
        update5thWaveCb()
        sendSaveDatesRequest(isFromPreviewFragment)
    }

    /**
     * The progress bar stays visible until the call returns: the success path hides it after the
     * delay and the error path hides it at once.
     */
    private fun sendSaveDatesRequest(isFromPreviewFragment: Boolean) {
        view?.scheduleProgressBar?.visibility = View.VISIBLE
        ApiPostRsvpDateWaves().request(
            {
                // The success dialog appears one second after the response, and the progress bar
                // stays visible until then. A screen left in that second shows no dialog.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        ScheduleSuccessDialog(
                            context ?: return@postDelayed
                        ) {
                            if (isFromPreviewFragment) {
                                // Set by the left button's save, which leaves the screen once the
                                // user closes the success dialog.
                                activity?.onBackPressed()
                            }
                        }.show()
                        view?.scheduleProgressBar?.visibility = View.GONE
                    }, 1000
                )
            },
            { errorMessage ->
                Handler(Looper.getMainLooper()).post {
                    // The error toast is shown on the progress bar view, so if the view is already
                    // gone, neither the hide nor the toast happens. A null or empty server message
                    // is replaced by the common server error string.
                    view?.scheduleProgressBar?.run {
                        visibility = View.GONE
                        this.toast(
                            if (errorMessage.isNullOrEmpty()) getString(R.string.error_common_server_error) else errorMessage
                        )
                    }
                }
            })
    }

    companion object {
        /**
         * Category codes stored in the choosedTypesFromWave4 and choosedTypesFromWave5 lists. The
         * checkbox restore code and the save code both use these values.
         */
        private const val CATEGORY_NO_ANSWER = 0
        private const val CATEGORY_IN_INDEX = 1
        private const val CATEGORY_NO_INDEX = 2
        private const val CATEGORY_MAYBE_INDEX = 3

        /**
         * 2 days in milliseconds, 172,800,000. The L suffix makes the whole product a Long, so it
         * compares directly with the millisecond difference in initCallWave.
         */
        private const val HOURS_48 = 2 * 24 * 60 * 60 * 1000L
    }
}
