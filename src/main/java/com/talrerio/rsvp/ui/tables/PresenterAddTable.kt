/*
 * Drives the form for creating or editing a table. checkArguments must run first, because it sets
 * edit mode and the table id that update and delete later send. Save and update both validate the
 * name and number through one check that reports the first problem to the view. They then call
 * TablesRepository with a fresh PublishSubject, whose Success, Failure and Progress outcomes map
 * to navigation, an error or loading on the view. Delete goes through a dialog before any request
 * is made.
 */
package com.talrerio.rsvp.ui.tables

import android.app.Activity
import android.os.Bundle

import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Outcome
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.mvp.presenter.BasePresenter
import com.talrerio.rsvp.framewrok.repositiries.TablesRepository
import com.talrerio.rsvp.framewrok.utils.extensions.addTo
import com.talrerio.rsvp.framewrok.utils.extensions.getString
import com.talrerio.rsvp.ui.dialogs.rsvp.DialogDeleteTable
import com.talrerio.rsvp.ui.tables.fragments.FragmentAddTable

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class PresenterAddTable(
        private val compositeDisposable: CompositeDisposable
) : BasePresenter<AddTableView>(compositeDisposable) {

    private val repository = TablesRepository(compositeDisposable)
    private var isEditMode = false
    /**
     * Stays 0 unless the arguments set it; update, delete and returnToGuestsList all use it.
     */
    private var tableId = 0

    fun checkArguments(arguments: Bundle?) {
        arguments?.let {
            isEditMode = it.getBoolean(FragmentAddTable.EDIT_MODE, false)
            // getInt yields 0 when the key is absent.
            tableId = it.getInt(FragmentAddTable.TABLE_ID)
        }
        if (isEditMode) {
            // A table the repository does not return still opens edit mode, with an empty name,
            // number and chair count.
            val tableWithId: Table? = repository.getTableWithId(tableId)
            view?.initEditMode(
                    title = getString(R.string.title_edit_table),
                    tableName = tableWithId?.name ?: "",
                    tableNumber = tableWithId?.number?.toString() ?: "",
                    btnDeleteText = getString(R.string.delete_table),
                    chairNumber = tableWithId?.chairs?.toString() ?: ""
            )
        } else {
            view?.initDefault()
        }
    }

    /**
     * Returns true after showing exactly one error. The order matters: both fields empty gets its
     * own message before the single-field checks run. The chair count is never checked. For
     * example, name A with number 0 passes the empty checks and fails on the zero check.
     */
    private fun isEnteredDataInvalid(tableName: String?, tableNumber: String?): Boolean {
        if (tableName.isNullOrEmpty() && tableNumber.isNullOrEmpty()) {
            view?.onError(getString(R.string.error_any_tables_data))
            return true
        }
        if (tableName.isNullOrEmpty()) {
            view?.onError(getString(R.string.error_only_table_number))
            return true
        }
        if (tableNumber.isNullOrEmpty()) {
            view?.onError(getString(R.string.error_only_table_name))
            return true
        }
        // The isNullOrEmpty checks above let tableNumber smart-cast to a non-null String here.
        if (tableNumber.toInt() == 0) {
            view?.onError(getString(R.string.error_zero_table_number))
            return true
        }
        return false
    }

    /**
     * needToAddGuests decides where a Success navigates.
     */
    fun saveTable(name: String?, number: String?, needToAddGuests: Boolean, chairNumber: String?) {
        if (isEnteredDataInvalid(name, number)) return
        requestSaveTable(name, number, needToAddGuests, chairNumber)
    }

    private fun requestSaveTable(tableName: String?, tableNumber: String?, isAddGuests: Boolean, chairNumber: String?) {
        // A new publisher per request, so a subscriber left from an earlier failed request does not
        // handle this one's outcome too. It does not replay, so subscribe before the request starts.
        val progressPublisher = PublishSubject.create<Outcome<Boolean>>()
        // The handler captures the entered name and number, so a later Success can look up the new
        // table.
        progressPublisher.subscribe { handleSaveOutcome(isAddGuests, tableNumber, tableName, it) }.addTo(compositeDisposable)
        repository.addTable(tableName, tableNumber, chairNumber, progressPublisher)
    }

    private fun handleSaveOutcome(isAddGuests: Boolean, tableNumber: String?, tableName: String?, outcome: Outcome<*>) {
        when (outcome) {
            is Outcome.Success -> when (isAddGuests) {
                // The outcome carries only a Boolean, so the new table's id is found in
                // UserManager.tables by matching both number and name. The first match wins, and
                // if there is none, showAddGuests gets null. For example, Patio with number 4
                // picks the first table numbered 4 and named Patio.
                true -> view?.showAddGuests(
                        UserManager.tables.firstOrNull { it.number == tableNumber?.toInt() && it.name == tableName }?.id
                )
                else -> view?.returnToPrevious()
            }
            is Outcome.Failure -> view?.onError(outcome.error)
            is Outcome.Progress -> view?.onLoading(outcome.loading)
        }
    }

    /**
     * Edit-mode counterpart of saveTable. It runs the same validation, then updates the table with
     * the stored tableId and leaves the table's name lookup out.
     */
    fun updateTable(name: String?, number: String?, chairNumber: String?) {
        if (isEnteredDataInvalid(name, number)) return
        requestUpdateTable(name, number, chairNumber)
    }

    private fun requestUpdateTable(tableName: String?, tableNumber: String?, chairNumber: String?) {
        val progressPublisher = PublishSubject.create<Outcome<Boolean>>()
        progressPublisher.subscribe { handleUpdateOutcome(it) }.addTo(compositeDisposable)
        repository.updateTable(tableId, tableName, tableNumber, chairNumber, progressPublisher)
    }

    private fun handleUpdateOutcome(outcome: Outcome<*>) {
        when (outcome) {
            is Outcome.Success -> view?.returnToGuestsList(tableId)
            is Outcome.Failure -> view?.onError(outcome.error)
            is Outcome.Progress -> view?.onLoading(outcome.loading)
        }
    }

    fun deleteTable(activity: Activity) {
        // The publisher, subscription and request are created only when the dialog invokes this
        // callback, so nothing is sent otherwise.
        DialogDeleteTable(activity) {
            val progressPublisher = PublishSubject.create<Outcome<Boolean>>()
            progressPublisher.subscribe { handleDeleteOutcome(it) }.addTo(compositeDisposable)
            repository.deleteTable(tableId, progressPublisher)
        }.show()
    }

    /**
     * Success goes to the tables list rather than back to the previous screen or the table's guest
     * list.
     */
    private fun handleDeleteOutcome(outcome: Outcome<*>) {
        when (outcome) {
            is Outcome.Success -> view?.returnToTablesList()
            is Outcome.Failure -> view?.onError(outcome.error)
            is Outcome.Progress -> view?.onLoading(outcome.loading)
        }
    }

}
