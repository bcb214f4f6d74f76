/*
 * Collects an event date and time in the Asia/Jerusalem zone and sends the combined moment to the
 * server through ApiPostMe. If the current user's event already has a date, it is shown and split
 * into the fields first, so pressing next resends it unchanged. The two picker dialogs each fill
 * only their own fields and flag, and setNextBtnVisibilty keeps the next button dimmed and
 * unclickable until both flags are set. After a successful update the screen moves on to
 * MainActivity or AddEventAddPartnerActivity, depending on whether the event's second user has a
 * name.
 */
package com.talrerio.rsvp.ui.signup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.framewrok.utils.extensions.toast
import com.talrerio.rsvp.ui.activities.MainActivity
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.dialogs.DatePickerFragment
import com.talrerio.rsvp.ui.dialogs.TimePickerFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * An activity that selects the date of the event
 */
class AddEvent2Activity : BaseActivity() {

    /**
     * Calendar parts of the chosen moment; month uses the zero-based Calendar.MONTH numbering, so
     * June is stored as 5.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    private var hourOfDay = 0
    private var minute = 0
    /**
     * Both flags must be true before the next button is enabled or a date is sent.
     */
    private var wasDateSelected = false
    private var wasTimeSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_event_2)

        loadUi()
    }

    private fun loadUi() {

        if (UserManager.currentUser?.event?.date != null) {
            // Both labels are formatted in the same zone that the fields are read in, so the shown
            // text and the sent moment agree.
            findViewById<TextView>(R.id.actAddEvent2TimeTv).text = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }.format(UserManager.currentUser?.event?.date)
            findViewById<TextView>(R.id.actAddEvent2DateTv).text = SimpleDateFormat("dd.MM.yyyy").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }.format(UserManager.currentUser?.event?.date)
            // Take over the existing date so it is sent unchanged on next
            UserManager.currentUser?.event?.date?.let { eventDate ->
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                calendar.time = eventDate
                year = calendar[Calendar.YEAR]
                month = calendar[Calendar.MONTH]
                day = calendar[Calendar.DAY_OF_MONTH]
                hourOfDay = calendar[Calendar.HOUR_OF_DAY]
                minute = calendar[Calendar.MINUTE]
            }
            wasDateSelected = true
            wasTimeSelected = true
            // Show next button if needed
            setNextBtnVisibilty()
        }

        findViewById<View>(R.id.actAddEvent2TimeTv).setOnClickListener {

            // The time picker returns a full Date, but only its hour and minute are kept, so an
            // earlier date choice is not overwritten.
            val selectTimeFragment = TimePickerFragment().setOnTimeSelectAction { date ->
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                calendar.time = date
                hourOfDay = calendar[Calendar.HOUR_OF_DAY]
                minute = calendar[Calendar.MINUTE]
                wasTimeSelected = true

                // Show next button if needed
                findViewById<TextView>(R.id.actAddEvent2TimeTv).text = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }.format(date)
                setNextBtnVisibilty()
            }
            selectTimeFragment.show(supportFragmentManager, "timePicker")
        }

        findViewById<View>(R.id.actAddEvent2DateTv).setOnClickListener {

            // Only year, month and day are kept from the picked Date, so an earlier time choice
            // survives.
            val selectDateFragment = DatePickerFragment().setOnDateSelectAction { date ->
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                calendar.time = date
                year = calendar[Calendar.YEAR]
                month = calendar[Calendar.MONTH]
                day = calendar[Calendar.DAY_OF_MONTH]
                wasDateSelected = true
                findViewById<TextView>(R.id.actAddEvent2DateTv).text = SimpleDateFormat("dd.MM.yyyy").apply { timeZone = TimeZone.getTimeZone("Asia/Jerusalem") }.format(date)
                // Show next button if needed
                setNextBtnVisibilty()
            }
            selectDateFragment.show(supportFragmentManager, "datepicker")
        }

        findViewById<View>(R.id.actAddEvent2NextBtn).setOnClickListener {
            if (wasDateSelected && wasTimeSelected) {
                // If we are here, it means everything is selected
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = day
                if (wasTimeSelected) {
                    calendar[Calendar.HOUR_OF_DAY] = hourOfDay
                    calendar[Calendar.MINUTE] = minute
                }

                val date = calendar.time
                // The click runs on the main thread, so this Handler posts the API callbacks back
                // there before they touch views or start activities.
                var handler = Handler()
                findViewById<View>(R.id.progress_bar)?.run {
                    visibility = View.VISIBLE
                }
                val apiPostMe = ApiPostMe(TalreRioApplication.context)
                apiPostMe.updateDate(date, {
                    handler.post {

                        findViewById<View>(R.id.progress_bar)?.run {
                            visibility = View.GONE
                        }
                        // Only the MainActivity branch finishes this screen; after the partner
                        // screen, back returns here.
                        if (UserManager.currentUser?.event?.user2?.name.isNullOrEmpty()) {
                            //no partner name - go to main activity
                            startActivity(Intent(this@AddEvent2Activity, MainActivity::class.java))
                            finish()
                        } else {
                            //else - go to add partner activity
                            startActivity(Intent(this@AddEvent2Activity, AddEventAddPartnerActivity::class.java))
                        }
                    }
                }, {
                    // On failure the spinner is hidden and a toast is shown, but the chosen values
                    // stay so the user can press next again.
                    handler.post {
                        findViewById<View>(R.id.progress_bar).run {
                            visibility = View.GONE
                            toast(R.string.error_common_server_error)
                        }
                    }
                })


            } else {
                Toast.makeText(this@AddEvent2Activity, getString(R.string.error_enter_date_and_time), Toast.LENGTH_SHORT).show()
            }
        }

        // setOnClickListener at the next button makes it clickable again, so the enabled state is
        // reapplied after the listener is attached.
        setNextBtnVisibilty()
    }

    /**
     * Dims to half alpha and blocks clicks while the date or time is still missing, and shows it
     * at full alpha once both are chosen.
     */
    private fun setNextBtnVisibilty() {
        findViewById<View>(R.id.actAddEvent2NextBtn)?.run {
            if (wasDateSelected && wasTimeSelected) {
                alpha = 1F
                isClickable = true
            } else {
                alpha = 0.5F
                isClickable = false
            }
        }
    }


}
