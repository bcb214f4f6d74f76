/*
 * Collects the parent names, their genders, a shared surname and, depending on an integer event
 * type read from the launching intent, a child or owner name and a custom event name, then posts
 * them to the server. onCreate stores the type before iniUi, because label choices and gender icon
 * sets both branch on it. Gender taps toggle two tri-state fields and redraw the icons. The Next
 * button or the keyboard Done action runs validateEnteredData and then proceedEvent. proceedEvent
 * makes a creator post and, only when it succeeds, a second post, then returns to the main thread
 * through a Handler to hide the progress bar and open AddEvent1Activity.
 */
package com.talrerio.rsvp.ui.signup

import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.core.content.ContextCompat

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostUsers
import com.talrerio.rsvp.ui.activities.abs.BaseActivity

import kotlinx.android.synthetic.main.activity_add_not_wedding_event.*

import timber.log.Timber

/**
 * Acts as the click listener for the four gender icons and the Next button; onClick tells them
 * apart by view id.
 */
class ActivityAddNoWeddingEvent : BaseActivity(), View.OnClickListener {

    /**
     * Event type from the intent extra, 0 when absent; 1, 4, 5, 6 and 7 change labels, validation
     * messages or icon sets.
     */
    private var mEventType: Int = 0

    /**
     * Tri-state gender per parent: true is male, false is female, null is not chosen. Both start
     * null, and validation treats null as missing only for a parent whose name is filled.
     */
    private var isFirstParentMale: Boolean? = null
    private var isSecondParentMale: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_not_wedding_event)
        // Must be read before iniUi, since initTextViews and the gender redraws branch on
        // mEventType.
        mEventType = intent.getIntExtra(KEY_EVENT_TYPE, 0)
        iniUi()
    }

    private fun iniUi() {
        initGendersImageViews()
        initEditTexts()
        initTextViews()
        initBtns()
        // Draws both parents' icons in the unselected state, matching the null fields, using the
        // icon set chosen by mEventType.
        changeFirstParentGender(null)
        changeSecondParentGender(null)
    }

    private fun initGendersImageViews() {
        actNotWeddingEventParent1ManImgv?.setOnClickListener(this)
        actNotWeddingEventParent1WomanImgv?.setOnClickListener(this)
        actNotWeddingEventParent2ManImgv?.setOnClickListener(this)
        actNotWeddingEventParent2WomanImgv?.setOnClickListener(this)
    }

    private fun initEditTexts() {
        // Pressing Done in the child-name field submits like the Next button. Returning true
        // consumes the action even when validation fails, so the keyboard stays open; other
        // actions return false and keep default handling.
        actNotWeddingEventKidEdt?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validateEnteredData()) proceedEvent()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Prefills only the fields that have a non-empty stored value, so empty stored values
        // never overwrite the layout defaults. The surname comes from currentUser itself, not from
        // its event, but it is filled only when an event exists.
        if (UserManager.currentUser?.event != null) {
            if (UserManager.currentUser?.event?.user1?.name.isNullOrEmpty().not()) {
                actNotWeddingEventParent1NameEdt?.setText(UserManager.currentUser?.event?.user1?.name)
            }
            if (UserManager.currentUser?.event?.user2?.name.isNullOrEmpty().not()) {
                actNotWeddingEventParent2NameEdt?.setText(UserManager.currentUser?.event?.user2?.name)
            }
            if (UserManager.currentUser?.surnname.isNullOrEmpty().not()) {
                actNotWeddingEventParentSurnameEdt?.setText(UserManager.currentUser?.surnname)
            }
            if (UserManager.currentUser?.event?.kidName.isNullOrEmpty().not()) {
                actNotWeddingEventKidEdt?.setText(UserManager.currentUser?.event?.kidName)
            }
            if (UserManager.currentUser?.event?.customEventName.isNullOrEmpty().not()) {
                actNotWeddingEventCustomEventNameEdt?.setText(UserManager.currentUser?.event?.customEventName)
            }
        }
    }

    private fun initTextViews() {
        // Types 1 and 4 show the bottom notice and get their own notice and child-label strings;
        // other types leave the notice as the layout sets it, except type 7, whose initCustomEvent
        // shows it too.
        if (mEventType == 1 || mEventType == 4) {
            actAddNotWeddingEventBottomNotice?.visibility = View.VISIBLE
            if (mEventType == 1) {
                actAddNotWeddingEventBottomNotice?.text = getString(R.string.add_not_wedding_brit_bottom_tips)
                actNotWeddingEventKidTv?.text = getString(R.string.add_not_wedding_brit_owner_title)
            } else if (mEventType == 4) {
                actAddNotWeddingEventBottomNotice?.text = getString(R.string.add_not_wedding_brita_bottom_tips)
                actNotWeddingEventKidTv?.text = getString(R.string.add_not_wedding_brita_owner_title)
            }
        }
        // Types 5 and 6 relabel the child field.
        if (mEventType == 6 || mEventType == 5) {
            if (mEventType == 6) {
                actNotWeddingEventKidTv.text = getString(R.string.add_not_wedding_barmitzvah_owner_title)
            } else {
                actNotWeddingEventKidTv.text = getString(R.string.add_not_wedding_barmitzvah_owner_title)
            }
        }

        // Type 7 runs last here, so its owner-name label replaces any label set above.
        if (mEventType == 7) {
            initCustomEvent()
        }
    }

    private fun initBtns() {
        actNotWeddingEventNextBtn?.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.actNotWeddingEventParent1ManImgv -> {
                // Tapping the already-selected icon clears the choice. For example, null gives
                // true, true gives null, and false gives true, so a parent can be switched
                // directly between genders.
                isFirstParentMale = if (isFirstParentMale != true) true else null
                changeFirstParentGender(isFirstParentMale)
            }
            R.id.actNotWeddingEventParent1WomanImgv -> {
                isFirstParentMale = if (isFirstParentMale != false) false else null
                changeFirstParentGender(isFirstParentMale)
            }

            R.id.actNotWeddingEventParent2ManImgv -> {
                isSecondParentMale = if (isSecondParentMale != true) true else null
                changeSecondParentGender(isSecondParentMale)
            }
            R.id.actNotWeddingEventParent2WomanImgv -> {
                isSecondParentMale = if (isSecondParentMale != false) false else null
                changeSecondParentGender(isSecondParentMale)
            }

            R.id.actNotWeddingEventNextBtn -> {
                if (validateEnteredData()) proceedEvent()
            }

            else -> {

            }
        }
    }

    /**
     * Repaints both parent-1 icons so exactly one or neither shows as selected. Type 7 uses the
     * man/woman drawables and every other type uses the male/female ones.
     */
    private fun changeFirstParentGender(isParentMale: Boolean?) {
        val context = TalreRioApplication.context
        if (isParentMale == true) {
            if (mEventType != 7) {
                actNotWeddingEventParent1ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_male_button_image))
                actNotWeddingEventParent1WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_female_button_image))
            } else {
                actNotWeddingEventParent1ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_man_button_image))
                actNotWeddingEventParent1WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_woman_button_image))
            }
        } else if (isParentMale == null) {
            if (mEventType != 7) {
                actNotWeddingEventParent1ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_male_button_image))
                actNotWeddingEventParent1WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_female_button_image))
            } else {
                actNotWeddingEventParent1ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_man_button_image))
                actNotWeddingEventParent1WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_woman_button_image))
            }
        } else {
            if (mEventType != 7) {
                actNotWeddingEventParent1ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_male_button_image))
                actNotWeddingEventParent1WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_female_button_image))
            } else {
                actNotWeddingEventParent1ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_man_button_image))
                actNotWeddingEventParent1WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_woman_button_image))
            }
        }
    }

    /**
     * Same as changeFirstParentGender, but for the parent-2 icons and isSecondParentMale.
     */
    private fun changeSecondParentGender(isParentMale: Boolean?) {
        val context = TalreRioApplication.context
        if (isParentMale == true) {
            if (mEventType != 7) {
                actNotWeddingEventParent2ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_male_button_image))
                actNotWeddingEventParent2WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_female_button_image))
            } else {
                actNotWeddingEventParent2ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_man_button_image))
                actNotWeddingEventParent2WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_woman_button_image))
            }
        } else if (isParentMale == null) {
            if (mEventType != 7) {
                actNotWeddingEventParent2ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_male_button_image))
                actNotWeddingEventParent2WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_female_button_image))
            } else {
                actNotWeddingEventParent2ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_man_button_image))
                actNotWeddingEventParent2WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_woman_button_image))
            }
        } else {
            if (mEventType != 7) {
                actNotWeddingEventParent2ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_male_button_image))
                actNotWeddingEventParent2WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_female_button_image))
            } else {
                actNotWeddingEventParent2ManImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_selected_man_button_image))
                actNotWeddingEventParent2WomanImgv?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.selected_woman_button_image))
            }
        }
    }

    /**
     * Checks run in order and the first failure shows its toast and returns false. If all four
     * main fields are empty, a type-specific message is shown. Next the surname is required, then
     * at least one parent name. Then every parent whose name is filled must have a gender. Types 5
     * and 6 need a child name and type 7 needs a custom event name.
     */
    private fun validateEnteredData(): Boolean {
        // These nested checks fire only when both names, the surname and the child name are all
        // empty; any one filled field skips to the separate checks below.
        if (actNotWeddingEventParent1NameEdt?.text.toString().isEmpty()) {
            if (actNotWeddingEventParent2NameEdt?.text.toString().isEmpty()) {
                if (actNotWeddingEventParentSurnameEdt?.text.toString().isEmpty()) {
                    if (actNotWeddingEventKidEdt?.text.toString().isEmpty()) {
                        showShortToast(
                            if (mEventType != 6 && mEventType != 5) {
                                getString(R.string.error_no_parents_name_surname)
                            } else {
                                getString(R.string.error_barmitzvah_no_parents_no_kid)
                            }
                        )
                        return false
                    }
                }
            }
        }

        if (actNotWeddingEventParentSurnameEdt?.text.toString().isEmpty()) {
            showShortToast(getString(R.string.error_no_surname))
            return false
        }
        if (actNotWeddingEventParent1NameEdt.text.toString().isEmpty()) {
            if (actNotWeddingEventParent2NameEdt?.text.toString().isEmpty()) {
                showShortToast(getString(R.string.error_no_name))
                return false
            }
        }
        // Passes when each named parent has a chosen gender. An unnamed parent passes whatever its
        // gender field holds. For example, parent 1 named with isFirstParentMale true and parent 2
        // empty passes both conditions.
        if (actNotWeddingEventParent1NameEdt?.text.toString().isEmpty() || isFirstParentMale != null) {
            if (actNotWeddingEventParent2NameEdt?.text.toString().isEmpty() || isSecondParentMale != null) {
                if (actNotWeddingEventKidEdt?.text.toString().isEmpty()) {
                    if (mEventType == 6 || mEventType == 5) {
                        showShortToast(
                            if (mEventType == 6) getString(R.string.error_barmitzvah_no_kid_name)
                            else getString(R.string.error_batmitzvah_no_kid_name)
                        )
                        return false
                    }
                }

                // Reached only after the gender checks pass, so a missing custom name is reported
                // only once genders are complete.
                if (mEventType == 7) {
                    if (actNotWeddingEventCustomEventNameEdt?.text.toString().isEmpty()) {
                        showShortToast(getString(R.string.error_custom_event_no_event_name))
                        return false
                    }
                }

                return true
            }
        }

        // Reached when a named parent has no gender chosen; type 7 gets its own wording.
        if (mEventType == 7) {
            showShortToast(getString(R.string.error_custom_event_sex_not_chosen))
        } else {
            showShortToast(getString(R.string.error_sex_not_chosen))
        }

        return false
    }

    /**
     * Shows the custom-event views and relabels the owner and parents titles for type 7.
     */
    private fun initCustomEvent() {
        actNotWeddingEventCustomTitleTv?.visibility = View.VISIBLE
        actNotWeddingEventCustomEventTopContainer?.visibility = View.VISIBLE
        actAddNotWeddingEventBottomNotice?.visibility = View.VISIBLE
        actNotWeddingEventKidTv?.text = getString(R.string.add_not_wedding_custom_event_owner_name_title)
        addNotWeddingEventParentsTitleTv?.text = getString(R.string.add_not_wedding_custom_event_parents_name_title)
    }

    private fun proceedEvent() {
        // The progress bar stays visible until one of the callbacks below hides it.
        pb.visibility = View.VISIBLE
        // Created on the main thread, so the posted callbacks run there and can touch views even
        // if the API calls return on another thread.
        val handler = Handler()

        // Sends the creator's gender and name. The name is parent 1's, or parent 2's when parent 1
        // is empty. After validation succeeds, the named parent has a gender, so isFirstParentMale
        // or isSecondParentMale is non-null for the elvis and !! expression.
        val userPostApi: ApiPostUsers = ApiPostUsers(TalreRioApplication.context)
        userPostApi.postCreator(
                isFirstParentMale ?: isSecondParentMale!!,
                if (actNotWeddingEventParent1NameEdt?.text.toString().isEmpty()) actNotWeddingEventParent2NameEdt?.text.toString() else actNotWeddingEventParent1NameEdt?.text.toString(),
                actNotWeddingEventParentSurnameEdt?.text.toString(),
                {
                    // Runs only after the creator post succeeds, so the second user and the event
                    // details are never sent on their own.
                    val apiPostMe = ApiPostMe(TalreRioApplication.context)
                    // Sends parent 2's gender and name plus the child name, event type and custom
                    // name. When parent 1 is empty, parent 2's name was already sent as the
                    // creator, so an empty string is sent here instead.
                    apiPostMe.updateUser2NotWedding(
                            isSecondParentMale,
                            if (actNotWeddingEventParent1NameEdt?.text.toString().isEmpty()) "" else actNotWeddingEventParent2NameEdt?.text.toString(),
                            actNotWeddingEventParentSurnameEdt?.text.toString(),
                            actNotWeddingEventKidEdt?.text.toString(),
                            mEventType,
                            actNotWeddingEventCustomEventNameEdt?.text.toString(),
                            {
                                // On success, hides the progress bar and opens AddEvent1Activity;
                                // this activity is not finished here.
                                handler.post(
                                        {
                                            pb.visibility = View.GONE
                                            val intent: Intent = Intent(this, AddEvent1Activity::class.java)
                                            startActivity(intent)
                                        }
                                )
                            },
                            { error ->
                                handler.post(
                                        {
                                            // A failure of the second post only hides the progress
                                            // bar and logs; the user sees no message.
                                            pb.visibility = View.GONE
                                            Timber.e("Error:  $error")
                                        }
                                )
                            }
                    )
                },
                { error ->
                    handler.post(
                            {
                                // A failure of the creator post hides the progress bar and logs;
                                // the second post is not attempted.
                                pb.visibility = View.GONE
                                Timber.e("Error:  $error")
                            }
                    )
                }
        )
    }

    companion object {

        /**
         * Intent extra key for the event type; callers put an Int under it, and a missing extra
         * reads as 0.
         */
        const val KEY_EVENT_TYPE = "event_type"
    }
}
