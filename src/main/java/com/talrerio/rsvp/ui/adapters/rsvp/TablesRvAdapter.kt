/*
 * Shows a fixed list of tables, each row with a name, a guest count and a chair count. A row's
 * background turns red_table when it has more guests than chairs. Each bind looks up its views by
 * id with nullable lookups, so a layout that lacks a view simply skips that field. Tapping the
 * row's root hands its Table to onItemClick.
 */
package com.talrerio.rsvp.ui.adapters.rsvp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView

class TablesRvAdapter(
    val items: List<Table> = mutableListOf(),
    private var onItemClick: ((Table) -> Unit)?
) :
    RecyclerView.Adapter<TablesRvAdapter.TableViewHolder>() {

    inner class TableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindDefaultItem(position: Int) {
            // A null chair count is treated as 0. For example, 9 guests at 8 chairs is red, while
            // 8 guests at 8 chairs keeps the normal color.
            if (items[position].totalGuests > (items[position].chairs ?: 0)) {
                // `?.` skips the color change when the layout has no bg view.
                itemView.findViewById<View?>(R.id.bg)?.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.red_table
                    )
                )
            } else {
                itemView.findViewById<View?>(R.id.bg)?.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.enter_phone_act_header_txt_1
                    )
                )
            }
            // The template receives the table name first, then its number.
            itemView.findViewById<FontableTextView?>(R.id.tvTableName)?.text =
                TalreRioApplication.context.getString(R.string.template_table_name, items[position].name, items[position].number )

            itemView.findViewById<FontableTextView?>(R.id.tvGuestNum)?.text =
                TalreRioApplication.context.getString(R.string.template_guests_number, items[position].totalGuests)
            itemView.findViewById<FontableTextView?>(R.id.tvChairNum)?.text =
                TalreRioApplication.context.getString(R.string.template_chairs_number, items[position].chairs)
            // Only the root view listens for taps, and it passes the Table at this position.
            itemView.findViewById<ConstraintLayout?>(R.id.root)?.setOnClickListener {
                onItemClick?.invoke(items[position])
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder {
        // Every row uses one layout, so viewType is not read.
        val layoutRes = R.layout.item_rv_tables_default

        return TableViewHolder(
            LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        )
    }

    override fun onBindViewHolder(holder: TableViewHolder, position: Int) {
        holder.bindDefaultItem(position)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
