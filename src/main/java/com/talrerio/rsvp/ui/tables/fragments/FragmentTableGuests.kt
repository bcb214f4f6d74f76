/*
 * Shows the guests seated at one table and lets the user add guests, open a guest's details, or
 * remove the guests checked in the list. The table id travels in the fragment arguments set by
 * newInstance, and on every resume those arguments go to the presenter's setDefaultValues. The
 * view callbacks from TablesGuestsView then fill in the toolbar, the title and the list. Each new
 * list adapter resets the remove button to disabled, and the adapter's check callback turns it
 * back on. Every method reaches views through getView()!!, so they may run only while the
 * fragment's view exists.
 */
package com.talrerio.rsvp.ui.tables.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.mvp.view.BaseFragment
import com.talrerio.rsvp.framewrok.utils.extensions.convertDpToPixel
import com.talrerio.rsvp.ui.activities.InviteDetailsActivity
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.adapters.decoration.SpacesItemDecoration
import com.talrerio.rsvp.ui.adapters.rsvp.TablesGuestsAdapter
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableButton
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.tables.PresenterTablesGuests
import com.talrerio.rsvp.ui.tables.TablesGuestsView

class FragmentTableGuests : BaseFragment<TablesGuestsView, PresenterTablesGuests>(), TablesGuestsView {

    override val mvpView: TablesGuestsView = this
    /**
     * The presenter shares the base fragment's compositeDisposable.
     */
    override var presenter: PresenterTablesGuests = PresenterTablesGuests(compositeDisposable)

    override val layoutResource: Int = R.layout.fragment_tables_guests

    /**
     * Only buttons and list spacing are set up here; the list gets its adapter later, in
     * initRecyclerViewAdapter.
     */
    override fun initViews() {
        initRecyclerView()
        initButtons()
    }

    private fun initButtons() {
        getView()!!.findViewById<FontableButton>(R.id.btnAddGuests).setOnClickListener {
            presenter.showAddGuest(activity as AppCompatActivity)
        }
    }
    private fun initRecyclerView() {
        getView()!!.findViewById<RecyclerView>(R.id.rv).apply {
            itemAnimator = DefaultItemAnimator()
            // 8 dp is converted to pixels and truncated to Int for the gap between rows.
            addItemDecoration(SpacesItemDecoration(8f.convertDpToPixel().toInt())) }
    }

    override fun initToolbar(table: Table,leftBtnText:String, rightBtnText: String) {


        val toolbar = getView()!!.findViewById<View>(R.id.toolbar)
        // The title comes from a string template filled with the table's name and number.
        toolbar.findViewById<FontableTextView>(R.id.tvToolbarTitle).text = getString(R.string.template_table_name,table.name, table.number)

        toolbar.findViewById<FontableTextView>(R.id.btnLeft).apply {
            setText(leftBtnText)
            // Back goes through the host activity; the safe call does nothing when the fragment
            // has no activity.
            setOnClickListener {activity?.onBackPressed() }
        }
        toolbar.findViewById<FontableTextView>(R.id.btnRight).apply {
            setText(rightBtnText)
            // The cast requires the host to be a BaseActivity.
            setOnClickListener { presenter.showEditTable(activity as BaseActivity) }
        }

    }

    override fun setTitle(guestNumber: Int) {
        getView()!!.findViewById<FontableTextView>(R.id.tvTitle).text =
                getString(R.string.amount_guests_on_the_table, guestNumber)
    }

    override fun initRecyclerViewAdapter(list: List<Guest>) {

        // Disables the remove button before swapping adapters. It turns on again only when the new
        // adapter reports a checked guest through onItemChecked.
        activateDeleteBtn(false)
        getView()!!.findViewById<RecyclerView>(R.id.rv).apply {
            // Tapping a guest opens InviteDetailsActivity for that guest.
            adapter = TablesGuestsAdapter(list, true, onItemClick = { guest ->
                InviteDetailsActivity.startWithGuest(activity as BaseActivity, guest) })
                    .apply {
                        setFilter(null)
                        onItemChecked = { isActive -> activateDeleteBtn(isActive) }
                    }
        }
    }

    /**
     * Enabled means full opacity plus a click handler; disabled means half opacity and no handler,
     * so taps are ignored.
     */
    private fun activateDeleteBtn(isActive: Boolean) {
        if (isActive){
            getView()!!.findViewById<FontableButton>(R.id.btnRemoveGuests).apply {
                alpha = 1f
                setOnClickListener {
                    // The adapter is looked up at click time, so after a swap the current
                    // adapter's listGuestsToAdd is the one sent to removeGuests.
                    val adapter = getView()!!.findViewById<RecyclerView>(R.id.rv)
                            ?.adapter as TablesGuestsAdapter?
                    if (adapter != null) presenter.removeGuests(adapter.listGuestsToAdd)
                }
            }
        }else {
            getView()!!.findViewById<FontableButton>(R.id.btnRemoveGuests).apply {
                alpha = 0.5f
                setOnClickListener (null)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on each resume, so the presenter gets the table id again every time the screen
        // returns to the foreground.
        presenter.setDefaultValues(arguments)
    }

    companion object {
        const val KEY_TABLE = "table_id"

        /**
         * Create the fragment through this factory so KEY_TABLE is present in the arguments that
         * onResume passes on.
         */
        fun newInstance(tableId: Int) = FragmentTableGuests()
                .apply { arguments = Bundle().apply {putInt(KEY_TABLE, tableId) } }
    }

}
