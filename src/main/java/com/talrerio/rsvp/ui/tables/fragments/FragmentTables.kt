/*
 * Lists the user's tables, shows a welcome state when there are none, and shows a header with info
 * text and an optional send time the user can edit. Every resume restores the host MainActivity's
 * toolbar and calls presenter.updateData. Pull-to-refresh calls updateData as well. The presenter
 * answers through the TablesView callbacks that fill the list, header and visibility. Adding a
 * table or opening one replaces the content of main_act_container with FragmentAddTable or
 * FragmentTableGuests and hides the host's relativeLayout. restoreToolbar shows that layout again
 * when this fragment resumes. A time picked in the header goes to presenter.onSetTime.
 */
package com.talrerio.rsvp.ui.tables.fragments

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.mvp.view.BaseFragment
import com.talrerio.rsvp.framewrok.utils.extensions.replaceFragment
import com.talrerio.rsvp.framewrok.utils.extensions.setGone
import com.talrerio.rsvp.framewrok.utils.extensions.setInvisible
import com.talrerio.rsvp.framewrok.utils.extensions.setVisible
import com.talrerio.rsvp.ui.activities.MainActivity
import com.talrerio.rsvp.ui.adapters.rsvp.TablesRvAdapter
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableBoldTextView
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableButton
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.tables.PresenterTables
import com.talrerio.rsvp.ui.tables.TablesView
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import timber.log.Timber

class FragmentTables : BaseFragment<TablesView, PresenterTables>(), TablesView {

    override val mvpView: TablesView = this
    /**
     * The presenter shares the base fragment's compositeDisposable.
     */
    override var presenter: PresenterTables = PresenterTables(compositeDisposable)

    override val layoutResource: Int = R.layout.fragment_tables

    override fun initViews() {

        getView()!!.findViewById<FontableButton>(R.id.btnAddTable).setOnClickListener { showAddTable() }
        initRecyclerView()
        // The refresh spinner started here is turned off in showHideUI(false).
        getView()!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
                .setOnRefreshListener { presenter.updateData() }
    }

    private fun initRecyclerView() {
        getView()!!.findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // This first adapter has no tables. updateTables replaces it with a filled one, and
            // both route row taps to showTableDetails.
            adapter = TablesRvAdapter(onItemClick = { table -> showTableDetails(table.id) })
        }
    }


    private fun showAddTable() {
        activity?.let { fragmentActivity ->
            fragmentActivity.replaceFragment(FragmentAddTable(), R.id.main_act_container, true, true)
            // The host's relativeLayout stays hidden while the add screen is shown; restoreToolbar
            // makes it visible again when this fragment resumes.
            fragmentActivity.findViewById<RelativeLayout>(R.id.relativeLayout)?.visibility = View.INVISIBLE
        }
    }

    private fun restoreToolbar() {
        // The nullable cast gives null when the fragment is detached, but it throws if the host is
        // some other activity type.
        val activity = activity as MainActivity?

        activity?.apply {
            (findViewById<View>(R.id.relativeLayout))?.visibility = View.VISIBLE
            // The header shows the tables menu name and the menu button. Left and right buttons
            // become INVISIBLE, which keeps their layout space.
            setHeaderText(getString(R.string.menu_tables_name))
            (findViewById<ImageView>(R.id.main_act_menu_btn))?.visibility = View.VISIBLE
            (findViewById<TextView>(R.id.left_btn))?.visibility = View.INVISIBLE
            (findViewById<TextView>(R.id.right_btn))?.visibility = View.INVISIBLE
        }
    }

    private fun showTableDetails(tableId: Int) {
        activity?.let { fragmentActivity ->
            fragmentActivity.findViewById<RelativeLayout>(R.id.relativeLayout)?.visibility = View.INVISIBLE
            // The header is hidden first, then the guests screen for the chosen table replaces
            // this one in main_act_container.
            fragmentActivity.replaceFragment(FragmentTableGuests.newInstance(tableId), R.id.main_act_container, true, true)
        }
    }

    override fun onResume() {
        super.onResume()
        restoreToolbar()
        // Data reloads on every resume, including when the user comes back from the add or guests
        // screens.
        presenter.updateData()
        Timber.d("On Resume")
    }

    override fun updateTables(tables: List<Table>) {
        // Receiving tables switches from the welcome state to the list.
        getView()!!.findViewById<RecyclerView>(R.id.rv)?.visibility = View.VISIBLE
        getView()!!.findViewById<FontableTextView>(R.id.tvWelcome)?.visibility = View.GONE

        // Once tables exist, the bottom guideline moves to the very bottom of the screen
        (getView()!!.findViewById<Guideline>(R.id.glBtnBottom)?.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            // guidePercent 1f places the guideline at 100% of the parent height. The params are
            // assigned back so ConstraintLayout applies the new value.
            it.guidePercent = 1f
            getView()!!.findViewById<Guideline>(R.id.glBtnBottom)?.layoutParams = it
            getView()!!.findViewById<Guideline>(R.id.glBtnBottom).invalidate()
        }

        getView()!!.findViewById<RecyclerView>(R.id.rv)?.apply {
            // Each update builds a new adapter over a mutable copy of the given list.
            adapter = TablesRvAdapter(tables.toMutableList(), onItemClick = { table -> showTableDetails(table.id) })
        }
    }

    override fun showHideUI(isNeedToHide: Boolean) {
        if (isNeedToHide) {
            // setInvisible hides the whole group but keeps its space in the layout.
            getView()!!.findViewById<Group>(R.id.groupUI).setInvisible()
        } else {
            // Showing the UI again also stops a pull-to-refresh spinner that is still running.
            if (getView()!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing)
                getView()!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
            getView()!!.findViewById<Group>(R.id.groupUI).setVisible()
        }
    }

    override fun updateHeader(
            infoText: String?, showTiming: Boolean, timingText: String?, date: Calendar?, isQueued: Boolean) {

        getView()!!.findViewById<View>(R.id.header).apply {
            setVisible()
            findViewById<FontableTextView>(R.id.tvInfo).text = infoText
            // GONE removes the timing row from the layout entirely instead of leaving a blank gap.
            findViewById<Group>(R.id.groupTiming)?.visibility = if (showTiming) View.VISIBLE else View.GONE
            findViewById<FontableBoldTextView>(R.id.tvDateTiming)?.text = timingText

            // When queued, the time is dimmed, the sent label shown and the timing row's picker
            // removed; otherwise all three are undone.
            if (isQueued) {
                findViewById<FontableBoldTextView>(R.id.tvWaveWasSent).setVisible()
                findViewById<FontableBoldTextView>(R.id.tvDateTiming).alpha = 0.5f
                findViewById<RelativeLayout>(R.id.rlTiming).setOnClickListener(null)
            } else {
                findViewById<FontableBoldTextView>(R.id.tvWaveWasSent).setGone()
                findViewById<FontableBoldTextView>(R.id.tvDateTiming).alpha = 1f
                findViewById<RelativeLayout>(R.id.rlTiming).setOnClickListener {
                    // The picker opens only when a date exists. It starts at that date's hour and
                    // minute in 24-hour mode, and it passes only the chosen hour and minute to the
                    // presenter. For example, 14:30 leads to onSetTime(14, 30).
                    if (date != null)
                        TimePickerDialog.newInstance(
                                { _, hourOfDay, minute, _ -> presenter.onSetTime(hourOfDay, minute) },
                                date[Calendar.HOUR_OF_DAY],
                                date[Calendar.MINUTE], true
                        ).show(parentFragmentManager, "Datepickerdialog")
                }
            }
        }
    }

    override fun updateTime(timingText: String?) {
        // A null timingText leaves the shown time unchanged.
        timingText?.let {
            getView()!!.findViewById<View>(R.id.header)
                    ?.findViewById<FontableBoldTextView>(R.id.tvDateTiming)?.text = it
        }
    }

    override fun showWelcome() {
        // Only the welcome text and add button are shown here; updateTables is what hides the
        // welcome text again.
        getView()!!.findViewById<FontableTextView>(R.id.tvWelcome).setVisible()
        getView()!!.findViewById<FontableButton>(R.id.btnAddTable).setVisible()
    }
}
