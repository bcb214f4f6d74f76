/*
 * Collects a name, surname and gender for each of two people, plus a company name and an event
 * name, for a business event, and posts them to the server. The fields are prefilled from the
 * current user's stored event, and the event type arrives as an Intent extra. Gender buttons act
 * as tri-state toggles held in two nullable fields, and those fields also choose the button
 * images. Both the Next button and the Done key on the company field validate before posting. On
 * success the progress bar is hidden and AddEvent1Activity opens; on failure the bar is hidden and
 * the error is logged.
 */
package com.talrerio.rsvp.ui.signup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.custom_views.ProgressBarView
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableEditText
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView

import timber.log.Timber

class ActivityAddBusinessEvent : BaseActivity(), View.OnClickListener {

    /**
     * Null means no gender is picked, true means male and false means female. A person counts as
     * complete for validation only when this is non-null.
     */
    private var isUser1Male: Boolean? = null
    private var isUser2Male: Boolean? = null
    /**
     * Read from the "event_type" extra, with 0 when the extra or intent is missing, and sent
     * unchanged in the post call.
     */
    private var mEventType: Int = 0;


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add_business_event)
        mEventType = intent?.getIntExtra("event_type", 0) ?: 0
        iniUi()
    }


    private fun iniUi() {
        initGendersImageViews()
        initEditTexts()
        initBtns()
        // Passing null paints both pairs of gender buttons as unselected, which matches the
        // fields' initial null state.
        changeUser1Gender(null)
        changeUser2Gender(null)
    }

    private fun initGendersImageViews() {
        findViewById<ImageView>(R.id.imgvUser1Male)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imgvUser1Female)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imgvUser2Male)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.imgvUser2Female)?.setOnClickListener(this)

    }

    private fun initEditTexts() {
        // For IME_ACTION_DONE the handler returns true even when validation fails, so the key is
        // consumed either way. Any other action returns false and gets the default handling.
        findViewById<FontableEditText>(R.id.edtCompanyName)?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validateEnteredData())
                    proceedEvent()
                true
            } else
                false
        }

        // Each field is prefilled only when the stored value is non-empty, so when there is no
        // user or no event, whatever text the layout already holds is left alone.
        if ((UserManager.currentUser?.event?.user1?.name ?: "") != "") {
            findViewById<FontableEditText>(R.id.edtUser1Name)?.setText(UserManager.currentUser?.event?.user1?.name
                    ?: "")
        }
        if ((UserManager.currentUser?.event?.user2?.name ?: "") != "") {
            findViewById<FontableEditText>(R.id.edtUser2Name)?.setText(UserManager.currentUser?.event?.user2?.name
                    ?: "")
        }

        if ((UserManager.currentUser?.surnname ?: "") != "") {
            findViewById<FontableEditText>(R.id.edtUser1Surname)?.setText(UserManager.currentUser?.surnname
                    ?: "")
        }
        if ((UserManager.currentUser?.event?.user2?.surnname ?: "") != "") {
            findViewById<FontableEditText>(R.id.edtUser2Surname)?.setText(UserManager.currentUser?.event?.user2?.surnname
                    ?: "")
        }

        // The stored kidName fills the event name field, and customEventName fills the company
        // field.
        if ((UserManager.currentUser?.event?.kidName ?: "") != "") {
            findViewById<FontableEditText>(R.id.edtEventName)?.setText(UserManager.currentUser?.event?.kidName
                    ?: "")
        }

        if ((UserManager.currentUser?.event?.customEventName ?: "") != "") {
            findViewById<FontableEditText>(R.id.edtCompanyName)?.setText(UserManager.currentUser?.event?.customEventName
                    ?: "")
        }


    }

    private fun initBtns() {
        findViewById<FontableTextView>(R.id.btnNext)?.setOnClickListener(this)
    }

    /**
     * Tapping the selected gender clears it back to null, while tapping the other gender switches
     * to it. Example: with isUser1Male true, tapping male gives null, and then tapping female
     * gives false.
     */
    override fun onClick(view: View) {
        when (view.id) {

            R.id.imgvUser1Female -> {
                isUser1Male = if (isUser1Male == false) null else false
                changeUser1Gender(isUser1Male)
            }

            R.id.imgvUser1Male -> {
                isUser1Male = if (isUser1Male == true) null else true
                changeUser1Gender(isUser1Male)
            }

            R.id.imgvUser2Female -> {
                isUser2Male = if (isUser2Male == false) null else false
                changeUser2Gender(isUser2Male)
            }

            R.id.imgvUser2Male -> {
                isUser2Male = if (isUser2Male == true) null else true
                changeUser2Gender(isUser2Male)
            }

            R.id.btnNext -> {
                if (validateEnteredData())
                    proceedEvent()
            }
        }

    }

    /**
     * Maps the tri-state value to images: null shows both unselected, true selects only male and
     * false selects only female. Drawables are loaded with the application context.
     */
    private fun changeUser1Gender(isMale: Boolean?) {
        val context = TalreRioApplication.context
        if (isMale == null) {
            findViewById<ImageView>(R.id.imgvUser1Male)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.non_selected_man_button_image))
            findViewById<ImageView>(R.id.imgvUser1Female)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.non_selected_woman_button_image))


        } else if (isMale) {
            findViewById<ImageView>(R.id.imgvUser1Male)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.selected_man_button_image))
            findViewById<ImageView>(R.id.imgvUser1Female)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.non_selected_woman_button_image))


        } else {
            findViewById<ImageView>(R.id.imgvUser1Male)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.non_selected_man_button_image))
            findViewById<ImageView>(R.id.imgvUser1Female)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.selected_woman_button_image))

        }
    }

    /**
     * Uses the same mapping as changeUser1Gender, applied to the second person's buttons.
     */
    private fun changeUser2Gender(isMale: Boolean?) {
        val context = TalreRioApplication.context
        if (isMale == null) {
            findViewById<ImageView>(R.id.imgvUser2Male)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.non_selected_man_button_image))
            findViewById<ImageView>(R.id.imgvUser2Female)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.non_selected_woman_button_image))


        } else if (isMale) {
            findViewById<ImageView>(R.id.imgvUser2Male)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.selected_man_button_image))
            findViewById<ImageView>(R.id.imgvUser2Female)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.non_selected_woman_button_image))


        } else {
            findViewById<ImageView>(R.id.imgvUser2Male)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.non_selected_man_button_image))
            findViewById<ImageView>(R.id.imgvUser2Female)?.setImageDrawable(ContextCompat.getDrawable
            (context, R.drawable.selected_woman_button_image))

        }
    }


    /**
     * Passes when at least one person has a name, a surname and a gender, and both the company and
     * event names are non-empty. Example: only the second person filled in as female, plus both
     * names, is valid. If a view is missing, the null text becomes the string "null", which counts
     * as non-empty.
     */
    private fun validateEnteredData(): Boolean {
        val valid = run {
            val user1 = findViewById<FontableEditText>(R.id.edtUser1Name)?.text
                    .toString().isNotEmpty() &&
                    findViewById<FontableEditText>(R.id.edtUser1Surname)?.text
                            .toString().isNotEmpty() &&
                    isUser1Male != null

            val user2 = findViewById<FontableEditText>(R.id.edtUser2Name)?.text
                    .toString().isNotEmpty() &&
                    findViewById<FontableEditText>(R.id.edtUser2Surname)?.text
                            .toString().isNotEmpty() &&
                    isUser2Male != null

            val hasCompanyAndEventName = findViewById<FontableEditText>(R.id.edtCompanyName)?.text.toString().isNotEmpty() &&
                    findViewById<FontableEditText>(R.id.edtEventName)?.text.toString().isNotEmpty()

            (user1 || user2) && hasCompanyAndEventName
        }

        // The toast is the only feedback on failure; both callers skip proceedEvent when this
        // returns false.
        if (!valid) {
            showShortToast(getString(R.string.error_business_event_invalid_data))
        }
        return valid
    }


    /**
     * Every field is sent exactly as typed, so an incomplete second person, including a null
     * gender, is posted alongside the complete one.
     */
    private fun proceedEvent() {
        // The bar is shown before the request and hidden again in both the success and error
        // callbacks.
        findViewById<ProgressBarView>(R.id.pb).setVisibility(android.view.View.VISIBLE)
        val me = ApiPostMe(TalreRioApplication.context)
        val user1Name = findViewById<FontableEditText>(R.id.edtUser1Name)?.text.toString()
        val user1sur = findViewById<FontableEditText>(R.id.edtUser1Surname)?.text.toString()

        val user2Name = findViewById<FontableEditText>(R.id.edtUser2Name)?.text.toString()
        val user2Sur = findViewById<FontableEditText>(R.id.edtUser2Surname)?.text.toString()
        val company = findViewById<FontableEditText>(R.id.edtCompanyName)?.text.toString()
        val eventName = findViewById<FontableEditText>(R.id.edtEventName)?.text.toString()


        // The first lambda handles success and the second receives the error value.
        me.postsBusinessEventUsers(mEventType, user1Name, user1sur, isUser1Male,
                user2Name, user2Sur, isUser2Male, company, eventName, {

            // Both callbacks post to the main looper, so the view changes and startActivity run on
            // the UI thread no matter which thread calls them.
            Handler(Looper.getMainLooper()).post {
                findViewById<ProgressBarView>(R.id.pb).setVisibility(android.view.View.GONE)
                startActivity(Intent(this, AddEvent1Activity::class.java))
            }

        }, { error -> Handler(Looper.getMainLooper()).post { findViewById<ProgressBarView>(R.id.pb).setVisibility(android.view.View.GONE); Timber.e("Error:  " + error) } })

    }

}
