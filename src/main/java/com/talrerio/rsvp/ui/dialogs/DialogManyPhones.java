/*
 * A non-cancelable dialog that lists one contact's phones in a RecyclerView through
 * ManyContactsRvAdapter. When the adapter signals done, the dialog reports the contact's phone to
 * the caller's action and closes. The adapter's revert signal does nothing here.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.talrerio.rsvp.ui.adapters.ManyContactsRvAdapter;
import com.talrerio.rsvp.ui.adapters.listeners.OnCompleteChoosePhones;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;
import java.util.List;

public class DialogManyPhones extends TransparentDialog {

    private ManyContactsRvAdapter mAdapter;


    private Contact mContact;
    private TAction<String> mOnDismisAction;


    public DialogManyPhones(Context context, Contact contact, TAction<String> onDismisAction) {
        super(context);

        mContact = contact;
        mOnDismisAction = onDismisAction;
    }

    @Override
    protected void loadUI() {
        // With cancel disabled, back and outside taps cannot close the dialog, so the adapter's
        // done signal is the only way it is dismissed.
        setCancelable(false);

        initRecyclerView();
    }

    private void initRecyclerView() {
        // The adapter receives a one-element list holding the same Contact instance this dialog
        // keeps.
        List<Contact> data = new ArrayList<>();
        data.add(mContact);

        mAdapter = new ManyContactsRvAdapter(getContext(), data, new OnCompleteChoosePhones() {
            // Left empty, so a revert from the adapter neither closes the dialog nor notifies the
            // caller.
            @Override
            public void revert() {

            }
            @Override
            public void done() {
                if (mOnDismisAction != null) {
                    // The phone is read at done-time from the shared Contact, so it reflects
                    // whatever the contact holds at that moment.
                    mOnDismisAction.execute(mContact.getPhone());
                }
                dismiss();
            }
        });

        RecyclerView rvList = findViewById(R.id.phonesListRv);
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvList.setAdapter(mAdapter);

    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_many_phones;
    }
}
