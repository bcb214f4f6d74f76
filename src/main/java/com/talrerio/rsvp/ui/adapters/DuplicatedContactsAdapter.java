/*
 * Lists contacts grouped by phone number so the user can remove duplicates one by one. The
 * caller's list is sorted in place by name and then by phone. Because Collections.sort is stable,
 * rows end in phone order, and rows sharing a phone stay in name order. A gap view marks the start
 * of each new phone group. The remove button edits both caller lists in place. In a group of
 * exactly two, both rows leave duplicatedContacts, and emptying that list triggers onFinishAction.
 */
package com.talrerio.rsvp.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.monkeytechy.framework.interfaces.Action;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DuplicatedContactsAdapter extends BaseAdapter {

    private final Context context;
    private List<Contact> duplicatedContacts;
    /**
     * The caller's list; taps on remove delete the tapped contact from it.
     */
    private List<Contact> selectedContacts;
    private final Action onFinishAction;
    private Action refreshAction;

    public List<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    public DuplicatedContactsAdapter(Context context, List<Contact> contacts, List<Contact> selected, Action onFinishAction) {
        this.context = context;
        this.duplicatedContacts = contacts;
        this.selectedContacts = selected;
        this.onFinishAction = onFinishAction;
        // contacts and duplicatedContacts are the same list, so both sorts reorder the caller's
        // list; every contact needs a non-null name and phone.
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(final Contact c1, final Contact c2) {
                return c1.getName().compareTo(c2.getName());
            }
        });

        // Example: (Ben,555), (Amy,555), (Cal,111) becomes (Cal,111), (Amy,555), (Ben,555), since
        // the earlier name order is kept among equal phones.
        Collections.sort(duplicatedContacts, new Comparator<Contact>() {
            @Override
            public int compare(final Contact c1, final Contact c2) {
                return c1.getPhone().compareTo(c2.getPhone());
            }
        });
    }

    @Override
    public int getCount() {
        return duplicatedContacts != null ? duplicatedContacts.size() : 0;
    }

    @Override
    public Contact getItem(int position) {
        return duplicatedContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = new BaseViewHolder();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_duplicated_contacts, parent, false);
            holder.name = convertView.findViewById(R.id.name_text);
            holder.phoneNumber = convertView.findViewById(R.id.phone_number_text);
            holder.gapLayout = convertView.findViewById(R.id.gap_layout);
            holder.removeBtn = convertView.findViewById(R.id.remove_btn);
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }

        final Contact contact = getItem(position);
        holder.name.setText(contact.getName());
        // A phone equal to "---" is shown as blank text.
        holder.phoneNumber.setText(contact.getPhone().equals("---") ? "" : contact.getPhone());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The gap is hidden for the first row and for rows whose phone matches the row above, and
        // shown where a new phone starts. Example: phones 111, 555, 555 give a gap only above the
        // first 555.
        if (position == 0 || contact.getPhone().equals(duplicatedContacts.get(position - 1).getPhone())) {
            holder.gapLayout.setVisibility(View.GONE);
        } else {
            holder.gapLayout.setVisibility(View.VISIBLE);
        }

        holder.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts the tapped contact's group across the whole list, not just the adjacent
                // rows.
                int duplicatedCounter = 0;
                for (Contact c : duplicatedContacts) {
                    if (c.getPhone().equals(contact.getPhone())) {
                        duplicatedCounter++;
                    }
                }

                // With a pair, removing one row leaves no duplicate, so every row with that phone
                // is removed. The index only advances when nothing is removed, because removal
                // shifts the next row into the current index.
                if (duplicatedCounter == 2) {
                    int index = 0;
                    while (index < duplicatedContacts.size()) {
                        if (duplicatedContacts.get(index).getPhone().equals(contact.getPhone())) {
                            Contact checkContact = duplicatedContacts.get(index);
                            duplicatedContacts.remove(index);
                            // Only the tapped contact, matched by equals, leaves selectedContacts;
                            // its partner stays selected.
                            if (checkContact.equals(contact)) {
                                int indexSelectedContact = selectedContacts.indexOf(checkContact);
                                if (indexSelectedContact != -1) {
                                    selectedContacts.remove(indexSelectedContact);
                                }
                            }
                            continue;
                        }

                        index++;
                    }

                    // Notified once, after all removals, so the list redraws from the final state.
                    notifyDataSetChanged();
                    // Only the pair branch can end the list here; the three-or-more branch still
                    // leaves at least two rows.
                    if (duplicatedContacts.isEmpty() && onFinishAction != null) {
                        onFinishAction.execute();
                    }
                } else {
                    // With three or more rows sharing a phone, only the tapped row goes and the
                    // group stays. The tapped contact also leaves selectedContacts.
                    duplicatedContacts.remove(contact);
                    selectedContacts.remove(contact);
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    public static class BaseViewHolder {
        TextView name;
        TextView phoneNumber;
        View gapLayout;
        View removeBtn;
    }
}
