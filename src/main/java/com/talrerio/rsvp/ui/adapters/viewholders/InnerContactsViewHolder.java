/*
 * Binds one phone number of a contact as a child row of an expandable list, and reports a tap on
 * the row to an OnChooseFromManyPhones listener.
 */
package com.talrerio.rsvp.ui.adapters.viewholders;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.offline.ManyPhonesModel;
import com.talrerio.rsvp.ui.adapters.listeners.OnChooseFromManyPhones;

public class InnerContactsViewHolder extends ChildViewHolder {

    private OnChooseFromManyPhones mListener;
    private TextView name;
    private CheckBox checkbox;
    private RelativeLayout layout;

    public InnerContactsViewHolder(View itemView, OnChooseFromManyPhones listener) {
        super(itemView);
         name=itemView.findViewById(R.id.name_text);
         checkbox = itemView.findViewById(R.id.check_box);
         layout=itemView.findViewById(R.id.item_layout);
        mListener = listener;
    }

    public void bind(final ManyPhonesModel phonesModel) {
        this.name.setText(phonesModel.getPhone());


        // The checkbox only mirrors phonesModel.isChecked(). It is made non-clickable so that taps
        // go to the row layout, which handles selection.
        checkbox.setClickable(false);
        checkbox.setFocusableInTouchMode(false);

        checkbox.setChecked(phonesModel.isChecked());

        // Both branches set a color so that a recycled holder does not keep the previous row's
        // background.
        if (phonesModel.isChecked())
        {
            layout.setBackgroundColor(Color.parseColor("#ffffffff"));
        }
        else {
            layout.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked-state background is applied at once, before the listener handles the
                // choice; with a null listener the tap does nothing.
                if (mListener != null) {
                    layout.setBackgroundColor(Color.parseColor("#ffffffff"));
                    mListener.choosePhone(phonesModel);
                }
            }
        });
    }
}
