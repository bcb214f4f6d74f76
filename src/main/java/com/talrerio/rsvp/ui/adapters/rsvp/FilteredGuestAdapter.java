/*
 * Shows guests in a RecyclerView and lets rows be picked for removal. The list is narrowed first
 * by a side-and-relation filter and then by a name or phone search. setFilter rebuilds guests from
 * the originalGuests snapshot (or, for the golden-ring case with no filter, from the guest cache).
 * filterByString then narrows guests into filteredGuests, sorts it and redraws, and only
 * filteredGuests is counted and bound. A row click either runs the given action or, in edit mode
 * or without an action, toggles the guest's selected flag, keeps listForRemoveGuests in step and
 * posts an EnableGuestsEditMode event. Neither constructor fills filteredGuests, so nothing shows
 * until setFilter or filterByString runs once.
 */
package com.talrerio.rsvp.ui.adapters.rsvp;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.eventbus.EnableGuestsEditMode;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.talrerio.rsvp.framewrok.utils.NotEmptyUtil;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class FilteredGuestAdapter extends RecyclerView.Adapter<FilteredGuestAdapter.ViewHolder> {

    /**
     * Result of the side-and-relation filter. The first constructor stores the caller's list here,
     * so setFilter clears and refills that very list. The second constructor fills a list the
     * adapter owns.
     */
    protected List<Guest> guests = new ArrayList<>();
    /**
     * Snapshot taken at construction that every non-golden setFilter restarts from, so later
     * changes to the caller's list are not seen.
     */
    protected List<Guest> originalGuests = new ArrayList<>();
    protected ArrayList<Guest> filteredGuests = new ArrayList<>();
    /**
     * Last search text, which setFilter reapplies so that a new filter keeps the current search.
     */
    protected String currentFillteredString = "";
    /**
     * Guests selected in edit mode, in click order.
     */
    protected List<Guest> listForRemoveGuests = new ArrayList<>();
    public boolean isEditMode = false;
    private TAction<Guest> onGuestClickAction;
    /**
     * With isFromGolden set, a null filter takes guests from the guest cache whose relation id
     * equals goldenRingGuestRelation, instead of the snapshot.
     */
    private boolean isFromGolden = false;
    private long goldenRingGuestRelation;
    /**
     * Switches rows between showing the guest comment and showing the caller remark plus phone
     * round.
     */
    private boolean showGuestComment = false;

    public FilteredGuestAdapter(List<Guest> guests, TAction<Guest> onGuestClickAction) {
        this.guests = guests;
        this.originalGuests.addAll(guests);
        this.onGuestClickAction = onGuestClickAction;
    }

    public FilteredGuestAdapter(List<Guest> guests, boolean isFromGolden, boolean showGuestComment,
                                long goldenRingGuestRelation, TAction<Guest> onGuestClickAction) {
        this.guests.addAll(guests);
        this.originalGuests.addAll(this.guests);
        this.onGuestClickAction = onGuestClickAction;
        this.isFromGolden = isFromGolden;
        this.goldenRingGuestRelation = goldenRingGuestRelation;
        this.showGuestComment = showGuestComment;
    }

    @Override
    public int getItemCount() {
        return filteredGuests.size();

    }

    /**
     * A null filter restores the full or golden-ring set. Otherwise a guest must be on
     * filter.side, or for a custom side have a note equal to filter.freeSideNote. Its relation
     * must also equal filter.guestRelation, or be null when the filter relation id is NONE_ID, or
     * be anything when it is SUM_ID. filter.guestRelation must be non-null for these checks.
     */
    public void setFilter(GuestCache.Filter filter) {
        guests.clear();

        if (filter == null && isFromGolden) {
            getGuestsByRelation();
        } else if (filter == null) {
            guests.addAll(originalGuests);
        } else {
            for (Guest guest : originalGuests) {
                // Custom-side guests ignore filter.side and match by their note. For example, note
                // "Work" with SUM_ID keeps every custom guest noted "Work", whatever its relation.
                if (guest.getSide() == Guest.SIDE_CUSTOM) {
                    if (guest.getCustomSideNote() != null && guest.getCustomSideNote().equals(filter.freeSideNote) &&
                            guest.getGuestRelation() != null && guest.getGuestRelation().equals(filter.guestRelation)) {
                        guests.add(guest);
                    } else if (guest.getCustomSideNote() != null && guest.getCustomSideNote().equals(filter.freeSideNote) &&
                            guest.getGuestRelation() == null && filter.guestRelation.getId().equals(GuestRelation.NONE_ID)) {
                        guests.add(guest);
                    } else if (guest.getCustomSideNote() != null && guest.getCustomSideNote().equals(filter.freeSideNote) &&
                            filter.guestRelation.getId().equals(GuestRelation.SUM_ID)) {
                        guests.add(guest);
                    }
                } else if (guest.getSide() == filter.side &&
                        guest.getGuestRelation() != null && guest.getGuestRelation().equals(filter.guestRelation)) {
                    guests.add(guest);
                } else if (guest.getSide() == filter.side && guest.getGuestRelation() == null && filter.guestRelation.getId().equals(GuestRelation.NONE_ID)) {
                    guests.add(guest);
                } else if (guest.getSide() == filter.side && filter.guestRelation.getId().equals(GuestRelation.SUM_ID)) {
                    guests.add(guest);
                }
            }
        }

        // Without this step filteredGuests would still hold the result of the previous filter.
        filterByString(currentFillteredString);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_filtered_guest, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Guest guest = filteredGuests.get(position);
        // getColor must be a string that Color.parseColor accepts, or binding throws
        // IllegalArgumentException.
        holder.giftColor.setBackgroundColor(Color.parseColor(guest.getColor()));
        holder.guestName.setText(guest.getName());
        // A going guest with 3 approved of 5 invited shows "3/5". Any other status shows just "5".
        holder.guestNum.setText((guest.getRsvpStatus() != Guest.RSVP_STATUS_GOING ? "" : guest.getApprovedCount() + "/") + guest.getInvitedCount());
        // Shown again here because a recycled row may come from a hidden status 6 guest.
        holder.itemView.setVisibility(View.VISIBLE);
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
            case Guest.RSVP_STATUS_DELETED:
                holder.itemView.setVisibility(View.GONE);
                break;
            default:
                holder.statusIcon.setImageDrawable(null);
                break;
        }
        // The listener is set again on each bind so that it captures this row's guest. The
        // position is read at click time because the bound one may be stale by then.
        holder.layout.setOnClickListener(v -> {

            // The selected flag lives on the Guest itself, so it survives rebinding and
            // refiltering.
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

                // Posted after every toggle: true while at least one guest is picked, false once
                // the last one is unpicked.
                if (listForRemoveGuests.isEmpty()) {

                    EventBus.getDefault().post(new EnableGuestsEditMode(false));
                } else {

                    EventBus.getDefault().post(new EnableGuestsEditMode(true));
                }


            } else {
                onGuestClickAction.execute(guest);
            }

        });

        // Both branches set the background and the checkbox, so a recycled row never keeps another
        // guest's selection look.
        if (guest.isSelected()) {
            holder.layout.setBackgroundColor(Color.parseColor("#66000000"));
            holder.checkBox.setChecked(true);
        } else {
            holder.layout.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            holder.checkBox.setChecked(false);
        }

        if (isEditMode) {
            holder.editModeRl.setVisibility(View.VISIBLE);
        } else {
            holder.editModeRl.setVisibility(View.GONE);
        }

        // The trimmed copy serves only the visibility test; the comment text shown is untrimmed.
        String guestComment = NotEmptyUtil.isNotEmpty(guest.getGuestComment()) ? guest.getGuestComment().trim() : "";

        // In remark mode the comment views are left untouched, and in comment mode the remark and
        // round views are, so they keep whatever state the recycled row had.
        if (!showGuestComment) {


            if (NotEmptyUtil.isNotEmpty(guest.getCallerRemark())) {
                holder.noteLayout.setVisibility(View.VISIBLE);
                holder.noteText.setText(guest.getCallerRemark());
            } else {
                holder.noteLayout.setVisibility(View.GONE);
                holder.noteText.setText("");
            }

        }

        if (showGuestComment) {

            if (NotEmptyUtil.isNotEmpty(guestComment)) {
                holder.flGuestComment.setVisibility(View.VISIBLE);
                holder.tvGuestComment.setText(guest.getGuestComment());
            } else {
                holder.flGuestComment.setVisibility(View.GONE);
                holder.tvGuestComment.setText("");
            }

        }

        if (!showGuestComment) {
            // Both branches produce the decimal round, so the test below amounts to round != 0.
            // Round 2 shows "2"; round 0 hides the view.
            String phoneRound = guest.getPhoneRound() == 0 ? "0" : "" + guest.getPhoneRound();
            if (!phoneRound.equals("0")) {

                holder.phoneRoundLayout.setVisibility(View.VISIBLE);
                holder.phoneRoundText.setText(phoneRound);


                // Strike-through is set or cleared on every bind so a recycled TextView cannot
                // carry it over to another guest.
                if (guest.getRsvpStatus() == Guest.RSVP_STATUS_DELETED) {
                    holder.phoneRoundText.setPaintFlags(holder.phoneRoundText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.phoneRoundText.setPaintFlags(holder.phoneRoundText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } else {
                holder.phoneRoundLayout.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Keeps a guest when its lower-cased name contains the lower-cased text, or its phone contains
     * the text as typed. For example, "dan" matches "Daniel". Empty text keeps all guests, since
     * every string contains "". Names and phones must be non-null. The result is sorted with
     * GuestComparator and triggers a full redraw.
     */
    public void filterByString(String text) {

        currentFillteredString = text;
        if (text.isEmpty()) {

            filteredGuests = new ArrayList<>(guests);
        }

        ArrayList<Guest> filteredData = new ArrayList<>();

        for (Guest guest : guests) {
            final String lowerCaseTerm = text.toLowerCase();
            final String name = guest.getName().toLowerCase();
            final String phone = guest.getPhone();

            if (name.contains(lowerCaseTerm) || phone.contains(text)) {
                filteredData.add(guest);
            }
        }


        filteredGuests = filteredData;

        Collections.sort(filteredGuests, new GuestCache.GuestComparator());


        notifyDataSetChanged();

    }

    /**
     * Appends without clearing, so it relies on setFilter having cleared guests. It compares
     * relation ids as long values.
     */
    private void getGuestsByRelation() {
        for (Guest guest : GuestCache.getInstance().getAllObjects()) {

            if (guest.getGuestRelation() != null && guest.getGuestRelation().getId().longValue() == goldenRingGuestRelation) {
                guests.add(guest);
            }
        }
    }


    public void removeGuest(Guest guest) {

    }

    /**
     * Unflags only guests in the current filter result and empties the selection list. It does not
     * notify, so the caller must redraw.
     */
    public void clearGuestsCheckMarks() {
        for (Guest guest : guests) {
            guest.setSelected(false);
        }
        listForRemoveGuests.clear();
    }

    public List<Guest> getListForRemoveGuests() {
        return listForRemoveGuests;
    }

    /**
     * A null id picks the shown guest ranked highest by LastGuestComparator; Collections.max
     * throws NoSuchElementException when no rows are shown. The last matching index wins, and an
     * id that is not shown scrolls to the top.
     */
    public void scrollToGuest(RecyclerView rvGuests, Long idGuest) {

        Guest guest = null;
        if (idGuest == null) {
            guest = Collections.max(filteredGuests, new GuestCache.LastGuestComparator());
        }

        if (idGuest == null) {
            idGuest = guest.getId();
        }

        Integer newPosition = null;

        for (int i = 0; i < getItemCount(); i++) {
            if (filteredGuests.get(i).getId().equals(idGuest)) {
                Timber.d("New guest position %d", i);
                newPosition = i;
            }
        }

        rvGuests.smoothScrollToPosition(newPosition != null ? newPosition : 0);
    }

    /**
     * layout is the row root, which takes the click listener and the selection background.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView guestName;
        protected TextView guestNum;
        protected ImageView statusIcon;
        protected View giftColor;
        protected View layout;
        private RelativeLayout editModeRl;
        private CheckBox checkBox;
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
            editModeRl = view.findViewById(R.id.editModeCbContainer);
            checkBox = view.findViewById(R.id.editModeCb);
            noteLayout = view.findViewById(R.id.note_layout);
            noteText = view.findViewById(R.id.note_text);
            phoneRoundLayout = view.findViewById(R.id.round_number_layout);
            phoneRoundText = view.findViewById(R.id.round_number_text);
            tvGuestComment = view.findViewById(R.id.tv_guest_comment);
            flGuestComment = view.findViewById(R.id.fl_guests_comment);

            layout = view;
        }
    }
}
