/*
 * Takes contacts as JSON in CONTACTS_DATA, moves those with more than one phone number into
 * ManyContactsRvAdapter so the user can choose numbers, and returns every contact as JSON under
 * the same key with RESULT_OK. After parsing, mContacts holds only the single-number contacts.
 * complete() appends the adapter's stack and parent lists to it. The adapter reports back through
 * done and revert.
 */
package com.talrerio.rsvp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.offline.Contact;
import com.talrerio.rsvp.ui.adapters.ManyContactsRvAdapter;
import com.talrerio.rsvp.ui.adapters.listeners.OnCompleteChoosePhones;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;

public class ManyContactsActivity extends BaseActivity implements OnCompleteChoosePhones {
    public static final String CONTACTS_DATA = "contacts";
    private ArrayList<Contact> mContacts = new ArrayList<>();
    private ArrayList<Contact> mFilteredContacts = new ArrayList<>();
    private ManyContactsRvAdapter mRvAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_many_contacts);
        findViewById(R.id.loadingLo).setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        // execute() is called directly, so parsing runs at once on the main thread. The posted
        // runnable builds the list and hides the loading overlay on a later pass of the main loop.
        new Action() {
            @Override
            public void execute() {
                obtainData();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initUI();
                        findViewById(R.id.loadingLo).setVisibility(View.GONE);
                    }
                });
            }
        }.execute();
    }

    /**
     * Removes contacts that have two or more numbers from the list passed in, and returns them.
     * Each one starts with its first number as its phone, and that entry is checked. For example,
     * a contact with numbers A and B gets phone A, A checked, and is removed from mContacts.
     */
    private ArrayList<Contact> filterContacts(ArrayList<Contact> contacts) {
        ArrayList<Contact> manyPhonesContact = new ArrayList<>();

        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getListAllPhones().size() > 1) {
                manyPhonesContact.add(contacts.get(i));
                manyPhonesContact.get(manyPhonesContact.size() - 1).setPhone(contacts.get(i).getListAllPhones().get(0).getPhone());
                manyPhonesContact.get(manyPhonesContact.size() - 1).getListAllPhones().get(0).setChecked(true);
            }
        }
        // This changes the caller's list in place, so mContacts keeps only the single-number
        // contacts.
        contacts.removeAll(manyPhonesContact);
        return manyPhonesContact;
    }

    private void initUI() {
        initRecyclerView();
        initButtons();
    }

    private void initButtons() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the adapter's revertContact rather than finishing the screen
                // directly.
                mRvAdapter.revertContact();
            }
        });
        findViewById(R.id.applyChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complete();
            }
        });
    }

    /**
     * Each call appends to mContacts, so the result is the single-number contacts followed by the
     * adapter's stack list and then its parent item list.
     */
    private void complete() {
        Log.d(getLocalClassName(), "Array before changing:  " + mContacts.size());
        if (mRvAdapter.getStackList().size() > 0) {
            boolean success = mContacts.addAll(mRvAdapter.getStackList());
            Log.d(getLocalClassName(), "Succsess " + success);
        }

        if (mRvAdapter.getParentItemList().size() > 0) {
            // The parent item list is cast to a Contact collection, so it must hold Contact
            // objects.
            boolean success = mContacts.addAll((Collection<? extends Contact>) mRvAdapter.getParentItemList());
            Log.d(getLocalClassName(), "Succsess " + success);
        }
        Gson gson = new Gson();
        Intent intent = new Intent();
        // The result uses the same key as the input, so the caller reads it back as it wrote it.
        intent.putExtra(CONTACTS_DATA, gson.toJson(mContacts));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void obtainData() {
        Gson gson = new Gson();
        mContacts = gson.fromJson(getIntent().getStringExtra(CONTACTS_DATA), new TypeToken<ArrayList<Contact>>() {
        }.getType());
        mFilteredContacts = filterContacts(mContacts);
    }

    private void initRecyclerView() {
        mRvAdapter = new ManyContactsRvAdapter(this, mFilteredContacts, this);
        RecyclerView recyclerView = findViewById(R.id.activity_many_contacts_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mRvAdapter);
    }

    @Override
    public void done() {
        // Called by the adapter when choosing is finished, giving the same result as the apply
        // button.
        complete();
    }

    @Override
    public void revert() {
        // Called by the adapter to leave without calling complete, so no contacts result is set
        // here.
        onBackPressed();
    }
}
