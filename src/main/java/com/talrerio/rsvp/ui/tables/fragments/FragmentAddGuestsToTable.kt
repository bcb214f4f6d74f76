/*
 * A screen for choosing guests to add to a table. The user can narrow the list by typing a search,
 * open a separate filter screen, or clear the search, and then saves the checked guests through
 * the presenter. `initViews` passes the fragment arguments to the presenter first. The presenter
 * then calls back `setToolbarTitle`, `initRecyclerViewAdapter`, `setFilter` and
 * `setFilterLayoutValues` to fill the screen. The save button stays dimmed and inert until the
 * adapter reports a checked item through `onItemChecked`.
 */
package com.talrerio.rsvp.ui.tables.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Filter
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.mvp.view.BaseFragment
import com.talrerio.rsvp.framewrok.utils.extensions.convertDpToPixel
import com.talrerio.rsvp.framewrok.utils.extensions.hideKeyboard
import com.talrerio.rsvp.ui.activities.FilterSelectActivity
import com.talrerio.rsvp.ui.adapters.decoration.SpacesItemDecoration
import com.talrerio.rsvp.ui.adapters.rsvp.TablesGuestsAdapter
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableEditText
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.tables.AddGuestsToTableView
import com.talrerio.rsvp.ui.tables.PresenterAddGuestsToTable

class FragmentAddGuestsToTable : BaseFragment<AddGuestsToTableView, PresenterAddGuestsToTable>(), AddGuestsToTableView,
        View.OnClickListener, TextWatcher {

    override val mvpView: AddGuestsToTableView = this
    /**
     * Built at construction time from the base class's `compositeDisposable`, so the presenter's
     * subscriptions share that container.
     */
    override var presenter: PresenterAddGuestsToTable = PresenterAddGuestsToTable(compositeDisposable)
    /**
     * Assigned only in `initRecyclerViewAdapter`. `setFilter`, `afterTextChanged` and the save
     * click all read it, so reaching them first throws `UninitializedPropertyAccessException`.
     */
    private lateinit var adapter: TablesGuestsAdapter

    override val layoutResource: Int get() {
        return R.layout.fragment_add_guests_to_table
    }

    override fun initViews() {
        // Runs before any view wiring, so the presenter sees the `table_id` argument (or its
        // absence) before the list and buttons exist.
        presenter.initDefaultValues(arguments)
        initRecycleView()
        initToolbarButtons()
        initButtons()
        initSearch()
    }

    private fun initRecycleView() {
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            itemAnimator = DefaultItemAnimator()
            // Converts 8dp to pixels and truncates to an int; for example, 8dp at density 2.625
            // gives 21.0, then 21 px.
            addItemDecoration(SpacesItemDecoration(8f.convertDpToPixel().toInt()))
        }
    }

    private fun initToolbarButtons() {
        getView()!!.findViewById<View>(R.id.toolbar).findViewById<FontableTextView>(R.id.btnLeft).setOnClickListener(this)
        // Save starts disabled, because no guest is checked yet.
        activateSaveBtn(false)

    }

    private fun initButtons() {
        getView()!!.findViewById<ImageView>(R.id.btnClearText).setOnClickListener(this)
        getView()!!.findViewById<RelativeLayout>(R.id.rlFilter).setOnClickListener(this)
    }

    private fun initSearch() {
        getView()!!.findViewById<FontableEditText>(R.id.edtSearch).addTextChangedListener(this)
    }

    /**
     * When inactive, the listener is removed as well as the button being dimmed, so taps on
     * `btnRight` never reach `onClick` and `addGuests` cannot fire.
     */
    private fun activateSaveBtn(isActive: Boolean) {
        if (isActive) {
            getView()!!.findViewById<View>(R.id.toolbar).findViewById<FontableTextView>(R.id.btnRight).apply {
                alpha = 1f
                setOnClickListener(this@FragmentAddGuestsToTable)
            }
        } else {
            getView()!!.findViewById<View>(R.id.toolbar).findViewById<FontableTextView>(R.id.btnRight).apply {
                alpha = 0.5f
                setOnClickListener(null)
            }
        }
    }

    override fun setToolbarTitle(toolbarTitle: String) {
        getView()!!.findViewById<View>(R.id.toolbar).findViewById<FontableTextView>(R.id.tvToolbarTitle).apply {
            text = toolbarTitle
        }
    }

    override fun initRecyclerViewAdapter(listGuests: Collection<Guest>) {
        adapter = TablesGuestsAdapter(listGuests).apply {
            // The adapter's Boolean drives the save button directly: `true` enables it and `false`
            // disables it.
            onItemChecked = {
                activateSaveBtn(it)
            }
        }
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@FragmentAddGuestsToTable.adapter
        }

    }

    override fun setFilter(filter: Filter?) {
        // Passes the filter, which may be null, straight to the adapter.
        adapter.setFilter(filter)
    }

    override fun setFilterLayoutValues(filterName: Spanned, totalAmount: String, bgColor: Int) {
        getView()!!.findViewById<FontableTextView>(R.id.categoryName).text = filterName
        getView()!!.findViewById<FontableTextView>(R.id.categoryNum).text = totalAmount
        getView()!!.findViewById<RelativeLayout>(R.id.rlFilter).setBackgroundColor(bgColor);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SELECT_FILTER is the request code used when opening the filter selection screen
        if (requestCode == FilterSelectActivity.SELECT_FILTER && resultCode == Activity.RESULT_OK) {
            // The chosen filter comes from `UserManager.currentFilter`, not from the result
            // intent; a cancelled or non-OK result leaves the list unchanged.
            presenter.filterByGiftId(UserManager.currentFilter)
        }
    }

    override fun onClick(v: View?) {
        // The keyboard is hidden for every click, before the branch is chosen.
        v?.let {
            it.hideKeyboard()
        }
        // Each branch compares the clicked id with the id of a view looked up again in this
        // fragment's layout. A null view or an unmatched id falls through with no action.
        when (v?.id) {
            getView()!!.findViewById<View>(R.id.toolbar).findViewById<View>(R.id.btnLeft).id -> activity?.onBackPressed()
            // Sends the adapter's selected guests; on success the presenter's `onSuccessfulyAdded`
            // callback closes this screen.
            getView()!!.findViewById<View>(R.id.toolbar).findViewById<View>(R.id.btnRight).id -> presenter.addGuests(adapter.listGuestsToAdd)
            getView()!!.findViewById<RelativeLayout>(R.id.rlFilter).id -> {
                activity?.let {
                    val intent = Intent(it, FilterSelectActivity::class.java).apply {
                        putExtra(FilterSelectActivity.NEW_FILTER, true)
                    }
                    it.startActivityForResult(intent, FilterSelectActivity.SELECT_FILTER)
                    // The filter screen slides up while this screen holds still beneath it.
                    it.overridePendingTransition(R.anim.slide_in_up, R.anim.hold)
                }
            }
            getView()!!.findViewById<ImageView>(R.id.btnClearText).id -> {
                // Emptying the field fires `afterTextChanged`, which refilters the adapter with an
                // empty string.
                getView()!!.findViewById<FontableEditText>(R.id.edtSearch).setText("")
            }
        }

    }

    override fun onSuccessfulyAdded() {
        activity?.onBackPressed()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Runs after every edit, including programmatic ones such as the clear button, and filters
        // by the field's whole current text.
        adapter.filterByString(s.toString())
    }

    companion object {

        /**
         * A null table id leaves out the `table_id` key, but the bundle is still attached, so
         * `arguments` is non-null either way.
         */
        fun newInstance(tableId: Int?): FragmentAddGuestsToTable {
            return FragmentAddGuestsToTable().apply {
                val bundle = Bundle()
                tableId?.let {
                    bundle.putInt("table_id", tableId)
                }
                arguments = bundle
            }
        }


    }

}
