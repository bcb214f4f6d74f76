/*
 * Runs the table-related server calls and keeps the table cache in UserManager in step with their
 * responses. Each method that takes a publisher first emits loading on it, then subscribes to an
 * ApiTables stream and finally emits success or a failure message. On a successful response,
 * addTable, updateTable and deleteTable parse the body into tables through updateTablesData. These
 * subscriptions go into the injected CompositeDisposable, so disposing it cancels pending
 * requests. getTableWithId reads only that cache.
 */
package com.talrerio.rsvp.framewrok.repositiries

import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Outcome
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.parsers.GuestParser
import com.talrerio.rsvp.framewrok.parsers.UserParser
import com.talrerio.rsvp.framewrok.serverapi.abs.RemoteResponseString
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiTables
import com.talrerio.rsvp.framewrok.serverapi.rsvp.ApiPostRsvpDateWaves
import com.talrerio.rsvp.framewrok.utils.extensions.addTo
import com.talrerio.rsvp.framewrok.utils.extensions.failed
import com.talrerio.rsvp.framewrok.utils.extensions.loading
import com.talrerio.rsvp.framewrok.utils.extensions.performOnBackOutOnMain
import com.talrerio.rsvp.framewrok.utils.extensions.success
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject
import java.util.Date

class TablesRepository(private val compositeDisposable: CompositeDisposable) {

    private val apiTables by lazy { ApiTables() }

    fun addTable(name: String?, number: String?, chairNumber: String?, fetchOutcome: PublishSubject<Outcome<Boolean>>?) {
        fetchOutcome?.loading(true)

        // A non-numeric number throws NumberFormatException here, after loading has already been
        // emitted and before any request is sent.
        apiTables.addTable(name, number?.toInt(), chairNumber).subscribe({ response ->
            if (response.isSuccess) {
                updateTablesData(response)
                fetchOutcome?.success(true)
            } else {
                fetchOutcome?.failed(response.getErrorMessage())
            }
        }, {
            fetchOutcome?.failed(it)
        }).addTo(compositeDisposable)
    }

    fun sendGuests(
        tableId: Int,
        listGuests: List<Long>,
        publisher: PublishSubject<Outcome<RemoteResponseString>>
    ) {
        publisher.loading(true)

        apiTables.addGuests(
            tableId,
            listGuests
        ).subscribe({ response ->
            if (response.isSuccess) {
                GuestParser().parseToList(response.message)
                publisher.success(response)
            } else {
                publisher.failed(response.getErrorMessage())
            }
        }, {
            publisher.failed(it)
        }).addTo(compositeDisposable)
    }

    fun updateTable(
        tableId: Int,
        name: String?,
        number: String?,
        chairNumber: String?,
        publisher: PublishSubject<Outcome<Boolean>>?
    ) {
        publisher?.loading(true)

        apiTables.updateTable(tableId, name, number, chairNumber).subscribe({ response ->
            if (response.isSuccess) {
                updateTablesData(response)
                publisher?.success(true)
            } else {
                publisher?.failed(response.getErrorMessage())
            }
        }, {
            publisher?.failed(it)
        }).addTo(compositeDisposable)
    }

    fun deleteTable(tableId: Int, publisher: PublishSubject<Outcome<Boolean>>?) {
        publisher?.loading(true)

        // Guests are fetched after the delete whether or not it succeeded, so only the guests
        // response decides what is published. An error signalled by the delete stream skips
        // getGuests and goes to the error handler.
        apiTables.deleteTable(tableId).flatMap {
            if (it.isSuccess) {
                updateTablesData(it)
            }

            apiTables.getGuests()
        }.subscribe({ response ->
            if (response.isSuccess) {
                GuestParser().parseToList(response.message)
                publisher?.success(true)
            } else {
                publisher?.failed(response.getErrorMessage())
            }
        }, {
            publisher?.failed(it)
        }).addTo(compositeDisposable)
    }

    fun getListTablesWithPackage(publisher: PublishSubject<Outcome<List<Table>>>?) {
        publisher?.loading(true)

        apiTables.apply {
            // zipWith waits for both the tables and the package responses and merges them through
            // tablesData into a pair of tables and error message.
            getTables().zipWith(checkPackage(), tablesData)
                .subscribe({
                    if (it.second != null) {
                        publisher?.failed(it.second)
                    } else {
                        publisher?.success(it.first!!)
                    }
                }, {
                    publisher?.failed(it)
                }).addTo(compositeDisposable)
        }
    }

    fun getTableWithId(tableId: Int): Table? {
        // Searches only the cached list and returns null when no table has this id; no request is
        // made.
        return UserManager.tables.firstOrNull { it.id == tableId }
    }

    /**
     * Returns the stream instead of subscribing, so the caller subscribes and owns the disposal;
     * it is not added to compositeDisposable.
     */
    fun update7thWaveDate(date: Date) = ApiPostRsvpDateWaves().update7thWave(date).performOnBackOutOnMain()

    fun removeGuestsFromTable(listGuestsIds: List<Long>) = apiTables.removeGuestsFromTable(listGuestsIds).performOnBackOutOnMain()

    // Combines the tables and package responses: the tables on success, otherwise the first error message
    private val tablesData =
        BiFunction { tablesResponse: RemoteResponseString, packageResponse: RemoteResponseString ->
            var result: Pair<List<Table>?, String?> = Pair(null, tablesResponse.message)

            // If the tables call fails, the error is its raw message, not the getErrorMessage
            // result. If tables succeed but the package fails, the result is (null, package
            // message).
            if (tablesResponse.isSuccess) {
                if (packageResponse.isSuccess) {
                    // The user, filter and tables change only when both calls succeed, so a
                    // partial failure leaves them as they were.
                    UserManager.guestsFilter = UserManager.filters

                    UserManager.currentUser = UserParser().parseToSingle(packageResponse.message)

                    updateTablesData(tablesResponse)

                    result = Pair(UserManager.tables, null)
                } else {
                    result = Pair(null, packageResponse.message)
                }
            }

            result
        }

    private fun updateTablesData(response: RemoteResponseString) {
        // The TypeToken keeps the ArrayList<Table> element type that erasure would drop, so Gson
        // builds Table objects rather than generic maps.
        val listType = object : TypeToken<ArrayList<Table>>() {}.type
        val list = Gson().fromJson<ArrayList<Table>>(response.message, listType)
        UserManager.updateTables(list)
    }
}
