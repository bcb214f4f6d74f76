/*
 * Compound view for editing one guest's name, invited count, side and relation category.
 * Construction inflates the layout, adds one button per cached relation, and wires up the side
 * toggles, the delete button and the add-category button. setGuest clears the widgets and then
 * loads a Guest into them; getModelFromUi and getGuest write the widget state back into that same
 * Guest object. The side toggles and the custom side field share the side field and route through
 * selectSide, which keeps a preset side and the custom note from both being active. Include mode
 * hides the delete button and the name and count row.
 */
package com.talrerio.rsvp.ui.custom_views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.core.view.forEach
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestRelatiobCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.GuestRelation
import com.talrerio.rsvp.framewrok.utils.extensions.convertDpToPixel
import com.talrerio.rsvp.ui.dialogs.AddFreeCategoryDialog
import com.talrerio.rsvp.ui.dialogs.rsvp.DeleteGuestDialog
import com.monkeytechy.framework.interfaces.TAction
import kotlinx.android.synthetic.main.fragment_guest_card.view.*

class GuestCardView : LinearLayout {
    // The Guest being edited; it stays null until setGuest is called with a value or getGuest
    // creates one.
    private var guest: Guest? = null
    // The side last chosen in the UI, written by the toggle and touch listeners and read only by
    // selectSide.
    private var side: Int = Guest.SIDE_NONE
    private var afterDeleteAction: TAction<Guest>? = null
    // Set by setIncludeMode and never cleared here; it makes getModelFromUi skip the hidden name
    // and count fields.
    private var isIncludeMode = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    // The layout must be inflated into this view first, because every following init step reaches
    // its synthetic widget references.
    private fun init() {

        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)?.inflate(R.layout.fragment_guest_card, this)

        initWithGifts()

        initSideSelect()

        initDeleteButton()

        initAddFreeRelationBtn()
    }

    private fun initDeleteButton() {
        // The callback passed to the dialog hands the current guest to afterDeleteAction, or does
        // nothing if none was set.
        deleteBtn.setOnClickListener {
            DeleteGuestDialog(context).showWithGuest(guest) {
                afterDeleteAction?.execute(guest)
            }
        }
    }

    private fun initAddFreeRelationBtn() {
        guestFreeCategoryBtn.setOnClickListener {
            AddFreeCategoryDialog(context,
                    {
                        // The new relation is stored on the guest right away, even before the
                        // button list is rebuilt.
                        guest?.guestRelation = it

                        // Deferred to a later pass of the main message queue, so the rebuild runs
                        // after the dialog's callback has returned. The new relation's button is
                        // then selected, since the rebuild drops any selection; the other fields
                        // keep what was typed.
                        Handler().post {
                            updateGuestRelations()
                            guestCardFlowLayout.forEach { view -> if (view is GuestCardButton && view.guestRelation?.id == it.id) view.select() }
                        }
                    }
            ).show()
        }
    }

    // Clearing first stops checks, relation selection or text from the previous guest from
    // carrying over into fields the new guest leaves unset.
    fun setGuest(currentGuest: Guest?) {
        clear()
        guest = currentGuest
        loadGuest()
    }

    fun setIncludeMode() {
        isIncludeMode = true
        deleteBtn.visibility = View.GONE
        layoutGuestNameNum.visibility = View.GONE
        val params = guestCardRelationsScrollView.layoutParams
        // Only the height on the existing params object changes, so the relation list wraps its
        // content instead of using the layout's fixed height.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    @SuppressLint("SetTextI18n")
    private fun loadGuest() {
        guest?.let {
            guestCardName.setText(it.name)
            guestCardAmount.setText(it.invitedCount.toString())

            // Setting a toggle checked fires its listener from initSideSelect, which updates side
            // and the fonts. Any other side value leaves every toggle unchecked after clear.
            when (it.side) {
                Guest.SIDE_USER_1 -> btnSideUser1.isChecked = true
                Guest.SIDE_USER_2 -> btnSideUser2.isChecked = true
                Guest.SIDE_BOTH -> btnSideBoth.isChecked = true
                Guest.SIDE_CUSTOM -> etSideCustom.setText(it.customSideNote)
            }
            // With neither a relation object nor a free relation name, no category button is
            // selected.
            if (it.guestRelation == null && it.freeGuestRelation.isNullOrEmpty())
                return
            guestCardFlowLayout.forEach { view ->
                if (view is GuestCardButton) {
                    val isEqualRelation = it.freeGuestRelation == view.guestRelation?.name
                    // A button matches by relation id or by a free relation name equal to the
                    // button's name. The return inside this inline forEach exits loadGuest, so at
                    // most the first matching button is selected.
                    if (view.guestRelation?.id == it.guestRelation?.id || isEqualRelation) {
                        view.select()
                        return
                    }
                }
            }
        }
    }

    fun getModelFromUi(): Guest? {
        guest?.let { guest ->
            if (!isIncludeMode) {
                guest.name = guestCardName.text.toString()
                guestCardAmount.text.toString().let {
                    // An empty field counts as 0, and "3" gives 3. Any other non-digit text makes
                    // toInt throw.
                    guest.invitedCount = if (it.isEmpty()) 0 else it.toInt()
                }
            }
            // Only the first selected button is used. If none is selected, the guest keeps its
            // earlier relation.
            for (i in 0 until guestCardFlowLayout.childCount) {
                val view = guestCardFlowLayout.getChildAt(i)
                if (view is GuestCardButton) {
                    if (view.isSelected) {
                        guest.guestRelation = view.guestRelation
                        break
                    }
                }
            }
            when {
                btnSideUser1.isChecked -> guest.side = Guest.SIDE_USER_1
                btnSideUser2.isChecked -> guest.side = Guest.SIDE_USER_2
                btnSideBoth.isChecked -> guest.side = Guest.SIDE_BOTH
                // The custom side is taken only when the field has text, and the note is stored
                // with it. If no toggle is checked and the field is empty, the guest's side stays
                // as it was.
                !etSideCustom.text.isNullOrEmpty() -> {
                    guest.side = Guest.SIDE_CUSTOM
                    guest.customSideNote = etSideCustom.text.toString()
                }
            }

            return guest
        }
        return null
    }

    private fun initWithGifts() {
        // The cached relations are copied into a new list and sorted there, so the cache's own
        // collection is not reordered.
        val freeItems = GuestRelatiobCache.getInstance().allObjects
        freeItems.let {
            val items = ArrayList(freeItems)
            items.sortWith(GuestRelation.GuestRelationComparator())
            items.forEach {
                guestCardFlowLayout.addView(GuestCardButton(context, it))
            }
        }
    }

    // Rebuilding drops every button's selection, so callers have to reselect a relation
    // afterwards, as the add-category callback does.
    fun updateGuestRelations(){
        guestCardFlowLayout.removeAllViews()
        initWithGifts()
    }

    // Unlike getModelFromUi, this always returns a Guest. It creates one if none is set and always
    // overwrites the name and count, even in include mode.
    fun getGuest(): Guest {
        if (guest == null) {
            guest = Guest()
        }
        var selectedRelation: GuestRelation? = null
        for (i in 0 until guestCardFlowLayout.childCount) {
            val view = guestCardFlowLayout.getChildAt(i)
            // The cast assumes the flow layout holds only GuestCardButton children, as
            // initWithGifts builds it.
            view as GuestCardButton
            if (view.isSelected) {
                selectedRelation = view.guestRelation
                break
            }
        }

        guest?.apply {
            selectedRelation?.let {
                guestRelation = it
            }
            // These checks run one after another, so a later true check wins. Text in the custom
            // field gives SIDE_CUSTOM over any checked toggle, but the note text itself is not
            // copied here.
            if (btnSideUser1.isChecked)
                side = Guest.SIDE_USER_1
            if (btnSideUser2.isChecked)
                side = Guest.SIDE_USER_2
            if (btnSideBoth.isChecked)
                side = Guest.SIDE_BOTH
            if (!etSideCustom.text.isNullOrEmpty())
                side = Guest.SIDE_CUSTOM
            name = guestCardName.text.toString()

            guestCardAmount.text.toString().let {
                invitedCount = if (it.isEmpty()) 0 else it.toInt()
            }
        }

        return guest ?: Guest()
    }

    private fun initSideSelect() {
        // With no current user, no listeners are attached and the two user labels keep whatever
        // text the layout gives them.
        if (UserManager.currentUser == null)
            return
        val leftPadding5FromDp = 5f.convertDpToPixel()

        val btnList = arrayListOf(btnSideUser1, btnSideUser2, btnSideBoth)
        btnList.forEachIndexed { _, button ->
            button.isChecked = false
            button.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    btnList.forEach {
                        it.isChecked = false
                        it.setFont(context, Typeface.NORMAL)
                    }
                    if (button == btnSideBoth) {
                        side = Guest.SIDE_BOTH
                    }
                    if (button == btnSideUser1) {
                        side = Guest.SIDE_USER_1
                    }
                    if (button == btnSideUser2) {
                        side = Guest.SIDE_USER_2
                    }
                    selectSide()
                }
            }
        }
        btnSideUser1.text = UserManager.currentUser?.event?.myName
        btnSideUser2.text = UserManager.currentUser?.event?.otherName

        // Touching the custom side field switches to the custom side and unchecks the preset ones
        etSideCustom.setOnTouchListener { v, event ->
            side = Guest.SIDE_CUSTOM
            selectSide()
            // Returning false leaves the touch unconsumed, so the field still gets focus and the
            // cursor as usual.
            false
        }
    }

    // Each preset side also empties the custom field, takes its focus away and hides the keyboard.
    // The custom side only unchecks the presets and leaves the text as it is.
    private fun selectSide() {
        when (side) {
            Guest.SIDE_USER_1 -> {
                btnSideUser1.isChecked = true
                // The selected toggle gets setFont with 2, while the toggles being reset get
                // Typeface.NORMAL.
                btnSideUser1.setFont(btnSideUser1.context, 2)
                cleanTextAndHideKeyboard()
            }
            Guest.SIDE_USER_2 -> {
                btnSideUser2.isChecked = true
                btnSideUser2.setFont(btnSideUser2.context, 2)
                cleanTextAndHideKeyboard()
            }
            Guest.SIDE_BOTH -> {
                btnSideBoth.isChecked = true
                btnSideBoth.setFont(btnSideBoth.context, 2)
                cleanTextAndHideKeyboard()
            }
            Guest.SIDE_CUSTOM -> {
                btnSideUser1.isChecked = false
                btnSideUser2.isChecked = false
                btnSideBoth.isChecked = false
            }
        }
    }

    fun clear() {
        btnSideUser1.let {
            it.isChecked = false
        }
        btnSideUser2.let {
            it.isChecked = false
        }
        btnSideBoth.let {
            it.isChecked = false
        }
        etSideCustom.let {
            it.setText("")
        }
        guestCardFlowLayout.let {
            it.forEach {
                if (it is GuestCardButton) {
                    it.unSelect()
                }
            }
        }

        // After clearing, the invited count shows 1, not empty, so a new guest defaults to one
        // invitee.
        guestCardAmount.setText("1")
        guestCardName.setText("")
    }

    fun setAfterDeleteAction(afterDeleteAction: TAction<Guest>) {
        this.afterDeleteAction = afterDeleteAction
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(this.windowToken, 0)
    }

    // Focus is cleared before the text so the field is not left active, then the keyboard is
    // hidden through this view's window token.
    private fun cleanTextAndHideKeyboard() {
        etSideCustom.apply {
            clearFocus()
            setText("")
            hideKeyboard()
        }
    }
}
