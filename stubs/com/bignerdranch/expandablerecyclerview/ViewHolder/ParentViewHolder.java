// Stand-in for the expandablerecyclerview library (2.x API): the registry's build targets the pre-androidx support library.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;

/** Holder of a parent row; a click on the row toggles its expansion through the adapter that bound it. */
public class ParentViewHolder extends RecyclerView.ViewHolder {
    private boolean mExpanded;

    public ParentViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(v -> {
            if (mExpanded) {
                collapseView();
            } else {
                expandView();
            }
        });
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    protected void expandView() {
        int position = getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            mExpanded = true;
            ((ExpandableRecyclerAdapter<?, ?>) getBindingAdapter()).onParentListItemExpanded(position);
        }
    }

    protected void collapseView() {
        int position = getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            mExpanded = false;
            ((ExpandableRecyclerAdapter<?, ?>) getBindingAdapter()).onParentListItemCollapsed(position);
        }
    }
}
