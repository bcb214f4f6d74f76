/*
 * Contract the add-guests-to-table presenter drives: it sets the toolbar title, the filter and its
 * label, fills the guest list, and reports when guests were added.
 */
package com.talrerio.rsvp.ui.tables

import android.text.Spanned

import com.talrerio.rsvp.framewrok.models.Filter
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.mvp.view.BaseView

interface AddGuestsToTableView : BaseView {
    fun setToolbarTitle(toolbarTitle: String)
    fun setFilter(filter: Filter?)
    fun setFilterLayoutValues(filterName: Spanned, totalAmount: String, bgColor: Int)
    fun initRecyclerViewAdapter(listGuests: Collection<Guest>)
    fun onSuccessfulyAdded()
}
