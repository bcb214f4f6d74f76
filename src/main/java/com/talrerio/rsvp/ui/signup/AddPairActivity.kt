package com.talrerio.rsvp.ui.signup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostUsers
import com.talrerio.rsvp.ui.activities.abs.BaseActivity

import timber.log.Timber

/**
 * Collects the couple of a wedding or hina event: gender, name and surname of each of the two.
 * The first person is posted as the event's creator, the second as user 2 together with the event
 * type, and then the place screen opens.
 */
class AddPairActivity : BaseActivity(), View.OnClickListener {

    /**
     * Null means no gender is chosen; both must be chosen before the pair is posted.
     */
    private var isFirstUserMale: Boolean? = null
    private var isSecondUserMale: Boolean? = null

    /**
     * Read from the "event_type" extra (2 wedding, 3 hina) and sent with the second person.
     */
    private var mEventType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_pair)
        mEventType = intent?.getIntExtra("event_type", 0) ?: 0
        iniUi()
    }

    private fun iniUi() {
        initGendersImageViews()
        initEditTexts()
        findViewById<View>(R.id.add_pair_act_next_btn)?.setOnClickListener(this)
        // Both pairs start unselected to match the null fields.
        changeFirstUserGender(null)
        changeSecondUserGender(null)
    }

    private fun initGendersImageViews() {
        findViewById<ImageView>(R.id.add_pair_act_first_user_groom)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.add_pair_act_first_user_bride)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.add_pair_act_second_user_groom)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.add_pair_act_second_user_bride)?.setOnClickListener(this)
    }

    private fun initEditTexts() {
        // Done on the last field runs the same check as Next.
        findViewById<EditText>(R.id.add_pair_act_second_user_surname)?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (validateEnteredData())
                    proceedPair()
                true
            } else
                false
        }

        // Prefills only non-empty stored values. The first surname comes from the current user
        // itself, as on the other event screens.
        if ((UserManager.currentUser?.event?.user1?.name ?: "") != "") {
            findViewById<EditText>(R.id.add_pair_act_first_user_name)?.setText(UserManager.currentUser?.event?.user1?.name)
        }
        if ((UserManager.currentUser?.surnname ?: "") != "") {
            findViewById<EditText>(R.id.add_pair_act_first_user_surname)?.setText(UserManager.currentUser?.surnname)
        }
        if ((UserManager.currentUser?.event?.user2?.name ?: "") != "") {
            findViewById<EditText>(R.id.add_pair_act_second_user_name)?.setText(UserManager.currentUser?.event?.user2?.name)
        }
        if ((UserManager.currentUser?.event?.user2?.surnname ?: "") != "") {
            findViewById<EditText>(R.id.add_pair_act_second_user_surname)?.setText(UserManager.currentUser?.event?.user2?.surnname)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Tapping the selected gender clears it, and tapping the other one switches.
            R.id.add_pair_act_first_user_groom -> {
                isFirstUserMale = if (isFirstUserMale == true) null else true
                changeFirstUserGender(isFirstUserMale)
            }
            R.id.add_pair_act_first_user_bride -> {
                isFirstUserMale = if (isFirstUserMale == false) null else false
                changeFirstUserGender(isFirstUserMale)
            }
            R.id.add_pair_act_second_user_groom -> {
                isSecondUserMale = if (isSecondUserMale == true) null else true
                changeSecondUserGender(isSecondUserMale)
            }
            R.id.add_pair_act_second_user_bride -> {
                isSecondUserMale = if (isSecondUserMale == false) null else false
                changeSecondUserGender(isSecondUserMale)
            }
            R.id.add_pair_act_next_btn -> {
                if (validateEnteredData())
                    proceedPair()
            }
        }
    }

    private fun changeFirstUserGender(isMale: Boolean?) {
        changeGender(isMale, R.id.add_pair_act_first_user_groom, R.id.add_pair_act_first_user_bride)
    }

    private fun changeSecondUserGender(isMale: Boolean?) {
        changeGender(isMale, R.id.add_pair_act_second_user_groom, R.id.add_pair_act_second_user_bride)
    }

    /**
     * Null shows both icons unselected, true selects only the groom, and false only the bride.
     */
    private fun changeGender(isMale: Boolean?, groomId: Int, brideId: Int) {
        val context = TalreRioApplication.context
        findViewById<ImageView>(groomId)?.setImageDrawable(ContextCompat.getDrawable(context,
                if (isMale == true) R.drawable.selected_man_button_image else R.drawable.non_selected_man_button_image))
        findViewById<ImageView>(brideId)?.setImageDrawable(ContextCompat.getDrawable(context,
                if (isMale == false) R.drawable.selected_woman_button_image else R.drawable.non_selected_woman_button_image))
    }

    private fun fieldText(id: Int): String = findViewById<EditText>(id)?.text.toString()

    /**
     * Both people need a name, a surname and a gender. The first missing item is reported in a
     * toast.
     */
    private fun validateEnteredData(): Boolean {
        if (fieldText(R.id.add_pair_act_first_user_name).isEmpty() || fieldText(R.id.add_pair_act_second_user_name).isEmpty()) {
            showShortToast(getString(R.string.error_no_name))
            return false
        }
        if (fieldText(R.id.add_pair_act_first_user_surname).isEmpty() || fieldText(R.id.add_pair_act_second_user_surname).isEmpty()) {
            showShortToast(getString(R.string.error_no_surname))
            return false
        }
        if (isFirstUserMale == null || isSecondUserMale == null) {
            showShortToast(getString(R.string.error_sex_not_chosen))
            return false
        }
        return true
    }

    private fun proceedPair() {
        findViewById<View>(R.id.pb)?.visibility = View.VISIBLE
        val handler = Handler(Looper.getMainLooper())
        val firstName = fieldText(R.id.add_pair_act_first_user_name)
        val firstSurname = fieldText(R.id.add_pair_act_first_user_surname)
        val secondName = fieldText(R.id.add_pair_act_second_user_name)
        val secondSurname = fieldText(R.id.add_pair_act_second_user_surname)

        // Two chained requests: the creator first, then the second person with the event type.
        // On either failure the spinner is hidden and the error logged, so the user stays here
        // and can retry.
        ApiPostUsers(TalreRioApplication.context).postCreator(
                isFirstUserMale!!,
                firstName,
                firstSurname,
                {
                    ApiPostMe(TalreRioApplication.context).updateUser2(
                            isSecondUserMale!!,
                            secondName,
                            secondSurname,
                            mEventType,
                            {
                                handler.post {
                                    findViewById<View>(R.id.pb)?.visibility = View.GONE
                                    startActivity(Intent(this, AddEvent1Activity::class.java))
                                }
                            },
                            { error ->
                                handler.post {
                                    findViewById<View>(R.id.pb)?.visibility = View.GONE
                                    Timber.e("Error:  $error")
                                }
                            }
                    )
                },
                { error ->
                    handler.post {
                        findViewById<View>(R.id.pb)?.visibility = View.GONE
                        Timber.e("Error:  $error")
                    }
                }
        )
    }
}
