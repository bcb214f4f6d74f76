/*
 * Shows the guest filters from the GuestCache singleton as a RecyclerView list, with a fixed "no
 * filter" header row at position 0 followed by one row per filter. The constructor reads the
 * cache's map from side key to relation-keyed filters once and flattens it into one ordered list.
 * The order is first user side, second user side, both sides, the custom-side keys counted upward
 * from Guest.SIDE_CUSTOM, and finally the no-side group. Binding turns each filter into a label,
 * counts and a relation color. A tap passes the filter to the listener, or null from the header.
 * Nothing here rebuilds the list afterwards.
 */
package com.talrerio.rsvp.ui.adapters.rsvp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GuestFilterSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder; only
     * position 0 gets TYPE_HEADER.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    /**
     * Flattened rows without the header, so adapter position p maps to index p - 1.
     */
    private List<GuestCache.Filter> filters = new ArrayList<>();
    private OnGiftSelectedListener onGiftSelectedListener;


    /**
     * Each side's group is copied out of the cache map into a new list, so sorting here does not
     * reorder the cache's maps. A missing key yields an empty list rather than null.
     */
    public GuestFilterSelectAdapter(OnGiftSelectedListener onGiftSelectedListener) {
        HashMap<Integer, HashMap<GuestRelation, GuestCache.Filter>> filters = GuestCache.getInstance().getFilters();

        ArrayList<GuestCache.Filter> filtersStars = filters.get(Guest.SIDE_BOTH) != null ? new ArrayList<>(filters.get(Guest.SIDE_BOTH).values()) : new ArrayList<>();

        ArrayList<GuestCache.Filter> filtersSide1 = filters.get(Guest.SIDE_USER_1) != null ? new ArrayList<>(filters.get(Guest.SIDE_USER_1).values()) : new ArrayList<>();
        ArrayList<GuestCache.Filter> filtersSide2 = filters.get(Guest.SIDE_USER_2) != null ? new ArrayList<>(filters.get(Guest.SIDE_USER_2).values()) : new ArrayList<>();

        ArrayList<GuestCache.Filter> freeSide = filters.get(Guest.SIDE_CUSTOM) != null ? new ArrayList<>(filters.get(Guest.SIDE_CUSTOM).values()) : new ArrayList<>();

        ArrayList<GuestCache.Filter> noSide = filters.get(Guest.SIDE_NONE) != null ? new ArrayList<>(filters.get(Guest.SIDE_NONE).values()) : new ArrayList<>();


        // The fixed groups sort by the natural order of guestRelation.getId(), so relations appear
        // in id order within each side; the custom-side groups below use
        // GuestCache.GuestFilterComparator instead.
        Collections.sort(filtersStars, new Comparator<GuestCache.Filter>() {
            @Override
            public int compare(GuestCache.Filter f1, GuestCache.Filter f2) {
                return f1.guestRelation.getId().compareTo(f2.guestRelation.getId());
            }
        });

        Collections.sort(filtersSide1, new Comparator<GuestCache.Filter>() {
            @Override
            public int compare(GuestCache.Filter f1, GuestCache.Filter f2) {
                return f1.guestRelation.getId().compareTo(f2.guestRelation.getId());
            }
        });


        Collections.sort(filtersSide2, new Comparator<GuestCache.Filter>() {
            @Override
            public int compare(GuestCache.Filter f1, GuestCache.Filter f2) {
                return f1.guestRelation.getId().compareTo(f2.guestRelation.getId());
            }
        });


        Collections.sort(noSide, new Comparator<GuestCache.Filter>() {
            @Override
            public int compare(GuestCache.Filter f1, GuestCache.Filter f2) {
                return f1.guestRelation.getId().compareTo(f2.guestRelation.getId());
            }
        });

        // Append order sets display order. For example, two side-1 filters and one both-sides
        // filter fill indexes 0, 1 and 2, which show at positions 1, 2 and 3.
        this.filters = new ArrayList<>();

        this.filters.addAll(filtersSide1);
        this.filters.addAll(filtersSide2);
        this.filters.addAll(filtersStars);


        // free-text sides are stored under consecutive keys starting at 4
        if (filters.get(Guest.SIDE_CUSTOM) != null) {
            int index = Guest.SIDE_CUSTOM;

            // The scan stops at the first key with no entry, so a gap in the key sequence leaves
            // out every custom side above it.
            while (filters.get(index) != null) {
                ArrayList<GuestCache.Filter> freeSides;
                if (filters.get(index) != null) {
                    freeSides = filters.get(index) != null ? new ArrayList<>(filters.get(index).values()) : new ArrayList<>();
                    Collections.sort(freeSides, new GuestCache.GuestFilterComparator());


                    this.filters.addAll(freeSides);
                    index++;

                }

            }
        }
        this.filters.addAll(noSide);

        this.onGiftSelectedListener = onGiftSelectedListener;
    }

    @Override
    public int getItemCount() {
        return filters.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 gets a HeadHolder through getItemViewType, so every other position reaches
        // this branch.
        if (holder instanceof ItemHolder) {

            ItemHolder rgv = (ItemHolder) holder;
            final GuestCache.Filter g = getItem(position);
            // Each assignment replaces the previous one only when its side matches, so the last
            // matching test wins. A side outside these cases keeps the empty string, and any side
            // >= SIDE_CUSTOM shows the filter's own freeSideNote.
            String sideName = g.side == Guest.SIDE_USER_1 ? UserManager.INSTANCE.getCurrentUser().getEvent().getMyName() : "";
            sideName = g.side == Guest.SIDE_USER_2 ? UserManager.INSTANCE.getCurrentUser().getEvent().getOtherName() : sideName;
            sideName = g.side == Guest.SIDE_BOTH ? holder.itemView.getContext().getString(R.string.both) : sideName;
            sideName = g.side >= Guest.SIDE_CUSTOM ? g.freeSideNote : sideName;


            // A SUM_ID relation marks a side's summary row. For example, a side-1 summary with 40
            // invites shows the "invitees of" text, the getMyName() value and "(40)" on the
            // summary background in font style 2; SIDE_NONE uses the "without side" text instead.
            if (g.guestRelation.getId() == GuestRelation.SUM_ID) {
                sideName = g.side != Guest.SIDE_NONE ? holder.itemView.getContext().getString(R.string.invitees_of) + " " + sideName : holder.itemView.getContext().getString(R.string.without_side);
                sideName = sideName + " (" + g.invitesAmount + ")";
                rgv.guestName.setText(sideName);
                rgv.layout.setBackgroundColor(TalreRioApplication.context.getResources().getColor(R.color.filter_sum_bg));
                rgv.guestName.setFont(TalreRioApplication.context, 2);
            } else {
                // Background and font are set on both branches so that a recycled holder does not
                // keep summary styling from an earlier row.
                rgv.layout.setBackgroundColor(TalreRioApplication.context.getResources().getColor(R.color.filter_normal_bg));
                rgv.guestName.setFont(TalreRioApplication.context, 0);
                if (g.guestRelation.getId() == GuestRelation.NONE_ID) {
                    rgv.guestName.setText(holder.itemView.getContext().getString(R.string.filter_without_category) + " (" + g.invitesAmount + ")");
                } else {
                    rgv.guestName.setText(g.guestRelation.getName() + " (" + g.invitesAmount + ")");
                }
            }
            // Color.parseColor throws IllegalArgumentException when the relation's color string
            // cannot be parsed.
            rgv.giftColor.setBackgroundColor(Color.parseColor(g.guestRelation.getColor()));

            // The total is joined directly to the guests string resource, with no separator added
            // here.
            String guestString = g.totalguestAmount + holder.itemView.getContext().getString(R.string.guests);

            rgv.guestNum.setText(guestString);

            // layout itself carries the id giftSelectLayout, and View.findViewById returns the
            // view itself on an id match, so the listener sits on the row root. Each bind replaces
            // it with one that captures this row's filter.
            rgv.layout.findViewById(R.id.giftSelectLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGiftSelectedListener.onSelected(g);
                }
            });

        } else {
            HeadHolder rgv = (HeadHolder) holder;

            // A null argument tells the listener that no filter is chosen.
            rgv.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGiftSelectedListener.onSelected(null);
                }
            });
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns these two types, so this adapter's own positions never
        // reach the null return.
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gift_to_filter, parent, false);

            return new ItemHolder(itemView);
        } else if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.head_gift_to_filter, parent, false);

            return new HeadHolder(itemView);
        }
        return null;
    }

    /**
     * Shifts past the header row; position 0 would read index -1, so only item positions call
     * this.
     */
    private GuestCache.Filter getItem(int position) {
        return filters.get(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public interface OnGiftSelectedListener {
        void onSelected(GuestCache.Filter filter);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected TextView guestNum;
        protected FontableTextView guestName;
        protected View giftColor;
        protected RelativeLayout layout;

        public ItemHolder(View itemView) {
            super(itemView);
            giftColor = itemView.findViewById(R.id.viwRsvpGiftCategory);
            guestNum = itemView.findViewById(R.id.txtRsvpGiftGuestNum);
            guestName = itemView.findViewById(R.id.textRsvpGiftName);
            layout = itemView.findViewById(R.id.giftSelectLayout);
            ImageView img = itemView.findViewById(R.id.manyGuestsToGiftIcon);
            img.setColorFilter(TalreRioApplication.context.getResources().getColor(R.color.white));
        }
    }


    /**
     * The header's title and counts are set in this constructor rather than on bind, so they show
     * the cache as it was when the holder was created. The title count is the size of
     * getAllObjects(), while the guest number comes from getTotalGuestNumber().
     */
    public class HeadHolder extends RecyclerView.ViewHolder {
        protected TextView guestNum;
        protected FontableTextView guestName;
        protected RelativeLayout layout;

        public HeadHolder(View itemView) {
            super(itemView);
            guestNum = itemView.findViewById(R.id.txtRsvpGiftGuestNum);
            guestName = itemView.findViewById(R.id.textRsvpGiftName);
            layout = itemView.findViewById(R.id.giftSelectLayout);
            ImageView img = itemView.findViewById(R.id.manyGuestsToGiftIcon);
            img.setColorFilter(TalreRioApplication.context.getResources().getColor(R.color.white));
            ImageView img2 = itemView.findViewById(R.id.HeadGiftTouch);
            img2.setColorFilter(TalreRioApplication.context.getResources().getColor(R.color.black));

            int totalGuests = GuestCache.getInstance().getTotalGuestNumber();

            String title = itemView.getContext().getString(R.string.no_filter_title);

            int allFiltersSize = GuestCache.getInstance().getAllObjects().size();

            title = title + " (" + allFiltersSize + ") ";

            guestName.setText(title);

            String guestString = totalGuests + itemView.getContext().getString(R.string.guests);

            guestNum.setText(guestString);
        }
    }
}
