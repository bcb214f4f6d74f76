/*
 * Loads the event's tables through TablesRepository, recomputes each stored table's guest total
 * from GuestCache, and pushes the list to TablesView sorted by table number. It then fills a
 * header from the current user's event package and lets the user move the seventh-wave send time.
 * updateData subscribes to a fresh PublishSubject and only then hands it to the repository; the
 * Success, Failure and Progress outcomes each drive the view. wavesDate is written by bindHeader
 * and by a confirmed server update, and onSetTime builds the new time from it, so the header must
 * be bound first.
 */
package com.talrerio.rsvp.ui.tables

import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Outcome
import com.talrerio.rsvp.framewrok.models.Package
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.mvp.presenter.BasePresenter
import com.talrerio.rsvp.framewrok.repositiries.TablesRepository
import com.talrerio.rsvp.framewrok.utils.extensions.addTo
import com.talrerio.rsvp.framewrok.utils.extensions.formatDateWithTime
import com.talrerio.rsvp.framewrok.utils.extensions.getCalendar
import com.talrerio.rsvp.framewrok.utils.extensions.getString
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.util.Calendar
import java.util.Date

class PresenterTables(private val compositeDisposable: CompositeDisposable): BasePresenter<TablesView>(compositeDisposable) {

    /**
     * The repository shares the presenter's disposable container, so its work is disposed of
     * together with the presenter's subscriptions.
     */
    private val repository = TablesRepository(compositeDisposable)

    /**
     * The seventh-wave date last shown in the header or confirmed by the server; onSetTime keeps
     * its day and replaces only the hour and minute.
     */
    private var wavesDate: Date? = null

    fun updateData() {
        // A new publisher per call, so subscribers from earlier refreshes or resumes do not handle
        // this one's outcome too. Subscribed before the repository call because a PublishSubject
        // only delivers items emitted after subscription, so earlier results would be lost.
        val publisher = PublishSubject.create<Outcome<List<Table>>>()
        publisher.subscribe { outcome ->
            when (outcome) {
                is Outcome.Success -> {
                    outcome.data?.let {
                        if (it.isNotEmpty()) {
                            it.forEach { table ->
                                val storedTable = repository.getTableWithId(table.id)
                                storedTable?.let {

                                    // The reset happens on the first cached guest, so an empty
                                    // cache leaves the table's previous totalGuests unchanged.
                                    GuestCache.getInstance().allObjects.forEachIndexed { index, guest ->
                                        // reset the count before summing the guests seated at this table
                                        if (index == 0)
                                            storedTable.totalGuests = 0

                                        guest.tableId?.let { id ->
                                            if (id.contains(storedTable.id)) {
                                                // Confirmed guests (rsvpStatus 1) count their
                                                // approved number and all others their invited
                                                // number; for example, a confirmed guest with 3
                                                // approved and 4 invited plus an unconfirmed one
                                                // with 2 invited give a total of 5.
                                                storedTable.totalGuests += if (guest.rsvpStatus == 1) guest.approvedCount
                                                else guest.invitedCount
                                            }
                                        }
                                    }
                                }
                            }
                            // The view gets a copy of the list sorted by table number, so the
                            // repository's list keeps its order.
                            view?.updateTables(
                                tables = it.toMutableList().apply { if (size > 1) sortBy { it.number } }
                            )

                            // The header is bound only when there are tables; an empty result
                            // shows the welcome screen instead.
                            bindHeader(UserManager.currentUser?.event?.rsvpService)
                            Timber.d("Success, list isn't empty")
                        }
                        else {
                            Timber.d("Success, but no tables")
                            view?.showWelcome()
                        }
                    }
                }
                is Outcome.Failure -> view?.onError(outcome.error)
                is Outcome.Progress -> {
                    Timber.d("OnProgress")
                    // The same loading flag drives the spinner and hides the rest of the UI while
                    // a request is running.
                    view?.onLoading(outcome.loading)
                    view?.showHideUI(outcome.loading)
                }
            }
        }.addTo(compositeDisposable)

        repository.getListTablesWithPackage(publisher)
    }

    /**
     * A missing package or a missing seventh-wave date shows the no-tables message with timing
     * hidden. Otherwise the wave's SMS body is shown, or an empty string if it is null, with its
     * formatted date, a Calendar for it and its queued flag.
     */
    private fun bindHeader(data: Package?) {
        data?.let {
            if (it.seventhWaveDate == null) {
                view?.updateHeader(getString(R.string.no_tables_package), false, null, null)
                return
            }

            wavesDate = it.seventhWaveDate
            view?.updateHeader(
                infoText = it.smsWave7Body ?: "",
                showTiming = true,
                timingText = wavesDate.formatDateWithTime(),
                date = getCalendar().apply { time = wavesDate },
                isQueued = it.isSmsWave7Quesued
            )
        } ?: run {
            view?.updateHeader(getString(R.string.no_tables_package), false, null, null)
        }
    }

    /**
     * Keeps the day of wavesDate and sets only the hour and minute; seconds carry over, so a wave
     * at 10:15 moved to 18:30 stays on the same day at 18:30.
     */
    fun onSetTime(hourOfDay: Int, minute: Int) {
        val time = getCalendar().apply { time = wavesDate }.apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
        }
        // A rejected time never reaches the server or the loading state; validateTime has already
        // reported the error.
        if (!validateTime(time)) return

        view?.onLoading(true)
        repository.update7thWaveDate(time.time).subscribe { response, error ->
            if (error == null) {
                // The new time is kept only once the server has it.
                wavesDate = time.time
                Timber.d(response.toString())
                view?.updateTime(wavesDate.formatDateWithTime())
            } else {
                Timber.e(error.message.toString())
                view?.onError(getString(R.string.error_common_server_error))
            }

            // Loading is cleared on both success and failure.
            view?.onLoading(false)
        }.addTo(compositeDisposable)
    }

    /**
     * Rejects any time already in the past, then any hour at or after the hour of the event's
     * start. Only the hour of day is compared, not the date: for an event starting at 20:00, 19:59
     * passes but 20:05 is rejected.
     */
    private fun validateTime(timeToSet: Calendar): Boolean {
        val now = getCalendar()
        val event = getCalendar()
        event.time = UserManager.currentUser?.event?.date

        val timeEvent = event.get(Calendar.HOUR_OF_DAY)

        return if (now.after(timeToSet)) {
            view?.onError(getString(R.string.error_past_hour))
            false
        }
        else if (timeEvent <= timeToSet.get(Calendar.HOUR_OF_DAY)) {
            view?.onError(getString(R.string.error_after_event_start))
            false
        }
        else true
    }
}
