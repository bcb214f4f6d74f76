/*
 * Presents the screen for adding guests to a table. It reads the table id from the arguments,
 * fills the view with every cached guest, and builds the filter bar's label, guest total and
 * background color from the chosen filter. The add request goes to TablesRepository with its own
 * PublishSubject, whose outcomes reach the view as loading, error or success. initDefaultValues
 * must run first, because addGuests does nothing while tableId is null.
 */
package com.talrerio.rsvp.ui.tables

import android.graphics.Color
import android.os.Bundle

import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.models.Filter
import com.talrerio.rsvp.framewrok.models.Outcome
import com.talrerio.rsvp.framewrok.mvp.presenter.BasePresenter
import com.talrerio.rsvp.framewrok.repositiries.TablesRepository
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString
import com.talrerio.rsvp.framewrok.utils.extensions.addTo
import com.talrerio.rsvp.framewrok.utils.extensions.fromHtml
import com.talrerio.rsvp.framewrok.utils.extensions.getColorHex
import com.talrerio.rsvp.framewrok.utils.extensions.getString

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import timber.log.Timber

class PresenterAddGuestsToTable(
        private val compositeDisposable: CompositeDisposable
) : BasePresenter<AddGuestsToTableView>(compositeDisposable) {

    private val repository = TablesRepository(compositeDisposable)
    private var tableId: Int? = null

    fun initDefaultValues(arguments: Bundle?) {
        // This is null only when there are no arguments; with arguments but no such key, getInt
        // yields 0.
        tableId = arguments?.getInt("table_id")
        view?.setToolbarTitle(getString(R.string.add_guests))
        view?.initRecyclerViewAdapter(GuestCache.getInstance().allObjects)
        // Starts with the unfiltered bar, so the view's filter is cleared.
        filterByGiftId(null)
    }

    /**
     * Three cases choose the label, count and color. No filter uses the cache totals and the
     * no-filter color. A SIDE filter prefixes invitees_of to its name and uses the sum color. Any
     * other type uses its relation's color, and either its own name or the without-category title
     * when the relation id is -1.
     */
    fun filterByGiftId(filter: Filter?) {
        view?.setFilter(filter)
        val totalAmount: Int
        val filterName: String
        var colorStr: String
        val invitations: Int
        if (filter == null) {
            totalAmount = GuestCache.getInstance().totalTableGuestsAmount
            filterName = getString(R.string.no_filter_title)
            colorStr = getColorHex(R.color.filter_no_filter_bg)
            invitations = GuestCache.getInstance().allObjects.size
        } else {
            if (filter.type == Filter.FilterType.SIDE) {
                totalAmount = filter.totalguestAmount
                filterName = getString(R.string.invitees_of) + filter.filterName

                colorStr = getColorHex(R.color.filter_sum_bg)
                invitations = filter.invitesAmount
            } else {
                totalAmount = filter.totalguestAmount
                val noRelation = filter.guestRelation?.id == -1L
                filterName = if (noRelation) {
                    getString(R.string.filter_without_category)
                } else {
                    filter.filterName ?: ""
                }
                // A missing relation falls back to the transparent value, which the check below
                // swaps for the sum color, as it does for a relation whose color is that value.
                colorStr = filter.guestRelation?.color ?: "#00000000"
                invitations = filter.invitesAmount
            }
        }
        if (colorStr == "#00000000") {
            colorStr = getColorHex(R.color.filter_sum_bg)
        }
        // For example, a filter named Family with 12 invitations gives an underlined Family
        // followed by (12). The total is sent separately as the guests string followed by the
        // amount.
        val labelString = "<u>$filterName</u> ($invitations)"
        view?.setFilterLayoutValues(
                fromHtml(labelString),
                "${getString(R.string.guests)} $totalAmount",
                Color.parseColor(colorStr)
        )
    }

    fun addGuests(listGuestsToAdd: List<Long>) {
        tableId?.let { tableId ->
            Timber.d(listGuestsToAdd.toString())
            // A new publisher per request, so a subscriber left from an earlier failed request does
            // not handle this one's outcome too. Subscribe before sending so no outcome is missed;
            // a PublishSubject does not replay earlier emissions.
            val publisher = PublishSubject.create<Outcome<RemoteResponseString>>()
            // addTo puts the subscription in the shared composite, so it is disposed along with
            // the presenter's other subscriptions.
            publisher.subscribe { handleAddGuestsOutcome(it) }.addTo(compositeDisposable)
            repository.sendGuests(tableId, listGuestsToAdd, publisher)
        }
    }

    /**
     * Success only logs the server message and tells the view. Failure and Progress pass straight
     * to the base view's error and loading hooks.
     */
    private fun handleAddGuestsOutcome(outcome: Outcome<*>) {
        when (outcome) {
            is Outcome.Success -> {
                Timber.d("Successful\n${(outcome.data as RemoteResponseString?)?.message}")
                view?.onSuccessfulyAdded()
            }
            is Outcome.Failure -> view?.onError(outcome.error)
            is Outcome.Progress -> view?.onLoading(outcome.loading)
        }
    }

}
