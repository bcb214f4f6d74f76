package com.talrerio.rsvp.ui.signup

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.talrerio.rsvp.R
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableButton

/**
 * An activity that selects the event type.
 */
class ActivityAddEventType : BaseActivity(), View.OnClickListener {

    /**
     * Index of selected event type
     */
    private var mPreviousSelectedTypeIndex: Int? = null
    /**
     * id of view that previously selected (by default - none is selected)
     */
    private var mPreviousSelectedTypeViewId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_event_type)

        initUi()
    }

    /**
     * Initializes the views
     */
    private fun initUi() {
        initBtns()
    }

    /**
     * Initializes the event type buttons
     */
    private fun initBtns() {
        // The Next button is not registered here. It gets this listener only in
        // setNextButtonVisibility, after a type has been chosen.
        findViewById<FontableButton>(R.id.actAddEventTypeWeddingBtn)?.setOnClickListener(this)
        findViewById<FontableButton>(R.id.actAddEventTypeBarMitzwaBtn)?.setOnClickListener(this)
        findViewById<FontableButton>(R.id.actAddEventTypeBatMitzwaBtn)?.setOnClickListener(this)
        findViewById<FontableButton>(R.id.actAddEventTypeHinaBtn)?.setOnClickListener(this)
        findViewById<FontableButton>(R.id.btnBusiness)?.setOnClickListener(this)
        findViewById<FontableButton>(R.id.actAddEventTypeBritBtn)?.setOnClickListener(this)
        findViewById<FontableButton>(R.id.actAddEventTypeBritaBtn)?.setOnClickListener(this)
        findViewById<FontableButton>(R.id.actAddEventTypeCustomBtn)?.setOnClickListener(this)

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.actAddEventTypeWeddingBtn -> {
                // Highlight first, then store the index, so the highlighted button and the index
                // passed on Next always belong to the same choice.
                unCheckBtn(view.id)
                //set selected type
                mPreviousSelectedTypeIndex = 2
            }
            R.id.actAddEventTypeBarMitzwaBtn -> {
                unCheckBtn(view.id)
                //set selected type
                mPreviousSelectedTypeIndex = 6
            }
            R.id.actAddEventTypeBatMitzwaBtn -> {
                unCheckBtn(view.id)
                //set selected type
                mPreviousSelectedTypeIndex = 5
            }
            R.id.actAddEventTypeHinaBtn -> {
                unCheckBtn(view.id)
                //set selected type
                mPreviousSelectedTypeIndex = 3
            }
            R.id.btnBusiness -> {
                unCheckBtn(view.id)
                //set selected type
                mPreviousSelectedTypeIndex = 8
            }
            R.id.actAddEventTypeBritBtn -> {
                unCheckBtn(view.id)
                //set selected type
                mPreviousSelectedTypeIndex = 1
            }
            R.id.actAddEventTypeBritaBtn -> {
                unCheckBtn(view.id)
                //set selected type
                mPreviousSelectedTypeIndex = 4
            }
            R.id.actAddEventTypeCustomBtn -> {
                unCheckBtn(view.id)
                //set selected type
                mPreviousSelectedTypeIndex = 7

            }
            // Next proceeds only once unCheckBtn has stored a view id. Every type branch sets the
            // view id and the index together, so a non-null id means the index is set too.
            R.id.actAddEventTypeNextBtn -> {

                var intent: Intent
                if (mPreviousSelectedTypeViewId != null) {
                    // Indices 2 and 3 (wedding and hina buttons) go to AddPairActivity, and 8
                    // (business) goes to ActivityAddBusinessEvent. Every other index (1, 4, 5, 6,
                    // 7) goes to ActivityAddNoWeddingEvent.
                    when (mPreviousSelectedTypeIndex) {
                        //if wedding or hina - go to "AddPair" activity
                        2, 3 -> {
                            intent = Intent(this, AddPairActivity::class.java)
                        }
                        //if business type - go to AddBusinessActivity
                        8 -> {
                            intent = Intent(this, ActivityAddBusinessEvent::class.java)

                        }
                        //other event type - go to the ActivityAddNoWeddingEvent
                        else -> {
                            intent = Intent(this, ActivityAddNoWeddingEvent::class.java)
                        }
                    }
                    //pass the selected event type to the next activity
                    intent.putExtra("event_type", mPreviousSelectedTypeIndex)
                    startActivity(intent)
                } else {
                    showShortToast("Need text in case any type selected")
                }
            }
        }

    }

    /**
     * Unchecks the existing btn, and checks the clicked one
     */
    private fun unCheckBtn(clickedId: Int) {
        //uncheck the prev btn
        mPreviousSelectedTypeViewId?.let {
            // Restores the unselected shape on the previously chosen button. On the first pick the
            // id is null and nothing is reset. Picking the same button again resets it and then
            // re-highlights it.
            findViewById<View>(it)?.setBackgroundResource(R.drawable.shape_rect_not_selected_event_type)
        }

        //set the viewId of the selected btn
        mPreviousSelectedTypeViewId = clickedId
        //current selected btn background change to shape of selected
        findViewById<View>(clickedId)?.setBackgroundResource(R.drawable.shape_rect_brown_with_inner_dashed_rect)

        // Runs on every selection. Repeated calls only replace the same listener and keep the
        // button fully opaque.
        setNextButtonVisibility()
    }


    private fun setNextButtonVisibility() {
        findViewById<FontableButton>(R.id.actAddEventTypeNextBtn)?.run {
            alpha = 1F
            isClickable = true
            this.setOnClickListener(this@ActivityAddEventType)
        }
    }
}
