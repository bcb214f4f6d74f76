/*
 * Drives a two-level expandable list of filters. Each parent row is a Filter group that expands or
 * collapses when tapped, and each child row is a Filter that reports itself to the onSelect
 * callback when tapped. The base ExpandableRecyclerAdapter builds the list from the ParentListItem
 * entries and calls the create and bind hooks here. Parent and child items alike are cast to
 * Filter when bound, so every entry must be one. The toggle also flips the checked state of the
 * parent's sign icon.
 */
package com.talrerio.rsvp.ui.adapters.rsvp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.models.Filter
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView

/**
 * onSelect is optional; when it is null, tapping a child row does nothing.
 */
class FilterTablesGuestsAdapter(itemsList: List<ParentListItem>, val onSelect: ((filter: Filter?) -> Unit)?) :
    ExpandableRecyclerAdapter<FilterTablesGuestsAdapter.OutterFilterViewHolder, FilterTablesGuestsAdapter.InnerFilterViewHolder>(
        itemsList
    ) {

    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup): OutterFilterViewHolder {
        val view = LayoutInflater.from(parentViewGroup.context)
            .inflate(R.layout.item_rv_guests_table_outter, parentViewGroup, false)
        return OutterFilterViewHolder(view)
    }

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup?): InnerFilterViewHolder {
        val view = LayoutInflater.from(childViewGroup?.context)
            .inflate(R.layout.item_rv_table_guests_inner, childViewGroup, false)
        return InnerFilterViewHolder(view)
    }

    override fun onBindParentViewHolder(
        parentViewHolder: OutterFilterViewHolder?,
        position: Int,
        parentListItem: ParentListItem?
    ) {
        parentViewHolder?.bind(parentListItem as Filter)
    }

    override fun onBindChildViewHolder(
        childViewHolder: InnerFilterViewHolder?,
        position: Int,
        childListItem: Any?
    ) {
        childViewHolder?.bind(childListItem as Filter)
    }

    inner class OutterFilterViewHolder(itemView: View) : ParentViewHolder(itemView) {

        fun bind(dataItem: Filter?) {
            itemView.findViewById<FontableTextView>(R.id.tvFilterName).text = dataItem?.filterName
            itemView.findViewById<ConstraintLayout>(R.id.root).setOnClickListener {
                // isExpanded is read before the toggle: a collapsed group that is about to expand
                // gets state_checked, while an expanded one gets the negated attribute, which
                // leaves the icon unchecked.
                itemView.findViewById<AppCompatImageView>(R.id.imgvSign).setImageState(
                    intArrayOf((if (isExpanded) (-1) else 1) * android.R.attr.state_checked),
                    true
                )


                // Toggles the group through the ParentViewHolder calls, which show or hide its
                // child rows.
                if (!isExpanded) {
                    expandView()
                } else {
                    collapseView()
                }
            }

        }

    }


    inner class InnerFilterViewHolder(itemView: View) : ChildViewHolder(itemView) {

        fun bind(dataItem: Filter?) {
            itemView.findViewById<FontableTextView>(R.id.tvInnerFilterName).text = dataItem?.filterName
            itemView.findViewById<ConstraintLayout>(R.id.clChildRoot).setOnClickListener {
                // Passes the bound child Filter, which may be null, to the caller's callback.
                onSelect?.invoke(dataItem)
            }
        }

    }


}
