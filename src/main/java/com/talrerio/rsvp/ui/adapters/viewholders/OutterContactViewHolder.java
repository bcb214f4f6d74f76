/*
 * Parent row of an expandable contact list that shows a Contact's name each time bind is called.
 */
package com.talrerio.rsvp.ui.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.offline.Contact;

public class OutterContactViewHolder extends ParentViewHolder {
    private TextView mTitle;

    public OutterContactViewHolder(View view) {
        super(view);

        mTitle = view.findViewById(R.id.item_many_contacts_name);
    }

    public void bind(Contact contact) {
        mTitle.setText(contact.getName());
    }
}
