/*
 * Screen contract for creating or editing a table: the presenter picks default or edit setup, then
 * navigates after a save, update or delete.
 */
package com.talrerio.rsvp.ui.tables

import com.talrerio.rsvp.framewrok.mvp.view.BaseView

interface AddTableView : BaseView {
    fun initDefault()
    fun initEditMode(
            title: String,
            tableName: String,
            tableNumber: String,
            btnDeleteText: String,
            chairNumber: String
    )
    fun returnToPrevious()
    fun showAddGuests(tableId: Int?)
    fun returnToGuestsList(tableId: Int)
    fun returnToTablesList()
}
