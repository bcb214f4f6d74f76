/*
 * Drives an expandable list in which each parent is a Contact with several phone numbers as
 * ManyPhonesModel children, so the user can pick one number per contact. The adapter registers
 * itself as the children's choice listener. choosePhone checks the picked child, copies its number
 * into the contact, pushes the contact onto mStackList and removes it from the list. Once no
 * parents remain it calls done(). revertContact pops the latest choice back to the top of the
 * list, or calls revert() when there is nothing left to undo.
 */
package com.talrerio.rsvp.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.talrerio.rsvp.framewrok.models.offline.ManyPhonesModel;
import com.talrerio.rsvp.ui.adapters.listeners.OnChooseFromManyPhones;
import com.talrerio.rsvp.ui.adapters.listeners.OnCompleteChoosePhones;
import com.talrerio.rsvp.ui.adapters.viewholders.InnerContactsViewHolder;
import com.talrerio.rsvp.ui.adapters.viewholders.OutterContactViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ManyContactsRvAdapter extends ExpandableRecyclerAdapter<OutterContactViewHolder, InnerContactsViewHolder> implements OnChooseFromManyPhones {

    private LayoutInflater mInflater;
    private OnChooseFromManyPhones mChoosePhoneListener;
    private OnCompleteChoosePhones mOnDoneListener;
    /**
     * Resolved contacts in the order they were chosen; the last element is the first one
     * revertContact restores.
     */
    private ArrayList<Contact> mStackList = new ArrayList<>();

    public ManyContactsRvAdapter(Context context, List<? extends ParentListItem> itemList, OnCompleteChoosePhones listener) {
        super(itemList);
        mInflater = LayoutInflater.from(context);
        // Child view holders receive this adapter, so a tap on a phone row calls back into
        // choosePhone.
        mChoosePhoneListener = this;
        mOnDoneListener = listener;
    }

    @Override
    public OutterContactViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View contactView = mInflater.inflate(R.layout.item_many_contacts_rv, parentViewGroup, false);
        return new OutterContactViewHolder(contactView);
    }

    @Override
    public InnerContactsViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View phoneView = mInflater.inflate(R.layout.item_many_phones, childViewGroup, false);
        return new InnerContactsViewHolder(phoneView, mChoosePhoneListener);
    }

    @Override
    public void onBindParentViewHolder(OutterContactViewHolder outterContactViewHolder, int parentPosition, ParentListItem parentListItem) {
        Contact contact = (Contact) parentListItem;
        // An IndexOutOfBoundsException from binding is printed and swallowed, leaving the row as
        // partly bound.
        try {
            outterContactViewHolder.bind(contact);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindChildViewHolder(InnerContactsViewHolder innerContactsViewHolder, int childPosition, Object childListItem) {
        ManyPhonesModel phone = (ManyPhonesModel) childListItem;
        innerContactsViewHolder.bind(phone);
    }

    @Override
    public void onParentListItemExpanded(int position) {
        super.onParentListItemExpanded(position);
    }

    /**
     * Scans parents in order and returns the first one whose children contain the phone, using
     * ManyPhonesModel equality through indexOf, or -1 when none does.
     */
    private int obtainParentId(ManyPhonesModel phone) {
        int parentId = -1;
        // parentIndex is index of Contact item
        for (int parentIndex = 0; parentIndex <= getParentItemList().size() - 1; parentIndex++) {
            // childIndex is index of Phone item
            int childIndex = getParentItemList().get(parentIndex).getChildItemList().indexOf(phone);
            if (childIndex != -1) {
                return parentIndex;
            }
        }

        return parentId;
    }

    @Override
    public void choosePhone(ManyPhonesModel phone) {
        int parentId = obtainParentId(phone);
        if (parentId == -1) {
            Log.e("ManyContactsRvAdapter", "Invalid parentId");
        } else {
            try {
                // The casts to Contact below are covered by the catch; a parent that is not a
                // Contact is logged and stays in the list.
                List<ManyPhonesModel> phones = (List<ManyPhonesModel>) getParentItemList().get(parentId).getChildItemList();
                // Checking happens before removal, so a contact restored by revertContact still
                // shows the chosen phone as checked.
                setPhoneChecked(phones, phone.getId());
                ((Contact) getParentItemList().get(parentId)).setPhone(phone.getPhone());
                mStackList.add(((Contact) getParentItemList().get(parentId)));
                // The parent is removed before notifying with its old index, which tells the view
                // which row went away.
                getParentItemList().remove(getParentItemList().get(parentId));
                notifyParentItemRemoved(parentId);
                if (getParentItemList().size() == 0) {
                    mOnDoneListener.done();
                }
            } catch (ClassCastException e) {
                Log.e("ManyContactsRvAdapter", "class cast exception in choosePhone");
            }
        }
    }

    /**
     * Marks exactly the children whose id equals id and unchecks the rest, so any earlier pick is
     * cleared.
     */
    private void setPhoneChecked(List<ManyPhonesModel> phones, int id) {
        for (ManyPhonesModel phone : phones) {
            if (phone.getId() == id) {
                phone.setChecked(true);
            } else {
                phone.setChecked(false);
            }
        }
    }

    public ArrayList<Contact> getStackList() {
        return mStackList;
    }

    /**
     * Example: choosing A then B leaves the stack as [A, B]. One call puts B back at the top and
     * the next puts A back, each keeping its chosen phone. A third call finds the stack empty and
     * calls revert(). The cast requires the parent list to be an ArrayList; if it is not, the
     * failure is logged and nothing changes.
     */
    public void revertContact() {
        if (mStackList.size() == 0) {
            mOnDoneListener.revert();
        } else {
            try {
                ((ArrayList<Contact>) (getParentItemList())).add(0, mStackList.get(mStackList.size() - 1));
                mStackList.remove(mStackList.get(mStackList.size() - 1));
                notifyParentItemInserted(0);
            } catch (ClassCastException e) {
                Log.e("ManyContactsRvAdapter", "class cast exception in choosePhone");
            }
        }
    }
}
