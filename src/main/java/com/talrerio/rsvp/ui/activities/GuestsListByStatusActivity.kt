/*
 * Shows the guests from GuestCache whose RSVP status matches the one passed in the launching
 * intent, with guest, invited and approved totals, and lets the user select guests to delete them
 * or change their status on the server. onCreate reads the status, then initUi builds the list,
 * header texts and counts; initUi runs again after a guest is edited or deleted from the details
 * screen and after a bulk server change succeeds. One button toggles the adapter's edit mode,
 * while the delete and change-status buttons stay disabled until a RemoveGuestsByStatusEvent,
 * delivered only between onStart and onStop, enables them. Both server calls end in
 * successFinishEditingGuest, which leaves edit mode and reloads from the cache.
 */
package com.talrerio.rsvp.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrerio.rsvp.R
import com.talrerio.rsvp.eventbus.RemoveGuestsByStatusEvent
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Event
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiChangeGuestsStatuses
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiDeleteGuest
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.adapters.decoration.SpacesItemDecoration
import com.talrerio.rsvp.ui.adapters.rsvp.FilteredGuestByStringAdapter
import com.talrerio.rsvp.ui.dialogs.DialogChangeGuestsStatus
import com.talrerio.rsvp.ui.dialogs.rsvp.DeleteGuestDialog
import com.monkeytechy.commonutils.DpUtils
import java.util.Collections
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GuestsListByStatusActivity : BaseActivity(), View.OnClickListener
{
    companion object
    {
        const val TAG = "GuestsListByStatus"

        // Intent extra key for the status to list; onCreate falls back to Guest.RSVP_STATUS_NONE
        // when it is missing.
        const val RSVP_STATUS = "rsvp_status"
    }

    // Stays 0 until onCreate reads the intent; every filter in this class compares
    // guest.rsvpStatus with it.
    private var status: Int = 0
    // Created once by the first initUi call and reused afterwards; the many !! uses assume initUi
    // has already run.
    private var adapter: FilteredGuestByStringAdapter? = null
    // These three views are looked up in initGuestsEditMode, so setEditModeEnable, which
    // dereferences the two action buttons with !!, must not run before it.
    private var mGuestsEditModeBtn: TextView? = null
    private var mDeleteGuestsBtn: TextView? = null
    private var mGuestsChangeStatusBtn: TextView? = null

    // Recomputed on every read with the same filter and order as initUi but without the totals;
    // used to reset the adapter when edit mode is cancelled.
    private val arrayListGuests: ArrayList<Guest>
        get()
        {
            val list = ArrayList<Guest>()

            for (guest in GuestCache.getInstance().allObjects)
            {
                if (guest.rsvpStatus == status)
                {
                    list.add(guest)
                }
            }

            Collections.sort(list, GuestCache.GuestComparator())

            return list
        }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guests_list_by_status)
        status = intent.getIntExtra(RSVP_STATUS, Guest.RSVP_STATUS_NONE)
        // The layout manager and spacing are set here before initUi attaches the adapter, and
        // initUi must run before the back button listener below, which dereferences the adapter.
        initRecycleView()
        initUi()
        initGuestsEditMode()
        findViewById<View>(R.id.back_btn).setOnClickListener { v ->
            adapter!!.clearGuestsCheckMarks()
            finish()
        }
    }

    private fun initRecycleView()
    {
        val recyclerView = findViewById<RecyclerView>(R.id.msg_recycle_view)
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.layoutManager = mLayoutManager
        // Gaps of 8 dp between rows, converted to pixels for the current screen density.
        recyclerView.addItemDecoration(SpacesItemDecoration(DpUtils.getPixelsFromDP(this, 8)))
    }

    private fun initUi()
    {
        val recyclerView = findViewById<RecyclerView>(R.id.msg_recycle_view)
        val headerTv = findViewById<TextView>(R.id.header_text)
        val miniTitleTv = findViewById<TextView>(R.id.miniTitleTv)
        val guestCountTv = findViewById<TextView>(R.id.guestCountTv)
        val guestInvitedCountTv = findViewById<TextView>(R.id.guestInvitedCountTv)
        val guestApprovedCountTv = findViewById<TextView>(R.id.guestApprovedCountTv)

        // One pass both filters and totals: two matching guests with invited 3 and 2 and approved
        // 2 and 0 give a count of 2, invited 5 and approved 2.
        val guests = ArrayList<Guest>()

        var sumOfInvite = 0
        var sumOfApprovals = 0

        for (guest in GuestCache.getInstance().allObjects)
        {
            if (guest.rsvpStatus == status)
            {
                guests.add(guest)
                sumOfInvite += guest.invitedCount
                sumOfApprovals += guest.approvedCount
            }
        }

        Collections.sort(guests, GuestCache.GuestComparator())

        // Stays false when there is no current user or event, so the non-wedding wording is used.
        var isSumType = false

        if (UserManager.currentUser != null && UserManager.currentUser!!.event != null)
        {
            // Event type 2 uses the wedding wording in the empty-list messages
            val eventType = UserManager.currentUser!!.event.eventType
            isSumType = eventType != null && eventType == Event.EVENT_TYPE_EVENT
        }

        // This default stays for status 4. Status 6 has its own message, and statuses 0 and unknown
        // values overwrite it with an empty string.
        var emptyGuestMessage = "אין מספרי טלפון לא תקינים"
        val statusTv: String


        // Branches other than the final else set the header and mini title; only the going branch
        // also shows the mini title and the approved total, and an unknown status leaves the
        // layout's header text as it is.
        when (status)
        {
            Guest.RSVP_STATUS_NONE ->
            {
                statusTv = "טרם אישרו הגעה"
                headerTv.text = statusTv
                miniTitleTv.text = statusTv
                emptyGuestMessage = ""
            }
            Guest.RSVP_STATUS_GOING ->
            {
                statusTv = "אישרו הגעה"
                headerTv.text = statusTv
                miniTitleTv.visibility = View.VISIBLE
                guestApprovedCountTv.visibility = View.VISIBLE
                miniTitleTv.text = statusTv


                emptyGuestMessage = if (isSumType)
                    "אין מוזמנים שאישרו הגעה לחתונה שלכם"
                else
                    "אין מוזמנים שאישרו הגעה לאירוע שלכם"
            }
            Guest.RSVP_STATUS_NOT_GOING ->
            {
                statusTv = "לא מגיעים"
                headerTv.text = statusTv
                miniTitleTv.text = statusTv

                emptyGuestMessage = if (isSumType)
                    "אין מוזמנים שאישרו שלא יגיעו לחתונה שלכם"
                else
                    "אין מוזמנים שאישרו שלא יגיעו לאירוע שלכם"
            }
            Guest.RSVP_STATUS_NOT_DONT_KNOW ->
            {
                statusTv = "אולי יגיעו"
                headerTv.text = statusTv
                miniTitleTv.text = statusTv

                emptyGuestMessage = if (isSumType)
                    "אין מוזמנים שעדיין מתלבטים אם יגיעו לחתונה שלכם"
                else
                    "אין מוזמנים שעדיין מתלבטים אם יגיעו לאירוע שלכם"
            }
            Guest.RSVP_STATUS_WRONG_PHONE ->
            {
                statusTv = "המספר לא תקין"
                headerTv.text = statusTv
                miniTitleTv.text = statusTv
            }
            Guest.RSVP_STATUS_DELETED ->
            {
                statusTv = "נמחק"
                headerTv.text = statusTv
                miniTitleTv.text = statusTv
                emptyGuestMessage = "אין מוזמנים שנמחקו"
            }
            else ->
            {
                emptyGuestMessage = ""
            }
        }


        guestCountTv.text = guests.size.toString()

        guestApprovedCountTv.text = sumOfApprovals.toString()
        guestInvitedCountTv.text = sumOfInvite.toString()


        // With no matching guests the placeholder is shown, and the stats row is hidden for every
        // status except RSVP_STATUS_NONE.
        if (guests.isEmpty())
        {
            findViewById<View>(R.id.noGuestsPlaceHolderContainer).visibility = View.VISIBLE

            if (status != Guest.RSVP_STATUS_NONE)
            {
                findViewById<View>(R.id.stats_layout).visibility = View.GONE
            }

            findViewById<TextView>(R.id.noGuestsPlaceHolderTv).text = emptyGuestMessage
        }

        // Later calls keep the same adapter, hand it the fresh list, filter it with an empty
        // string and redraw it instead of creating a new one.
        if (adapter == null)
        {
            adapter = FilteredGuestByStringAdapter(guests, { guest ->
                InviteDetailsActivity.startWithGuest(this, guest)
            }, false)

            recyclerView.adapter = adapter
        }
        else
        {
            adapter!!.setOriginalGuests(guests)
            adapter!!.filterByString("")
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // Both a deletion and an edit from the details screen rebuild the list, because either can
        // move a guest into or out of this status.
        if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_DELETED)
        {
            initUi()
        }
        else if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_EDITED)
        {
            initUi()
        }
    }

    override fun onStart()
    {
        super.onStart()
        val eventBus = EventBus.getDefault()

        // Registration in onStart and removal in onStop mean edit-mode events reach this screen
        // only while it is started.
        eventBus.register(this)
    }

    override fun onStop()
    {
        super.onStop()

        val eventBus = EventBus.getDefault()
        eventBus.unregister(this)
    }

    override fun onBackPressed()
    {
        if (adapter != null)
        {
            if (adapter!!.isEditMode)
            {
                adapter!!.clearGuestsCheckMarks()
            }
        }

        super.onBackPressed()
    }

    // MAIN delivery is required because the handler changes views.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoveGuestsByStatusEvent(event: RemoveGuestsByStatusEvent)
    {
        setEditModeEnable(event.isEditMode)
    }


    private fun changeGuestsStatuses()
    {
        // The lambda's status is the new status picked in the dialog and shadows the field holding
        // the status being listed.
        val dialogChangeGuestsStatus = DialogChangeGuestsStatus(this) { status ->
            Log.d(TAG, "Change statuses to:   " + status)

            // A Handler built without a looper binds to the thread running this callback, and both
            // API results are posted through it so view changes run there.
            val handler = Handler()


            findViewById<View>(R.id.progressBar).visibility = View.VISIBLE


            val apiChangeGuestsStatuses = ApiChangeGuestsStatuses(this@GuestsListByStatusActivity)

            // The selected guests come from listForRemoveGuests for a status change as well as for
            // deletion; on error only the progress bar is hidden, so edit mode and the selection
            // stay for another try.
            apiChangeGuestsStatuses.request(status, adapter!!.listForRemoveGuests, { response -> handler.post { successFinishEditingGuest() } }, { error ->
                handler.post {
                    findViewById<View>(R.id.progressBar).visibility = View.GONE
                    Toast.makeText(this@GuestsListByStatusActivity, getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show()
                }
            })
        }

        dialogChangeGuestsStatus.show()
    }

    private fun deleteGuestsFromServer()
    {
        // Same pattern as the status change: a Handler bound to the calling thread carries both
        // results back before any view is touched.
        val handler = Handler()
        findViewById<View>(R.id.progressBar).visibility = View.VISIBLE

        val apiDeleteGuest = ApiDeleteGuest(this)

        apiDeleteGuest.request(adapter!!.listForRemoveGuests, { response -> handler.post { successFinishEditingGuest() } }, {
            handler.post {
                findViewById<View>(R.id.progressBar).visibility = View.GONE
                Toast.makeText(this@GuestsListByStatusActivity, getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show()
            }
        })
    }

    // Passing this activity as the listener routes clicks to onClick, so the two actions fire only
    // while enabled; disabling dims them to half alpha and drops the listener.
    private fun setEditModeEnable(isEnable: Boolean)
    {
        if (isEnable)
        {
            mDeleteGuestsBtn!!.apply {
                alpha = 1f
                isClickable = true
                setOnClickListener(this@GuestsListByStatusActivity)
            }
            mGuestsChangeStatusBtn!!.apply {
                alpha = 1f
                isClickable = true
                setOnClickListener(this@GuestsListByStatusActivity)
            }
        }
        else
        {
            mDeleteGuestsBtn!!.apply {
                alpha = 0.5f
                isClickable = false
                setOnClickListener(null)
            }
            mGuestsChangeStatusBtn!!.apply {
                alpha = 0.5f
                isClickable = false
                setOnClickListener(null)
            }
        }
    }

    // Edit mode is cleared before initUi so the rebuilt list is not in selection mode, and initUi
    // rereads GuestCache, so the list shows whatever the cache holds at this point.
    private fun successFinishEditingGuest()
    {
        findViewById<View>(R.id.progressBar).visibility = View.GONE

        adapter!!.apply {
            isEditMode = false
            clearGuestsCheckMarks()
        }

        initUi()

        // The button label goes back to its resource string, while the toggle in
        // initGuestsEditMode sets literal texts.
        mGuestsEditModeBtn!!.text = getString(R.string.guest_list_editing_edit_btn)

        findViewById<View>(R.id.editGuestsContainerLl).visibility = View.GONE

        setEditModeEnable(false)
    }

    override fun onClick(view: View)
    {
        when (view.id)
        {
            // Deleting asks for confirmation first; the status change opens its own picker dialog
            // inside changeGuestsStatuses.
            R.id.editGuestsDeleteBtn -> DeleteGuestDialog(this) { deleteGuestsFromServer() }.show()
            R.id.editGuestsChangeStatusesBtn -> changeGuestsStatuses()
        }
    }

    private fun initGuestsEditMode()
    {
        mGuestsEditModeBtn = findViewById<TextView>(R.id.editGuestsBtn)

        // Guarded because findViewById returns null when the layout has no such view.
        if (mGuestsEditModeBtn != null)
        {
            mGuestsEditModeBtn!!.setOnClickListener {
                if (adapter != null)
                {
                    if (!adapter!!.isEditMode)
                    {
                        adapter!!.isEditMode = true

                        mGuestsEditModeBtn!!.text = "ביטול"

                        findViewById<View>(R.id.editGuestsContainerLl).visibility = View.VISIBLE
                    }
                    else
                    {
                        // Cancelling clears check marks and rebuilds the adapter's source list
                        // from a fresh cache read with no filter, then disables both action
                        // buttons until a new event enables them.
                        adapter!!.isEditMode = false
                        adapter!!.clearGuestsCheckMarks()
                        adapter!!.setOriginalGuests(arrayListGuests)
                        adapter!!.filterByString("")

                        adapter!!.notifyDataSetChanged()

                        mGuestsEditModeBtn!!.text = "עריכה"

                        findViewById<View>(R.id.editGuestsContainerLl).visibility = View.GONE

                        setEditModeEnable(false)
                    }
                }
            }
        }

        mDeleteGuestsBtn = findViewById<TextView>(R.id.editGuestsDeleteBtn)
        mGuestsChangeStatusBtn = findViewById<TextView>(R.id.editGuestsChangeStatusesBtn)

    }
}
