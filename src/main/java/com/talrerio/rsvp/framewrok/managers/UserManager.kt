/*
 * Process-wide singleton holding the signed-in session: current user, tables, categories and
 * filters, plus flags persisted through Prefs. Its main work is the filters getter. That getter
 * starts from three empty filter groups indexed by FilterType ordinal, then walks every cached
 * guest once. For each guest it adds invite and seat counts to the matching status, side and
 * category entries. The Prefs-backed members need the application's onCreate to have configured
 * Prefs first.
 */
package com.talrerio.rsvp.framewrok.managers

import android.content.Context

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.models.Filter
import com.talrerio.rsvp.framewrok.models.Filter.FilterType
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.models.ServiceProviderCategory
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.models.User
import com.monkeytechy.framework.managers.BaseUserManager
import com.pixplicity.easyprefs.library.Prefs

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import timber.log.Timber

object UserManager : BaseUserManager() {
    private val IS_ADD_OTHER_PART = "is_add_other_part"
    private val IS_NOTIFICATION_ENABLE = "is_notification_enable"
    private val IS_PURCHASED = "is_purchased"

    var currentFilter: Filter? = null


    var currentUser: User? = null
    var smsBody: String? = null

    /**
     * The setter logs every new value under the CATEGORY_ID tag before storing it.
     */
    var placeCategory: Long = 1
        set(value) {
            Timber.tag("CATEGORY_ID").i(value.toString())
            field = value
        }

    override fun getAppContext(): Context {
        return TalreRioApplication.context
    }

    /**
     * In-memory copy for isNotificationEnable; null means Prefs has not been read yet.
     */
    private var notificationEnable: Boolean? = null

    val tables = mutableListOf<Table>()

    var categories: ArrayList<ServiceProviderCategory>? = null
    var guestsFilter: List<Filter> = arrayListOf()

    fun isOtherPartSkipped(): Boolean {
        return Prefs.getBoolean(IS_ADD_OTHER_PART, false)
    }

    /**
     * Not cached, so every read goes to Prefs and sees the latest write.
     */
    var isPurchased: Boolean
        get() {
            return Prefs.getBoolean(IS_PURCHASED, false)
        }
        set(value) {
            Prefs.putBoolean(IS_PURCHASED, value)
        }

    /**
     * Reads Prefs once, defaulting to true when nothing is stored, then serves the cached value.
     * The setter updates both the cache and Prefs.
     */
    var isNotificationEnable: Boolean
        get() {
            if (notificationEnable == null)
                notificationEnable = Prefs.getBoolean(IS_NOTIFICATION_ENABLE, true)
            return notificationEnable!!
        }
        set(value) {
            notificationEnable = value
            Prefs.putBoolean(IS_NOTIFICATION_ENABLE, value)
        }

    fun setOtherPartSkipped() {
        Prefs.putBoolean(IS_ADD_OTHER_PART, true)
    }

    /**
     * Replaces the contents in place, so anyone holding the tables list sees the new entries.
     */
    fun updateTables(listTables: List<Table>) {
        tables.clear()
        tables.addAll(listTables)
    }

    /**
     * Recomputed on every read by scanning all guests in GuestCache, so the cost grows with the
     * guest count each time.
     */
    val filters: List<Filter>
        get() {
            val time = Calendar.getInstance().time.time

            val listFilters = getEmptyArrayFilters()

            for (guest in GuestCache.getInstance().allObjects) {

                // Only statuses in the preset list are counted; a guest with any other rsvpStatus
                // adds nothing to this group.
                val statusFilter = listFilters[FilterType.STATUS.ordinal].listFilters.firstOrNull { it.status == guest.rsvpStatus }

                // Example with 4 invited and 3 approved: a going guest adds 1 invite and 3 seats,
                // while a not-going guest adds 1 invite and 4 seats.
                if (statusFilter != null) {
                    statusFilter.invitesAmount = statusFilter.invitesAmount + 1
                    // guests that are going count by approved seats, others by invited seats
                    statusFilter.totalguestAmount = statusFilter.totalguestAmount + if (statusFilter.status != Guest.RSVP_STATUS_GOING) guest.invitedCount else guest.approvedCount
                }

                val sideFilters = listFilters[FilterType.SIDE.ordinal].listFilters
                // Side entries are created on demand, keyed by side and custom note together. The
                // same side with two different notes yields two entries, each named by its note.
                val sideFilter = sideFilters.firstOrNull { it.side == guest.side && it.freeSideNote == guest.customSideNote }


                if (sideFilter == null) {
                    val filter = Filter(FilterType.SIDE)
                    filter.side = guest.side
                    filter.filterName = guest.customSideNote
                    filter.freeSideNote = guest.customSideNote
                    filter.invitesAmount = filter.invitesAmount + 1
                    // Side seat totals always use invitedCount, whatever the guest's status.
                    filter.totalguestAmount = guest.invitedCount

                    sideFilters.add(filter)
                } else {
                    sideFilter.invitesAmount = sideFilter.invitesAmount + 1
                    sideFilter.totalguestAmount += guest.invitedCount
                }

                // Matches a gift category by relation id, or by the guest's free-text relation
                // equalling the category name. Only the first match is credited, and a guest
                // matching neither is left uncounted.
                val filterCategories = listFilters[FilterType.CATEGORIES.ordinal].listFilters.firstOrNull { it.guestRelation?.id == guest.guestRelationId || it.filterName == guest.freeGuestRelation }
                if (filterCategories != null) {
                    filterCategories.invitesAmount = filterCategories.invitesAmount + 1
                    filterCategories.totalguestAmount += guest.invitedCount
                }

            }

            Timber.d("Total: " + TimeUnit.MILLISECONDS.toMillis(Date().time - time) + "s")
            return listFilters
        }

    /**
     * add(index, element) needs each index to be at most the current size, so each group lands at
     * its FilterType ordinal. The filters getter relies on this when it indexes by ordinal. The
     * display names are fixed Hebrew strings.
     */
    private fun getEmptyArrayFilters(): List<Filter> {
        val filters = ArrayList<Filter>()


        filters.add(FilterType.STATUS.ordinal, Filter(FilterType.STATUS, null, generateListRsvpStatuses()).apply { filterName = "סטטוס" })
        filters.add(FilterType.SIDE.ordinal, Filter(FilterType.SIDE).apply { filterName = "צד" })
        filters.add(FilterType.CATEGORIES.ordinal, Filter(FilterType.CATEGORIES, null, generateListRsvpCategories()).apply { filterName = "קטגוריה" })
        return filters

    }

    private fun generateListRsvpStatuses(): MutableList<Filter> {
        // Labels are picked by GuestStatus ordinal. The rsvp_statuses array must list them in the
        // enum's order and hold at least as many entries.
        val statusesText = TalreRioApplication.context.resources.getStringArray(R.array.rsvp_statuses)
        val statuses = ArrayList<Filter>()
        for (status in Filter.GuestStatus.values()) {
            // Maps each filter enum constant to the Guest status value that the filters getter
            // compares with rsvpStatus.
            statuses.add(Filter(FilterType.STATUS, when (status) {
                Filter.GuestStatus.RSVP_STATUS_NONE -> Guest.RSVP_STATUS_NONE
                Filter.GuestStatus.RSVP_STATUS_GOING -> Guest.RSVP_STATUS_GOING
                Filter.GuestStatus.RSVP_STATUS_NOT_GOING -> Guest.RSVP_STATUS_NOT_GOING
                Filter.GuestStatus.RSVP_STATUS_DO_NOT_KNOW -> Guest.RSVP_STATUS_NOT_DONT_KNOW
                Filter.GuestStatus.RSVP_STATUS_WRONG_PHONE -> Guest.RSVP_STATUS_WRONG_PHONE
                Filter.GuestStatus.RSVP_STATUS_DELETED -> Guest.RSVP_STATUS_DELETED
            }).apply { filterName = statusesText[status.ordinal] })
        }
        return statuses
    }

    private fun generateListRsvpCategories(): MutableList<Filter> {
        val list = ArrayList<Filter>()

        // One category per gift of the current user's event, named after the gift's guest
        // relation. With no user, event or gifts, the list stays empty.
        UserManager.currentUser?.event?.eventGifts?.forEach { gift ->
            list.add(Filter(FilterType.CATEGORIES).apply {
                filterName = gift.guestRelation?.name
                guestRelation = gift.guestRelation
            })
        }
        return list
    }

}
