/*
 * Shows the guests seated at one table. setDefaultValues reads the table id from the fragment
 * arguments and loads the table from TablesRepository. It then rebuilds a shared guest list and
 * total from GuestCache and hands the toolbar, the list and a title with the total to the view.
 * Removing guests reruns the same load, so the list and title refresh once the server confirms.
 * The navigation methods open the add-guests and edit-table screens only when a table was found.
 */
package com.talrerio.rsvp.ui.tables

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.mvp.presenter.BasePresenter
import com.talrerio.rsvp.framewrok.repositiries.TablesRepository
import com.talrerio.rsvp.framewrok.utils.extensions.getString
import com.talrerio.rsvp.framewrok.utils.extensions.replaceFragment
import com.talrerio.rsvp.ui.tables.fragments.FragmentAddGuestsToTable
import com.talrerio.rsvp.ui.tables.fragments.FragmentAddTable
import com.talrerio.rsvp.ui.tables.fragments.FragmentTableGuests
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

class PresenterTablesGuests(private val compositeDisposable: CompositeDisposable): BasePresenter<TablesGuestsView>(compositeDisposable) {

    private val repository = TablesRepository(compositeDisposable)

    /**
     * The same list instance goes to the adapter on every load; it is cleared and refilled in
     * place rather than replaced.
     */
    private val listGuests: MutableList<Guest> = mutableListOf()
    /**
     * Null when the id lookup fails; the view is then left as it is and the navigation methods do
     * nothing.
     */
    private var dataModel: Table? = null
    private var guestsTotalAmount = 0

    fun setDefaultValues(arguments: Bundle?) {
        // Bundle.getInt returns 0 for a missing key, so -50 is used only when there is no bundle
        // at all.
        initTableData(arguments?.getInt(FragmentTableGuests.KEY_TABLE) ?: -50)
    }

    private fun initTableData(id: Int) {
        val table = repository.getTableWithId(id)
        // Assigned even when null, so a failed lookup also drops the previously loaded table.
        this.dataModel = table
        table?.run {
            view?.run {
                initToolbar(
                        table, getString(R.string.close), getString(R.string.edit_table)
                )
                initRecyclerViewAdapter(makeGuestsList())
                setTitle(guestsTotalAmount)
            }
        }
    }

    /**
     * Without a table the list is returned without being reset. Guests whose tableId contains this
     * table's id are counted as approvedCount when confirmed (rsvpStatus 1) and as invitedCount
     * otherwise.
     */
    private fun makeGuestsList(): List<Guest> {
        this.dataModel?.let {
            this.resetGuestsData()
            GuestCache.getInstance().allObjects.forEach { guest ->
                guest.tableId?.let { id ->
                    if (id.contains(it.id)) {
                        listGuests.add(guest)
                        guestsTotalAmount += if (guest.rsvpStatus == 1) guest.approvedCount
                        else guest.invitedCount
                    }
                }
            }
        }
        return this.listGuests
    }

    private fun resetGuestsData() {
        this.listGuests.clear()
        this.guestsTotalAmount = 0
    }

    fun showAddGuest(activity: AppCompatActivity?) {
        this.dataModel?.let {
            // Added to the back stack, so Back returns to this table's guest list.
            activity?.replaceFragment(FragmentAddGuestsToTable.newInstance(it.id),
                    R.id.main_act_container, isBackStack = true, animate = true
            )
        }
    }

    fun showEditTable(activity: AppCompatActivity?) {
        this.dataModel?.let {
            activity?.replaceFragment(FragmentAddTable.newInstanceToEdit(it.id),
                    R.id.main_act_container, isBackStack = true
            )
        }
    }

    /**
     * The parameter hides the listGuests field; these are the guest ids sent to the repository for
     * removal.
     */
    fun removeGuests(listGuests: List<Long>?) {
        listGuests?.run {
            view?.onLoading(true)
            repository.removeGuestsFromTable(listGuests)
                    .doOnSuccess {
                        Timber.d(it.toString())
                        // Rebuilds the table and guest list from the repository and cache after
                        // the server confirms. A failure is only logged and clears the loading
                        // state.
                        initTableData(dataModel?.id ?: -50)
                        view?.onLoading(false)
                    }
                    .doOnError {
                        Timber.e(it.message)
                        view?.onLoading(false)
                    }
                    // The error is handled above; without a consumer here it would crash the app.
                    .subscribe({}, {})

        }
    }

}
