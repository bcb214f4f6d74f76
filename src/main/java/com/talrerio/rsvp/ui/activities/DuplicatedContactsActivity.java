/*
 * Lists which of the contacts handed in share a phone number with one another or with guests
 * already in GuestCache, so the user can pick which to keep. startWithSelectedList hands the
 * contacts over in a static field that onCreate reads once and clears. onSaveInstanceState keeps
 * them as JSON for recreation. The adapter's finish action returns its chosen contacts as JSON
 * under "contacts", with RESULT_OK.
 */
package com.talrerio.rsvp.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.talrerio.rsvp.ui.activities.abs.BaseActivity;
import com.talrerio.rsvp.ui.adapters.DuplicatedContactsAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.monkeytechy.framework.interfaces.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DuplicatedContactsActivity extends BaseActivity {

    private ArrayList<Contact> selectedContacts;
    /**
     * Static hand-off from startWithSelectedList; onCreate clears it after reading, so it does not
     * outlive one launch.
     */
    private static ArrayList<Contact> selectedContactsIn;
    private DuplicatedContactsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicated_contacts);
        // A fresh hand-off takes priority, and only without one are the contacts restored from
        // saved state.
        if (selectedContactsIn != null) {
            selectedContacts = selectedContactsIn;
            selectedContactsIn = null;
        } else if (savedInstanceState != null) {
            selectedContacts = new Gson().fromJson(savedInstanceState.getString("contacts"), new TypeToken<ArrayList<Contact>>() {}.getType());
        }
        initUi();
    }

    /**
     * The hand-off is cleared after the first onCreate, so a recreated screen (a rotation) reads
     * the contacts back from here, with the removals made so far.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("contacts", new Gson().toJson(selectedContacts));
    }

    private void initUi() {
        ListView list = findViewById(R.id.listOfDuplicates);
        ArrayList<Contact> dublicates = getDuplicatedGuests();
        adapter = new DuplicatedContactsAdapter(this, dublicates, selectedContacts, getOnFinishAction());
        list.setAdapter(adapter);
    }

    private Action getOnFinishAction() {
        return new Action() {
            @Override
            public void execute() {
                List<Contact> listToAdd = adapter.getSelectedContacts();
                Gson gson = new Gson();
                Intent intent = new Intent();
                intent.putExtra("contacts", gson.toJson(listToAdd));
                setResult(RESULT_OK, intent);
                finish();
            }
        };
    }

    /**
     * The first contact or guest seen with a phone number is stored under that number. Any later
     * one with the same number adds both itself and the stored one to the result.
     */
    private ArrayList<Contact> getDuplicatedGuests() {
        ArrayList<Guest> guests = new ArrayList<>(GuestCache.getInstance().getAllObjects());
        Set<Contact> duplicatesSet = new HashSet<>();
        HashMap<String, Contact> phonesMap = new HashMap<>();
        boolean duplicateExists;

        for (Contact contact : selectedContacts) {
            duplicateExists = phonesMap.containsKey(contact.getPhone());

            if (duplicateExists) {
                duplicatesSet.add(phonesMap.get(contact.getPhone()));
                duplicatesSet.add(contact);
            } else {
                // The "---" phone is stored under the id plus "c" (or "g" for guests, so equal ids
                // from the two sources don't clash). Lookups use the raw phone, so entries without
                // a number never match each other. For example, contact 5 is stored as "5c".
                String phone = contact.getPhone().equals("---") ? (contact.getId() + "c") : contact.getPhone();
                phonesMap.put(phone, contact);
            }
        }

        // Guests go into the same map, so a guest can match a selected contact or another guest.
        for (Guest guest : guests) {
            duplicateExists = phonesMap.containsKey(guest.getContactObject().getPhone());

            if (duplicateExists) {
                duplicatesSet.add(phonesMap.get(guest.getContactObject().getPhone()));
                duplicatesSet.add(guest.getContactObject());
            } else {
                String phone = guest.getPhone().equals("---") ? (guest.getId() + "g") : guest.getContactObject().getPhone();
                phonesMap.put(phone, guest.getContactObject());
            }
        }

        // The list order follows the HashSet, not the input order.
        return new ArrayList<>(duplicatesSet);
    }

    /**
     * The caller receives the kept contacts in onActivityResult under RC_DUPLICATED_CONTACTS.
     */
    public static void startWithSelectedList(Activity activity, ArrayList<Contact> selectedContacts) {
        DuplicatedContactsActivity.selectedContactsIn = selectedContacts;
        Intent intent = new Intent(activity, DuplicatedContactsActivity.class);
        activity.startActivityForResult(intent, MyContactsActivity.RC_DUPLICATED_CONTACTS);
    }
}
