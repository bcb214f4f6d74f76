/*
 * Backs a checkable contact list that holds three collections: allContacts has every contact,
 * shownContacts has those matching the current name filter, and selectedContacts has the ticked
 * ones. The selection survives filtering. Tapping a row toggles that contact, or in single-choice
 * mode makes it the only one, then repaints. In multi-choice mode a tap also tells refreshAction
 * whether it added (true) or removed (false). addOrUndo ticks every shown contact at once and
 * remembers which were new, so the next call can take back exactly those. filterByString forgets
 * that memory.
 */
package com.talrerio.rsvp.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept as the caller's list, while shownContacts starts as a separate ArrayList, so filtering
     * only ever replaces shownContacts and never edits this one.
     */
    private final List<Contact> allContacts;
    private List<Contact> shownContacts;
    /**
     * Contacts added by the latest bulk addOrUndo; while it is non-empty the next addOrUndo call
     * undoes instead of adding.
     */
    private List<Contact> lastAdded = new ArrayList<>();
    /**
     * Membership, and so the checkbox state, depends on how Contact defines equals and hashCode.
     */
    private HashSet<Contact> selectedContacts = new HashSet<>();
    private TAction<Boolean> refreshAction;
    private boolean isSingleChoose = false;

    public ContactsAdapter(Context context, List<Contact> contacts, TAction<Boolean> refreshAction) {
        this.context = context;
        this.allContacts = contacts;
        this.shownContacts = new ArrayList<>(allContacts);
        this.refreshAction = refreshAction;
    }

    /**
     * This constructor leaves refreshAction null, so row taps skip the callback; it is used with
     * isSingleChoose to pick at most one contact.
     */
    public ContactsAdapter(Context context, List<Contact> all, boolean isSingleChoose) {
        this.context = context;
        this.allContacts = all;
        this.shownContacts = new ArrayList<>(allContacts);
        this.isSingleChoose = isSingleChoose;
    }

    @Override
    public int getCount() {
        return shownContacts != null ? shownContacts.size() : 0;
    }

    @Override
    public Contact getItem(int position) {
        return shownContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public HashSet<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Example: shown A, B, C with B already selected; the first call records A and C in lastAdded
     * and selects them, and the second call removes only A and C, leaving B. Both paths pass false
     * to refreshAction.
     */
    public void addOrUndo() {
        if (lastAdded.isEmpty()) {
            for (Contact contact : shownContacts) {
                if (!selectedContacts.contains(contact)) {
                    lastAdded.add(contact);
                }
            }

            selectedContacts.addAll(lastAdded);
            refreshAction.execute(false);
            notifyDataSetChanged();
        } else {
            selectedContacts.removeAll(lastAdded);
            // Emptying lastAdded makes the following call add again rather than undo twice.
            lastAdded = new ArrayList<>();
            refreshAction.execute(false);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view stores its holder in its tag, and a reused view hands back
        // the holder it already has.
        ContactsAdapter.BaseViewHolder holder = new ContactsAdapter.BaseViewHolder();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_contacts, parent, false);
            holder.name = convertView.findViewById(R.id.name_text);
            holder.checkbox = convertView.findViewById(R.id.check_box);
            holder.layout = convertView.findViewById(R.id.item_layout);
            // The checkbox ignores touches, so taps reach the row listener and the box only
            // mirrors selectedContacts.
            holder.checkbox.setClickable(false);
            convertView.setTag(holder);
        } else {
            holder = (ContactsAdapter.BaseViewHolder) convertView.getTag();
        }

        Contact contact = getItem(position);
        holder.name.setText(contact.getName());
        // Checked state and background are reset on every bind, because a recycled row still shows
        // its previous contact's state.
        holder.checkbox.setChecked(selectedContacts.contains(contact));
        holder.layout.setBackgroundColor(selectedContacts.contains(contact) ?
                context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.transparent));


        // The listener is replaced on each bind so it acts on this position's contact, not the one
        // the recycled row showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single choice: tapping the selected contact clears the selection, and tapping
                // another one replaces it; refreshAction is not called here.
                if (isSingleChoose) {
                    if (selectedContacts.contains(contact)) {
                        selectedContacts.clear();
                    } else {
                        selectedContacts.clear();
                        selectedContacts.add(contact);
                    }
                    notifyDataSetChanged();
                } else {

                    if (selectedContacts.contains(contact)) {
                        selectedContacts.remove(contact);
                        notifyDataSetChanged();
                        if (refreshAction != null)
                            refreshAction.execute(false);
                    } else {
                        selectedContacts.add(contact);
                        notifyDataSetChanged();
                        if (refreshAction != null)
                            refreshAction.execute(true);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Keeps contacts whose name contains newText, ignoring case; contacts with a null name never
     * match, and an empty text keeps every named contact. Example: "an" keeps "Dana" and "ANNA".
     * The selection is untouched, but lastAdded is reset so an undo cannot reach contacts from an
     * earlier filter. newText must not be null.
     */
    public void filterByString(String newText) {
        lastAdded = new ArrayList<>();
        if (newText.isEmpty()) {
            shownContacts = new ArrayList<>(allContacts);
        }

        List<Contact> newShownContacts = new ArrayList<>();
        for (Contact contact : allContacts) {
            if (contact.getName() != null && contact.getName().toLowerCase().contains(newText.toLowerCase())) {
                newShownContacts.add(contact);
            }
        }

        shownContacts = newShownContacts;
        notifyDataSetChanged();
    }

    public static class BaseViewHolder {
        TextView name;
        CheckBox checkbox;
        RelativeLayout layout;
    }
}
