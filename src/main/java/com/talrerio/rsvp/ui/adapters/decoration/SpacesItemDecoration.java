package com.talrerio.rsvp.ui.adapters.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives each row equal side and bottom insets in pixels; with space 8, neighbouring rows sit 8
 * apart, not 16.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    protected int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Add top margin only for the first item to avoid double space between items
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;

        if (parent.getChildPosition(view) == 0)
            outRect.top = space;
    }
}
