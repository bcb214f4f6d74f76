// Stand-in for the expandablerecyclerview library (2.x API): the registry's build targets the pre-androidx support library.
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each parent of the given list followed, while it is expanded, by its children. The list is
 * kept by reference: callers change it and then report the change with notifyParentItem*.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    /** One shown row: a parent (child == -1) or the child at index child of parent. */
    private static class Row {
        final ParentListItem parent;
        final int child;
        boolean expanded;

        Row(ParentListItem parent, int child) {
            this.parent = parent;
            this.child = child;
        }
    }

    private final List<? extends ParentListItem> mParentItemList;
    private final List<Row> mRows = new ArrayList<>();

    public ExpandableRecyclerAdapter(List<? extends ParentListItem> parentItemList) {
        mParentItemList = parentItemList;
        for (ParentListItem parent : parentItemList) {
            mRows.addAll(rowsOf(parent));
        }
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int parentPosition, ParentListItem parentListItem);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int childPosition, Object childListItem);

    public List<? extends ParentListItem> getParentItemList() {
        return mParentItemList;
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).child < 0 ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return viewType == TYPE_PARENT ? onCreateParentViewHolder(viewGroup) : onCreateChildViewHolder(viewGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = mRows.get(position);
        if (row.child < 0) {
            int parentPosition = 0;
            for (int i = 0; i < position; i++) {
                parentPosition += mRows.get(i).child < 0 ? 1 : 0;
            }
            ((PVH) holder).setExpanded(row.expanded);
            onBindParentViewHolder((PVH) holder, parentPosition, row.parent);
        } else {
            onBindChildViewHolder((CVH) holder, row.child, row.parent.getChildItemList().get(row.child));
        }
    }

    /** Expands the parent shown at the given adapter position, inserting its child rows below it. */
    public void onParentListItemExpanded(int position) {
        Row row = mRows.get(position);
        if (!row.expanded) {
            row.expanded = true;
            int count = row.parent.getChildItemList().size();
            for (int i = 0; i < count; i++) {
                mRows.add(position + 1 + i, new Row(row.parent, i));
            }
            notifyItemRangeInserted(position + 1, count);
        }
    }

    /** Collapses the parent shown at the given adapter position, removing its child rows. */
    public void onParentListItemCollapsed(int position) {
        Row row = mRows.get(position);
        if (row.expanded) {
            row.expanded = false;
            int end = endOfRowsOf(position);
            mRows.subList(position + 1, end).clear();
            notifyItemRangeRemoved(position + 1, end - position - 1);
        }
    }

    /** Shows the parent just inserted at parentPosition of the parent list, with its children if it starts expanded. */
    public void notifyParentItemInserted(int parentPosition) {
        int start = rowOfParent(parentPosition);
        List<Row> rows = rowsOf(mParentItemList.get(parentPosition));
        mRows.addAll(start, rows);
        notifyItemRangeInserted(start, rows.size());
    }

    /** Drops the rows of the parent just removed from parentPosition of the parent list. */
    public void notifyParentItemRemoved(int parentPosition) {
        int start = rowOfParent(parentPosition);
        int end = endOfRowsOf(start);
        mRows.subList(start, end).clear();
        notifyItemRangeRemoved(start, end - start);
    }

    /** The adapter position of the parent-th parent row, or the row count if there are fewer parents. */
    private int rowOfParent(int parent) {
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i).child < 0 && parent-- == 0) {
                return i;
            }
        }
        return mRows.size();
    }

    /** The position just past the child rows that follow the parent row at parentRow. */
    private int endOfRowsOf(int parentRow) {
        int end = parentRow + 1;
        while (end < mRows.size() && mRows.get(end).child >= 0) {
            end++;
        }
        return end;
    }

    private static List<Row> rowsOf(ParentListItem parent) {
        List<Row> rows = new ArrayList<>();
        Row parentRow = new Row(parent, -1);
        parentRow.expanded = parent.isInitiallyExpanded();
        rows.add(parentRow);
        if (parentRow.expanded) {
            for (int i = 0; i < parent.getChildItemList().size(); i++) {
                rows.add(new Row(parent, i));
            }
        }
        return rows;
    }
}
