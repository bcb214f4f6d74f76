/*
 * Shows the event's guests from GuestCache, leaving out guests whose RSVP status is deleted, in a
 * searchable, filterable list, with a coloured header that gives the current filter's title and
 * counts. onCreate must run initRecycleView, then loadUi, then filterByGiftId, because loadUi
 * attaches the adapter to the RecyclerView and filterByGiftId writes into that adapter. The edit
 * button toggles the adapter's isEditMode flag. EventBus EnableGuestsEditMode events arrive only
 * between onStart and onStop, and they turn the delete and change-status buttons on or off. Both
 * bulk actions send adapter.getListForRemoveGuests() to the server, then reset the screen through
 * successFinishEditingGuest.
 */
package com.talrerio.rsvp.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.eventbus.EnableGuestsEditMode;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiChangeGuestsStatuses;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiDeleteGuest;
import com.talrerio.rsvp.ui.activities.abs.BaseActivity;
import com.talrerio.rsvp.ui.adapters.decoration.SpacesItemDecoration;
import com.talrerio.rsvp.ui.adapters.rsvp.FilteredGuestAdapter;
import com.talrerio.rsvp.ui.dialogs.AddContactDialog;
import com.talrerio.rsvp.ui.dialogs.DialogChangeGuestsStatus;
import com.talrerio.rsvp.ui.dialogs.DialogContactsDisclousure;
import com.talrerio.rsvp.ui.dialogs.ErrorDialog;
import com.talrerio.rsvp.ui.dialogs.PcAccessDialog;
import com.talrerio.rsvp.ui.dialogs.rsvp.DeleteGuestDialog;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.Action;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllGuestsListActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Used only as the log tag when a bulk status change is chosen.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Request code for the contacts permission; onRequestPermissionsResult matches it to open
     * MyContactsActivity.
     */
    private static final int ACCESS_CONTACT = 12;

    private RecyclerView recyclerView;
    private FilteredGuestAdapter adapter;
    /**
     * These three extras default to false or 0 when the intent has no extras, and they are only
     * handed to the adapter's constructor in loadUi.
     */
    private boolean isFromGolden = false;
    private long goldenRingGuestRelation = 0;
    private boolean showGuestComment = false;
    private TextView mGuestsEditModeBtn;
    private TextView mDeleteGuestsBtn;
    private TextView mGuestsChangeStatusBtn;

    /**
     * Set in loadUi; successFinishEditingGuest puts its add icon back after a bulk action.
     */
    public ImageView floatButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_guests_list);

        if (getIntent().getExtras() != null) {
            isFromGolden = getIntent().getExtras().getBoolean("is_from_gifts_list", false);
            goldenRingGuestRelation = getIntent().getExtras().getLong("linkable_id", 0);
            showGuestComment = getIntent().getExtras().getBoolean("show_guest_comments", false);
        }
        // Order matters: recyclerView must exist before loadUi attaches the adapter, and the
        // adapter must exist before filterByGiftId calls setFilter on it.
        initRecycleView();
        loadUi();
        filterByGiftId(null);
        initEditText();

        // Binds the bulk-action buttons. EventBus registers only later, in onStart, so
        // setEditModeEnable never runs against unbound fields.
        initGuestsEditMode();
    }


    private void initGuestsEditMode() {
        mGuestsEditModeBtn = findViewById(R.id.editGuestsBtn);
        // The same button enters and leaves edit mode, so its label switches between cancel and
        // edit.
        mGuestsEditModeBtn.setOnClickListener(v -> {
            if (adapter != null) {
                if (!adapter.isEditMode) {
                    adapter.isEditMode = true;
                    adapter.notifyDataSetChanged();
                    mGuestsEditModeBtn.setText(getString(R.string.cancel));
                    findViewById(R.id.btnAddMore).setVisibility(View.GONE);
                    findViewById(R.id.editGuestsContainerLl).setVisibility(View.VISIBLE);
                } else {
                    adapter.isEditMode = false;
                    mGuestsEditModeBtn.setText(getString(R.string.guest_list_editing_edit_btn));
                    adapter.clearGuestsCheckMarks();
                    adapter.setFilter(null);
                    adapter.notifyDataSetChanged();
                    filterByGiftId(null);
                    findViewById(R.id.btnAddMore).setVisibility(View.VISIBLE);
                    findViewById(R.id.editGuestsContainerLl).setVisibility(View.GONE);
                    setEditModeEnable(false);
                }
            }
        });
        mDeleteGuestsBtn = findViewById(R.id.editGuestsDeleteBtn);
        mGuestsChangeStatusBtn = findViewById(R.id.editGuestsChangeStatusesBtn);
    }


    private void initEditText() {
        final EditText editText = findViewById(R.id.searchGuest);
        editText.addTextChangedListener(this);
        findViewById(R.id.clearSearchGuest).setOnClickListener(v -> {
            // Emptying the field fires afterTextChanged, which passes an empty string to the
            // adapter's text filter.
            editText.setText("");
        });
    }

    private Action getAddManuallyAction() {
        return () -> InviteDetailsActivity.Companion.startWithNewGuest(this);
    }

    private Action getAddFromContactsAction() {
        return () -> {
            // Without READ_CONTACTS, a disclosure dialog is shown first, and only its confirm
            // callback asks for the permission. A grant is then handled in
            // onRequestPermissionsResult. The callback returns Unit.INSTANCE because the dialog
            // expects a Kotlin function.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                new DialogContactsDisclousure(this, () -> {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, ACCESS_CONTACT);
                    return Unit.INSTANCE;
                }, null).show();
            } else {
                Intent intent = new Intent(this, MyContactsActivity.class);
                startActivity(intent);
            }
        };
    }

    private void initRecycleView() {
        recyclerView = findViewById(R.id.GuestRecycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        // Adds 8 dp of spacing between rows, converted to pixels for this screen's density.
        recyclerView.addItemDecoration(new SpacesItemDecoration(DpUtils.getPixelsFromDP(this, 8)));


    }

    private void loadUi() {
        // Works on a copy of the cached guests, so the filtering below does not touch the cache's
        // collection.
        List<Guest> guestList = new ArrayList<>(GuestCache.getInstance().getAllObjects());
        List<Guest> newList = new ArrayList<>();
        for (Guest aGuestList : guestList) {
            // guests with RSVP status 6 are not listed
            if (aGuestList.getRsvpStatus() != Guest.RSVP_STATUS_DELETED)
                newList.add(aGuestList);
        }
        ((TextView) findViewById(R.id.header_text)).setText(getString(R.string.all_guests_list_act_title));
        // A new adapter is built from the fresh list on every call, so each reload replaces the
        // adapter that was there before. Tapping a row opens that guest's details.
        adapter = new FilteredGuestAdapter(newList, isFromGolden, showGuestComment, goldenRingGuestRelation, guest -> InviteDetailsActivity.Companion.startWithGuest(this, guest));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.list_header).setOnClickListener(v -> {
            Intent intent = new Intent(this, FilterSelectActivity.class);
            // The chosen filter comes back through onActivityResult under SELECT_FILTER.
            startActivityForResult(intent, FilterSelectActivity.SELECT_FILTER);
            overridePendingTransition(R.anim.slide_in_up, R.anim.hold);
        });
        floatButton = findViewById(R.id.btnAddMore);
        floatButton.setAlpha(1.0f);
        floatButton.setOnClickListener(v -> new AddContactDialog(this, getAddFromContactsAction(), getAddManuallyAction()).show());
        findViewById(R.id.back_btn).setOnClickListener(v -> {
            // Check marks are cleared before leaving, the same as in onBackPressed.
            adapter.clearGuestsCheckMarks();
            hideKeyboard();
            finish();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selected filter is read back from FilterSelectActivity's companion, not from the
        // result intent.
        if (requestCode == FilterSelectActivity.SELECT_FILTER && resultCode == RESULT_OK) {
            filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());
        }
        // After a delete, edit or create, the list is rebuilt from the cache and the stored filter
        // is refreshed. The filter is then applied again, because loadUi installed a new adapter.
        if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_DELETED) {
            loadUi();
            FilterSelectActivity.Companion.refreshCurrentFilter();
            filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());

        } else if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_EDITED) {
            loadUi();
            FilterSelectActivity.Companion.refreshCurrentFilter();
            filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());
            // A missing GUEST_ID extra gives 0, which becomes null for scrollToGuest.
            long guestId = data.getLongExtra(InviteDetailsActivity.GUEST_ID, 0);
            adapter.scrollToGuest(recyclerView, (guestId != 0) ? guestId : null);


        } else if (requestCode == InviteDetailsActivity.CREATE_GUEST && resultCode == InviteDetailsActivity.GUEST_CREATED) {
            loadUi();
            FilterSelectActivity.Companion.refreshCurrentFilter();
            filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());
            adapter.scrollToGuest(recyclerView, null);

            // After a guest is created, the PcAccessDialog appears only when the user's event
            // exists and its email is null or empty.
            if ((UserManager.INSTANCE.getCurrentUser() != null) && (UserManager.INSTANCE.getCurrentUser().getEvent() != null))
                if ((UserManager.INSTANCE.getCurrentUser().getEvent().getEmail() != null) && (!UserManager.INSTANCE.getCurrentUser().getEvent().getEmail().isEmpty())) {
                } else {
                    new PcAccessDialog(this, true).show();
                }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Redraws the rows on return, because another screen may have changed the guests.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the filter to the adapter, then fills the header. A null filter shows cache-wide
     * totals, a SUM_ID relation shows one side's totals, and any other relation shows one side and
     * one category.
     */
    private void filterByGiftId(GuestCache.Filter filter) {
        adapter.setFilter(filter);
        int totalGuests;
        int invites;
        String sideName = "";
        String title = null;
        String color = null;
        if (filter == null) {
            totalGuests = GuestCache.getInstance().getTotalGuestNumber();
            title = getString(R.string.no_filter_title);
            // The colour int becomes a hex string for Color.parseColor. For example, 0xFF336699
            // gives "#ff336699", read as alpha, red, green, blue.
            color = "#" + Integer.toHexString(getResources().getColor(R.color.filter_no_filter_bg));
            // With no filter, the invite count is the size of every cached guest object.
            invites = GuestCache.getInstance().getAllObjects().size();
        } else {
            // A SUM_ID relation stands for a side's summary, so the title reads "invitees of" plus
            // the side name.
            if (filter.guestRelation.getId().equals(GuestRelation.SUM_ID)) {
                totalGuests = filter.totalguestAmount;
                switch (filter.side) {
                    case Guest.SIDE_USER_1:
                        // For the two user sides, the names come from the current user's event.
                        // The both side uses a string resource, and any other side value falls
                        // back to the filter's free-text note.
                        sideName = UserManager.INSTANCE.getCurrentUser().getEvent().getMyName();
                        break;
                    case Guest.SIDE_USER_2:
                        sideName = UserManager.INSTANCE.getCurrentUser().getEvent().getOtherName();
                        break;
                    case Guest.SIDE_BOTH:
                        sideName = getString(R.string.both);
                        break;
                    default:
                        sideName = filter.freeSideNote;
                }
                title = getString(R.string.invitees_of) + sideName;
                color = "#" + Integer.toHexString(getResources().getColor(R.color.filter_sum_bg));
                invites = filter.invitesAmount;
            } else {
                switch (filter.side) {
                    case Guest.SIDE_USER_1:
                        sideName = UserManager.INSTANCE.getCurrentUser().getEvent().getMyName();
                        break;
                    case Guest.SIDE_USER_2:
                        sideName = UserManager.INSTANCE.getCurrentUser().getEvent().getOtherName();
                        break;
                    case Guest.SIDE_BOTH:
                        sideName = getString(R.string.both);
                        break;
                    default:
                        sideName = filter.freeSideNote;
                }
                // The title has the form "side | category"; the no-category relation shows a fixed
                // label in place of a name.
                title = sideName + " | " + (filter.guestRelation.getId() == GuestRelation.NONE_ID ? getString(R.string.filter_without_category) : filter.guestRelation.getName());
                color = filter.guestRelation.getColor();
                invites = filter.invitesAmount;
                totalGuests = filter.totalguestAmount;
            }
        }

        // A fully transparent relation colour, given exactly as "#00000000", is swapped for the
        // summary background so the header stays visible.
        if (color.equals("#00000000"))
            color = "#" + Integer.toHexString(getResources().getColor(R.color.filter_sum_bg));

        ((TextView) findViewById(R.id.textView4)).setText(Html.fromHtml("<u>" + title + "</u>" + " (" + invites + ")"));
        ((TextView) findViewById(R.id.textView5)).setText(totalGuests + getString(R.string.guests));
        findViewById(R.id.list_header).setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // The search runs on every edit through this callback, while the other two TextWatcher
        // callbacks do nothing.
        if (adapter != null)
            adapter.filterByString(s.toString());
    }

    /**
     * Runs the same check as the add-from-contacts action: it returns true after showing the
     * disclosure dialog, or false when the permission is already granted.
     */
    private boolean isPermissionsNeeded() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            new DialogContactsDisclousure(this, () -> {
                ActivityCompat.requestPermissions(AllGuestsListActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, ACCESS_CONTACT);
                return Unit.INSTANCE;
            }, null).show();
            return true;
        } else return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_CONTACT:
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, MyContactsActivity.class);
                    startActivity(intent);
                } else
                    Toast.makeText(this, getString(R.string.error_common_contacts_permission), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means edit-mode events reach the
        // screen only while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnableGuestsEditMode(EnableGuestsEditMode enable) {
        setEditModeEnable(enable.isEditMode());
    }

    private void changeGuestsStatuses() {
        // The dialog supplies the chosen RSVP status, which is applied to every guest the adapter
        // has checked.
        new DialogChangeGuestsStatus(this, rsvpStatus -> {

            Log.d(TAG, "Change statuses to:   " + rsvpStatus);

            // The Handler is created on the main thread here, so the UI work in the API callbacks
            // is queued back onto the main thread.
            Handler handler = new Handler();
            findViewById(R.id.loadingLo).setVisibility(View.VISIBLE);
            new ApiChangeGuestsStatuses(TalreRioApplication.context).request(rsvpStatus, adapter.getListForRemoveGuests(),
                    response -> {
                        handler.post(() -> {
                            // On success the screen leaves edit mode without reloading the cache.
                            successFinishEditingGuest(null);
                        });
                    }, error -> {
                        handler.post(() -> {
                            findViewById(R.id.loadingLo).setVisibility(View.GONE);
                            Toast.makeText(this, getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show();
                        });
                    });
        }).show();
    }

    private void deleteGuestsFromServer() {
        // Created on the main thread, so the success and failure callbacks post their view updates
        // back to it.
        Handler handler = new Handler();
        findViewById(R.id.loadingLo).setVisibility(View.VISIBLE);
        new ApiDeleteGuest(TalreRioApplication.context).request(adapter.getListForRemoveGuests(),
                onSuccessMsg -> {
                    handler.post(() -> {
                        // The list and header are rebuilt from the cache before edit mode is
                        // reset, and any server message is shown in a dialog.
                        loadUi();
                        FilterSelectActivity.Companion.refreshCurrentFilter();
                        filterByGiftId(FilterSelectActivity.Companion.getCurrentFilter());
                        successFinishEditingGuest(onSuccessMsg);
                    });
                }, () -> {
                    handler.post(() -> {
                        findViewById(R.id.loadingLo).setVisibility(View.GONE);
                        Toast.makeText(this, getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show();
                    });
                });
    }


    /**
     * The bulk buttons are never hidden. When disabled they are dimmed to half alpha and their
     * listener is removed, and when enabled this activity handles their clicks in onClick.
     */
    private void setEditModeEnable(boolean enable) {
        if (enable) {
            mDeleteGuestsBtn.setAlpha(1.0f);
            mDeleteGuestsBtn.setClickable(true);
            mDeleteGuestsBtn.setOnClickListener(this);
            mGuestsChangeStatusBtn.setAlpha(1.0f);
            mGuestsChangeStatusBtn.setClickable(true);
            mGuestsChangeStatusBtn.setOnClickListener(this);
        } else {
            mDeleteGuestsBtn.setAlpha(0.5f);
            mDeleteGuestsBtn.setClickable(false);
            mDeleteGuestsBtn.setOnClickListener(null);
            mGuestsChangeStatusBtn.setAlpha(0.5f);
            mGuestsChangeStatusBtn.setClickable(false);
            mGuestsChangeStatusBtn.setOnClickListener(null);
        }
    }

    /**
     * Ends on the unfiltered header, because of filterByGiftId(null) at the end. A non-empty
     * message from the server is shown under the delete title.
     */
    private void successFinishEditingGuest(String message) {
        findViewById(R.id.loadingLo).setVisibility(View.GONE);
        floatButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_add));

        adapter.isEditMode = false;
        adapter.clearGuestsCheckMarks();
        adapter.setFilter(null);
        adapter.notifyDataSetChanged();
        mGuestsEditModeBtn.setText(getString(R.string.guest_list_editing_edit_btn));
        findViewById(R.id.btnAddMore).setVisibility(View.VISIBLE);
        findViewById(R.id.editGuestsContainerLl).setVisibility(View.GONE);
        setEditModeEnable(false);
        filterByGiftId(null);

        if (message != null && !message.isEmpty()) {
            new ErrorDialog(this, getString(R.string.dialog_delete_guest_title), message).show();
        }
    }


    @Override
    public void onBackPressed() {
        // Check marks are cleared only when leaving during edit mode.
        if (adapter != null && adapter.isEditMode) {
            adapter.clearGuestsCheckMarks();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editGuestsChangeStatusesBtn:
                changeGuestsStatuses();
                break;
            case R.id.editGuestsDeleteBtn:
                // Deletion waits for confirmation in DeleteGuestDialog before calling the server.
                new DeleteGuestDialog(this, this::deleteGuestsFromServer).show();
                break;
        }
    }
}
