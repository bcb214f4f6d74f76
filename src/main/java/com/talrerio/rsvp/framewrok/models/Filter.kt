/*
 * Models a filter as an expandable parent row whose children are nested filters of a given
 * FilterType. The mutable display fields below are set after construction.
 */
package com.talrerio.rsvp.framewrok.models

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem

data class Filter(val type: FilterType,
                  val status: Int? = null,
                  val listFilters: MutableList<Filter> = mutableListOf()) : ParentListItem {

    /**
     * These body properties are left out of equals, hashCode and copy, so two filters differing
     * only here compare equal.
     */
    var side: Int = 0
    var freeSideNote:String? = null
    var filterName: String? = ""
    var guestRelation: GuestRelation? = null
    var invitesAmount: Int = 0
    var totalguestAmount: Int = 0
    /**
     * Returns listFilters itself, so changes to that list change the children the expandable list
     * shows.
     */
    override fun getChildItemList(): MutableList<*> {
        return listFilters
    }

    /**
     * Every filter starts collapsed.
     */
    override fun isInitiallyExpanded(): Boolean {
        return false
    }

    enum class FilterType {
        STATUS, SIDE, CATEGORIES
    }

    enum class GuestStatus {
        RSVP_STATUS_GOING, RSVP_STATUS_NOT_GOING, RSVP_STATUS_DO_NOT_KNOW, RSVP_STATUS_NONE, RSVP_STATUS_WRONG_PHONE, RSVP_STATUS_DELETED
    }
}
