/*
 * The screen that PresenterTablesGuests drives: a toolbar with the table and button labels, the
 * guest list, and a title showing the summed guest count.
 */
package com.talrerio.rsvp.ui.tables

import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.mvp.view.BaseView

interface TablesGuestsView: BaseView {
    fun initRecyclerViewAdapter(guests: List<Guest>)
    fun initToolbar(table: Table, leftBtnText: String, rightBtnText: String)
    fun setTitle(guestNumber: Int)
}
