/*
 * Shows guests in a RecyclerView narrowed by a name or phone search, and lets rows be picked for
 * removal. filterByString rebuilds guests from the originalGuests snapshot, which
 * setOriginalGuests can replace. Counting and binding both read guests. Neither method notifies,
 * so the caller must refresh the view after them. A row click either runs the given action or, in
 * edit mode or without an action, toggles the guest's selected flag, keeps listForRemoveGuests in
 * step and posts a RemoveGuestsByStatusEvent.
 */
package com.talrerio.rsvp.ui.adapters.rsvp;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.eventbus.RemoveGuestsByStatusEvent;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.utils.NotEmptyUtil;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FilteredGuestByStringAdapter extends RecyclerView.Adapter<FilteredGuestByStringAdapter.ViewHolder> {
    private final String TAG = getClass().getSimpleName();
    public boolean isEditMode = false;
    /**
     * Starts as the caller's list itself. An empty search clears and refills whatever list this
     * field then holds, while a non-empty search swaps in a new list.
     */
    public List<Guest> guests;
    private final TAction<Guest> onGuestClickAction;
    private String filterString = "";
    /**
     * Snapshot that every search starts from, copied at construction.
     */
    private List<Guest> originalGuests;
    private List<Guest> listForRemoveGuests = new ArrayList<>();
    /**
     * When true, rows always show the phone round, zero included. Otherwise the round views are
     * left as the inflated or recycled row had them.
     */
    private final boolean isFromCallList;

    public FilteredGuestByStringAdapter(List<Guest> guests, TAction<Guest> onGuestClickAction, boolean isFromCallList) {
        this.guests = guests;
        this.originalGuests = new ArrayList<>(guests);
        this.onGuestClickAction = onGuestClickAction;
        this.isFromCallList = isFromCallList;
        // Empty text clears the caller's list and refills it from the copy, so its contents end up
        // unchanged.
        filterByString(filterString);
    }

    /**
     * layout is the row root, which takes the click listener and the selection background. This
     * holder has no checkbox.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView guestName;
        protected TextView guestNum;
        protected ImageView statusIcon;
        protected View giftColor;
        protected View layout;
        protected View noteLayout;
        protected TextView noteText;
        protected View phoneRoundLayout;
        protected TextView phoneRoundText;
        protected TextView tvGuestComment;
        protected View flGuestComment;

        public ViewHolder(View view) {
            super(view);
            giftColor = view.findViewById(R.id.giftColor);
            guestName = view.findViewById(R.id.guestName);
            guestNum = view.findViewById(R.id.guestNum);
            statusIcon = view.findViewById(R.id.statusIcon);

            noteLayout = view.findViewById(R.id.note_layout);
            noteText = view.findViewById(R.id.note_text);
            phoneRoundLayout = view.findViewById(R.id.round_number_layout);
            phoneRoundText = view.findViewById(R.id.round_number_text);
            tvGuestComment = view.findViewById(R.id.tv_guest_comment);
            flGuestComment = view.findViewById(R.id.fl_guests_comment);

            layout = view;
        }
    }

    /**
     * Does not refilter, so the shown rows change only at the next filterByString call.
     */
    public void setOriginalGuests(List<Guest> guests) {
        this.originalGuests.clear();
        this.originalGuests.addAll(guests);
    }

    /**
     * The name test ignores case and the phone test is a plain substring match. && binds tighter
     * than ||, so each null check guards only its own half. A guest with a null phone can still
     * match by name, for example "ana" matching "Hannah".
     */
    public void filterByString(String text) {
        this.filterString = text;
        // Restores every snapshot guest in place and returns early.
        if (text.isEmpty()) {
            guests.clear();
            guests.addAll(originalGuests);
            return;
        }

        List<Guest> filteredData = new ArrayList<>();

        for (Guest guest : originalGuests) {

            if (guest.getName() != null
                    && guest.getName().toLowerCase().contains(text.toLowerCase())
                    || (guest.getPhone() != null) && guest.getPhone().contains(text)) {
                filteredData.add(guest);
            }

        }

        guests = filteredData;
    }

    @Override
    public int getItemCount() {
        return guests.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The position indexes guests, the same list that getItemCount counts.
        final Guest guest = guests.get(position);
        holder.giftColor.setBackgroundColor(Color.parseColor(guest.getColor()));
        holder.guestName.setText(guest.getName());
        // Going guests show approved over invited, for example "3/5"; other statuses show only the
        // invited count.
        holder.guestNum.setText((guest.getRsvpStatus() != Guest.RSVP_STATUS_GOING ? "" : guest.getApprovedCount() + "/") + guest.getInvitedCount());
        // Deleted guests have no case here, so they fall to default: the icon is cleared and the
        // row stays visible.
        switch (guest.getRsvpStatus()) {
            case Guest.RSVP_STATUS_NONE:
                holder.statusIcon.setImageResource(R.drawable.icon_status_invite);
                break;
            case Guest.RSVP_STATUS_GOING:
                holder.statusIcon.setImageResource(R.drawable.icon_status_yes);
                break;
            case Guest.RSVP_STATUS_NOT_GOING:
                holder.statusIcon.setImageResource(R.drawable.icon_status_no);
                break;
            case Guest.RSVP_STATUS_NOT_DONT_KNOW:
                holder.statusIcon.setImageResource(R.drawable.icon_status_maybe);
                break;
            case Guest.RSVP_STATUS_WRONG_PHONE:
                holder.statusIcon.setImageResource(R.drawable.ic_wrong_number);
                break;
            default:
                holder.statusIcon.setImageDrawable(null);
                break;
        }
        // The event posted after each toggle is true while any guest is picked and false once none
        // remain.
        holder.layout.setOnClickListener(v -> {

            if (onGuestClickAction == null || isEditMode) {
                if (guest.isSelected()) {
                    listForRemoveGuests.remove(guest);
                    guest.setSelected(false);
                    notifyItemChanged(holder.getAdapterPosition());
                } else {
                    listForRemoveGuests.add(guest);
                    guest.setSelected(true);
                    notifyItemChanged(holder.getAdapterPosition());
                }

                if (listForRemoveGuests.isEmpty()) {

                    EventBus.getDefault().post(new RemoveGuestsByStatusEvent(false));
                } else {

                    EventBus.getDefault().post(new RemoveGuestsByStatusEvent(true));
                }

                Log.d(TAG, "Click. Guest id:  " + "  " + guest.getId() + "\n"
                        + "Is selected:  " + "  " + guest.isSelected() + "\n"
                        + "Array for delete size:  " + "  " + listForRemoveGuests.size());
            } else {
                onGuestClickAction.execute(guest);
            }

        });

        // Both branches set the background so a recycled row drops any stale selection look.
        if (guest.isSelected()) {
            holder.layout.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            holder.layout.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        }

        // The remark and the guest comment are each shown when non-empty, independently of each
        // other.
        if (NotEmptyUtil.isNotEmpty(guest.getCallerRemark())) {
            holder.noteLayout.setVisibility(View.VISIBLE);
            holder.noteText.setText(guest.getCallerRemark());
        } else {
            holder.noteLayout.setVisibility(View.GONE);
            holder.noteText.setText("");
        }

        if (NotEmptyUtil.isNotEmpty(guest.getGuestComment())) {
            holder.flGuestComment.setVisibility(View.VISIBLE);
            holder.tvGuestComment.setText(guest.getGuestComment());
        } else {
            holder.flGuestComment.setVisibility(View.GONE);
            holder.tvGuestComment.setText("");
        }

        if (isFromCallList) {
            holder.phoneRoundLayout.setVisibility(View.VISIBLE);
            holder.phoneRoundText.setText("" + guest.getPhoneRound());

            // Strike-through is set for deleted guests and cleared otherwise, so a recycled
            // TextView stays correct.
            if (guest.getRsvpStatus() == Guest.RSVP_STATUS_DELETED) {
                holder.phoneRoundText.setPaintFlags(holder.phoneRoundText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.phoneRoundText.setPaintFlags(holder.phoneRoundText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    @Override
    public FilteredGuestByStringAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_filtered_guest, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Unflags every guest of the snapshot, shown or hidden by the search, and does not notify.
     */
    public void clearGuestsCheckMarks() {
        for (Guest guest : originalGuests) {
            guest.setSelected(false);
        }
        listForRemoveGuests.clear();
    }

    /**
     * The live list, so changes made by the caller alter the adapter's selection bookkeeping.
     */
    public List<Guest> getListForRemoveGuests() {
        return listForRemoveGuests;
    }
}
