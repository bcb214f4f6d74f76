/*
 * Shows a searchable, filterable list of guests in which each guest can be checked. Three lists
 * are kept: originalGuests holds every guest passed to the constructor, guests holds what survives
 * setFilter, and filteredGuests holds what survives the text search, sorted; rows read only
 * filteredGuests. Rows appear only after setFilter or filterByString runs, because the constructor
 * fills the first two lists but not filteredGuests. setFilter always reapplies the last search
 * text, so the two stages stack. Checked guest ids collect in listGuestsToAdd, and withDelete
 * picks between an edit-mode row and a plain row that also shows the table label.
 */
package com.talrerio.rsvp.ui.adapters.rsvp

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.models.Filter
import com.talrerio.rsvp.framewrok.models.Guest
import com.talrerio.rsvp.framewrok.utils.extensions.setInvisible
import com.talrerio.rsvp.framewrok.utils.extensions.setVisible

import kotlinx.android.synthetic.main.item_seat_guest.view.*

import java.util.ArrayList

class TablesGuestsAdapter(
    listGuests: Collection<Guest>,
    var withDelete: Boolean = false,
    private var onItemClick: ((Guest) -> Unit)? = null
) : RecyclerView.Adapter<TablesGuestsAdapter.ItemViewHolder>() {


    /**
     * Called after every tap with true while at least one guest id is checked.
     */
    var onItemChecked: ((Boolean) -> Unit)? = null

    private val guests = mutableListOf<Guest>()
    private val originalGuests = mutableListOf<Guest>()
    private var filteredGuests = mutableListOf<Guest>()
    /**
     * Ids of checked guests; filtering never clears this list, so a guest hidden by a filter is
     * still checked when it shows again.
     */
    val listGuestsToAdd = mutableListOf<Long>()
    /**
     * Last search text; setFilter reapplies it so a new filter keeps the current search.
     */
    private var currentFilteredString = ""

    init {
        guests.addAll(listGuests)
        originalGuests.addAll(guests)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(position: Int) {
            val guest = filteredGuests[position]
            itemView.giftColor.setBackgroundColor(Color.parseColor(guest.color))
            itemView.guestName.text = guest.name
            // For example, a going guest with 3 of 5 approved shows "3/5", while any other status
            // shows only the invited count, "5".
            itemView.guestNum.text = if (guest.rsvpStatus == Guest.RSVP_STATUS_GOING) {
                "${guest.approvedCount}/${guest.invitedCount}"
            } else {
                "${guest.invitedCount}"
            }

            when (guest.rsvpStatus) {
                Guest.RSVP_STATUS_NONE -> itemView.statusIcon.setImageResource(R.drawable.icon_status_invite)
                Guest.RSVP_STATUS_GOING -> itemView.statusIcon.setImageResource(R.drawable.icon_status_yes)
                Guest.RSVP_STATUS_NOT_DONT_KNOW -> itemView.statusIcon.setImageResource(R.drawable.icon_status_maybe)
                Guest.RSVP_STATUS_NOT_GOING -> itemView.statusIcon.setImageResource(R.drawable.icon_status_no)
                Guest.RSVP_STATUS_WRONG_PHONE -> itemView.statusIcon.setImageResource(R.drawable.ic_wrong_number)
                else -> itemView.statusIcon.setImageDrawable(null)
            }
            if(withDelete){
                itemView.checkBox.setInvisible()
                itemView.rlEditMode.setVisible()
                itemView.rlEditMode.setOnClickListener {
                    // performClick toggles the checkbox first, so isChecked below already holds
                    // the new state.
                    itemView.cbToDelete.performClick()
                    if (itemView.cbToDelete.isChecked) {
                        listGuestsToAdd.add(guest.id)
                    } else {
                        listGuestsToAdd.remove(guest.id)
                    }
                    onItemChecked?.invoke(listGuestsToAdd.isNotEmpty())
                }
                // Rows are recycled, so the checkbox is reset from the id list on every bind
                // rather than keeping another guest's state.
                itemView.cbToDelete.isChecked = listGuestsToAdd.contains(guest.id)
                // In delete mode only this info area calls onItemClick, while the rest of the row
                // toggles the checkbox.
                itemView.ll_info.setOnClickListener {
                    onItemClick?.invoke(guest)
                }
            }else {
                itemView.setOnClickListener {
                    itemView.checkBox.performClick()
                    if (itemView.checkBox.isChecked) {
                        listGuestsToAdd.add(guest.id)
                    } else {
                        listGuestsToAdd.remove(guest.id)
                    }
                    onItemChecked?.invoke(listGuestsToAdd.isNotEmpty())
                }
                itemView.checkBox.isChecked = listGuestsToAdd.contains(guest.id)
                itemView.tv_table.text = when {
                    // A null or zero table number leaves the label empty.
                    guest.tableNumber == null || guest.tableNumber == 0 -> ""
                    else -> TalreRioApplication.context.getString(R.string.guests_table, guest.tableNumber)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return filteredGuests.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_seat_guest,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position)
    }


    fun setFilter(filter: Filter?) {
        // Each filter is rebuilt from originalGuests, so filters replace each other instead of
        // stacking.
        guests.clear()
        if (filter == null) {
            guests.addAll(originalGuests)
        } else {
            // Any other filter type adds nothing, which leaves the list empty.
            when (filter.type) {
                Filter.FilterType.SIDE -> guests.addAll(originalGuests.filter {
                    // A side filter needs both the side and the custom note to match exactly.
                    it.side == filter.side && it.customSideNote == filter.freeSideNote
                })
                Filter.FilterType.STATUS -> guests.addAll(originalGuests.filter {
                    it.rsvpStatus == filter.status
                })
                Filter.FilterType.CATEGORIES -> guests.addAll(originalGuests.filter {
                    // A filter with no guestRelation compares each guest's id with null.
                    it.guestRelationId == filter.guestRelation?.id
                })
                else -> {}
            }
        }
        filterByString(currentFilteredString)
    }

    fun filterByString(s: String) {
        currentFilteredString = s
        // Names match without regard to case, while phones must contain the text exactly; empty
        // text keeps every filtered guest.
        filteredGuests = if (s.isEmpty()) ArrayList(guests) else guests.filter {
            it.name.toLowerCase().contains(s.toLowerCase()) || it.phone.contains(
                s
            )
        }.toMutableList()

        // The list is sorted again after every search, so row order comes from GuestComparator,
        // not from the input order.
        filteredGuests.sortWith(GuestCache.GuestComparator())

        // The whole list is replaced, so the entire data set is refreshed.
        notifyDataSetChanged()
    }
}
