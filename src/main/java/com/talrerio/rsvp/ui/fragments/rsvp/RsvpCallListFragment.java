/*
 * Shows the guests who still need a phone call, lets the user narrow them by RSVP status and by
 * search text, and opens a guest's details on tap. Every entry point (onLoaded, swipe refresh,
 * returning from the details screen, a status button) funnels into updateGuests, which rebuilds
 * callableGuests and the three status counters from mAllGuests. loadUi then writes the counters
 * into the button labels and hands the list to the adapter, which applies the search text. The
 * fields mAllGuests, callableGuests, mLastSelectedStatus and the counters carry state between
 * these calls, and updateGuests must run before any label or adapter update that reads them.
 */
package com.talrerio.rsvp.ui.fragments.rsvp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.caches.GuestCache;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiGetGuests;
import com.talrerio.rsvp.ui.activities.InviteDetailsActivity;
import com.talrerio.rsvp.ui.activities.MainActivity;
import com.talrerio.rsvp.ui.adapters.decoration.SpacesItemDecoration;
import com.talrerio.rsvp.ui.adapters.rsvp.FilteredGuestByStringAdapter;
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment;
import com.monkeytechy.commonutils.DpUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The Call list fragment view.
 */
public class RsvpCallListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Sorted source list, either read from GuestCache or, after a swipe refresh, the list the
     * server returned.
     */
    private ArrayList<Guest> mAllGuests;
    /**
     * Guests currently shown before text filtering; reused and cleared rather than replaced on
     * each rebuild.
     */
    private ArrayList<Guest> callableGuests;
    FilteredGuestByStringAdapter adapter;

    private EditText mSearchEdt;

    private TextView mAllGuestsBtn;
    private TextView mGuestsMaybeBtn;
    private TextView mGuestsWrongNumberBtn;
    private TextView mGuestsNoAnswerBtn;

    /**
     * Null means the "All" filter is active; otherwise the RSVP status the list is narrowed to.
     */
    private Integer mLastSelectedStatus;
    /**
     * View id of the status button now highlighted, so changeStatusBtnsBckgrColor can reset it.
     */
    private Integer lastSelectedStatusViewId;

    /**
     * Counters filled by updateGuests and only read by initStatusBtns for the button labels.
     */
    private int mCountGuestsStatusMaybe = 0;
    private int mCountGuestsStatusWrongPhone = 0;
    private int mCountGuestsStatusNoAnswer = 0;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onStop() {
        // getView() must still be non-null here; the keyboard is hidden so it does not stay open
        // over the next screen.
        hideKeyboardFrom(getView().getContext(), mSearchEdt);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calls_list, container, false);

        /*
         * Sets up a SwipeRefreshLayout.OnRefreshListener that is invoked when the user
         * performs a swipe-to-refresh gesture.
         */
        mSwipeRefreshLayout = v.findViewById(R.id.call_list_fragment_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return v;
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // The layout manager and spacing are set before loadUi attaches the adapter.
        initRecycleView();
        loadUi(false);
    }

    private void initStatusBtns() {
        mAllGuestsBtn = getView().findViewById(R.id.callListFragStatusAllBtn);
        mAllGuestsBtn.setOnClickListener(this);
        // Only the "All" default is set here; when a status is selected the id set by the click
        // handler is kept.
        if (mLastSelectedStatus == null) {
            lastSelectedStatusViewId = R.id.callListFragStatusAllBtn;
        }
        mGuestsMaybeBtn = getView().findViewById(R.id.callListFragStatusMaybeBtn);
        // Example: with 2 callable "maybe" guests the label is the placeholder string, then 2,
        // then the closing bracket string. The counts come from the last updateGuests call, so
        // this must run after it.
        String maybeGuestsStr = getString(R.string.call_list_placeholder_maybe_btn)
                + mCountGuestsStatusMaybe
                + getString(R.string.call_list_close_bracket);
        mGuestsMaybeBtn.setText(maybeGuestsStr);
        mGuestsMaybeBtn.setOnClickListener(this);
        mGuestsWrongNumberBtn = getView().findViewById(R.id.callListFragStatusWrongNumberBtn);
        mGuestsWrongNumberBtn.setOnClickListener(this);
        String wrongNumGuestsStr = getString(R.string.call_list_placeholder_wrong_number_btn)
                + mCountGuestsStatusWrongPhone
                + getString(R.string.call_list_close_bracket);
        mGuestsWrongNumberBtn.setText(wrongNumGuestsStr);
        mGuestsNoAnswerBtn = getView().findViewById(R.id.callListFragStatusNoAnswerBtn);
        mGuestsNoAnswerBtn.setOnClickListener(this);
        String noAnsGuestsStr = getString(R.string.call_list_placeholder_no_answer_btn)
                + mCountGuestsStatusNoAnswer
                + getString(R.string.call_list_close_bracket);
        mGuestsNoAnswerBtn.setText(noAnsGuestsStr);
    }

    /**
     * The previous button is reset before the new one is highlighted. Clicking the same button
     * twice therefore leaves it highlighted. lastSelectedStatusViewId must be non-null before
     * the first call.
     */
    private void changeStatusBtnsBckgrColor(int statusBtnId) {
        getView().findViewById(lastSelectedStatusViewId).setBackgroundColor(Color.parseColor("#B4998B"));
        ((TextView) getView().findViewById(lastSelectedStatusViewId)).setTextColor(Color.parseColor("#FFFFFFFF"));
        getView().findViewById(statusBtnId).setBackgroundColor(Color.parseColor("#f9f3ed"));
        ((TextView) getView().findViewById(statusBtnId)).setTextColor(Color.parseColor("#4E4E4E"));
        lastSelectedStatusViewId = statusBtnId;
    }

    private void loadUi(boolean isFromRefresh) {
        // A refresh answered after the screen was left finds no view, and nothing to show.
        if (getView() == null) return;
        RecyclerView recyclerView = getView().findViewById(R.id.rv_calls_list);
        mSearchEdt = getView().findViewById(R.id.edt_guest_to_call_search);
        // Rebuilds callableGuests and the counters, keeping whatever status filter was last
        // chosen.
        updateGuests(isFromRefresh, mLastSelectedStatus);
        initStatusBtns();
        // Captured before the adapter is created so the search watcher below is attached only
        // once.
        boolean firstLoad = adapter == null;
        if (adapter == null) {
            // Tapping a guest starts the details screen from this fragment, so its result comes
            // back to onActivityResult.
            adapter = new FilteredGuestByStringAdapter(callableGuests, guest -> {
                InviteDetailsActivity.Companion.startWithGuest(this, guest);
            }, true);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setOriginalGuests(callableGuests);
            // Re-applies the text already typed, so a reload does not drop the user's search.
            adapter.filterByString(mSearchEdt.getText().toString());
            adapter.notifyDataSetChanged();
        }

        // The watcher is added on the first loadUi call only, so isFromRefresh is false in it.
        if (mSearchEdt != null && firstLoad) {
            mSearchEdt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each keystroke rebuilds the list from the cache with the current status
                    // filter, then narrows it by the new text.
                    updateGuests(isFromRefresh, mLastSelectedStatus);
                    adapter.filterByString(s.toString());
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // Clearing the field fires afterTextChanged, which shows the unfiltered list again.
        getView().findViewById(R.id.btn_guest_to_call_clear_search).setOnClickListener(view -> {
            mSearchEdt.setText("");
        });

        // The header counter is only set under "All", where callableGuests.size() is the total of
        // the three statuses.
        if (getActivity() instanceof MainActivity && mLastSelectedStatus == null) {
            ((MainActivity) getActivity()).setHeaderText(getString(R.string.call_list_header_title_with_counter)
                    + callableGuests.size()
                    + getString(R.string.call_list_close_bracket));
        }
    }

    private void initRecycleView() {
        final RecyclerView rv = getView().findViewById(R.id.rv_calls_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(linearLayoutManager);
        // 8 dp is converted to pixels for the current screen density before being used as item
        // spacing.
        rv.addItemDecoration(new SpacesItemDecoration(DpUtils.getPixelsFromDP(getActivity(), 8)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a deleted and an edited guest reload from the cache, since the local list no longer
        // matches.
        if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_DELETED) {
            loadUi(false);
        } else if (requestCode == InviteDetailsActivity.EDIT_GUEST && resultCode == InviteDetailsActivity.GUEST_EDITED) {
            loadUi(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the header counter on return; skipped while a single status is selected.
        if (getActivity() instanceof MainActivity && mLastSelectedStatus == null) {
            ((MainActivity) getActivity()).setHeaderText(getString(R.string.call_list_header_title_with_counter)
                    + callableGuests.size()
                    + getString(R.string.call_list_close_bracket));
        }
    }

    private void updateGuests(boolean isFromRefresh, Integer status) {

        // Counters start from zero on every rebuild; otherwise repeated calls would keep adding to
        // them.
        resetGuestsCount();


        // On a refresh the list the server just sent is used, not re-read from the cache.
        if (!isFromRefresh) {
            mAllGuests = new ArrayList<>(GuestCache.getInstance().getAllObjects());
        }

        // Sorted in place, so mAllGuests itself keeps the GuestComparator order.
        Collections.sort(mAllGuests, new GuestCache.GuestComparator());

        if (callableGuests == null) {
            callableGuests = new ArrayList<>();
        } else {
            callableGuests.clear();
        }

        // Status 0 = no answer, 3 = maybe, 4 = wrong number
        if (status == null) {
            // Example: 5 callable guests with statuses none, none, maybe, wrong, wrong give a
            // 5-item list and counts no answer 2, maybe 1, wrong number 2; non-callable guests and
            // other statuses are skipped.
            for (Guest g : mAllGuests) {
                if (g.isCallable() && (
                        g.getRsvpStatus() == Guest.RSVP_STATUS_NONE
                                || g.getRsvpStatus() == Guest.RSVP_STATUS_NOT_DONT_KNOW
                                || g.getRsvpStatus() == Guest.RSVP_STATUS_WRONG_PHONE)) {
                    callableGuests.add(g);
                    if (g.getRsvpStatus() == Guest.RSVP_STATUS_NONE) {
                        mCountGuestsStatusNoAnswer++;
                    } else if (g.getRsvpStatus() == Guest.RSVP_STATUS_NOT_DONT_KNOW) {
                        mCountGuestsStatusMaybe++;
                    } else if (g.getRsvpStatus() == Guest.RSVP_STATUS_WRONG_PHONE) {
                        mCountGuestsStatusWrongPhone++;
                    }
                }
            }

        } else {
            for (Guest g : mAllGuests) {
                // Only guests with the chosen status are listed, yet the counters still cover all
                // three statuses so every button label shows its own total.
                if (g.isCallable() && g.getRsvpStatus() == status) {
                    callableGuests.add(g);
                }
                // Counted whatever status is selected, but as under "All" only callable guests.
                if (!g.isCallable()) continue;
                if (g.getRsvpStatus() == Guest.RSVP_STATUS_NONE) {
                    mCountGuestsStatusNoAnswer++;
                } else if (g.getRsvpStatus() == Guest.RSVP_STATUS_NOT_DONT_KNOW) {
                    mCountGuestsStatusMaybe++;
                } else if (g.getRsvpStatus() == Guest.RSVP_STATUS_WRONG_PHONE) {
                    mCountGuestsStatusWrongPhone++;
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            // The Handler is made on the UI thread, so both server callbacks post their work back
            // to it.
            mSwipeRefreshLayout.setRefreshing(true);
            final Handler handler = new Handler();
            new ApiGetGuests(TalreRioApplication.context).request(guests -> handler.post(() -> {
                // Stored before loadUi(true) so updateGuests uses the server list instead of
                // re-reading the cache.
                mAllGuests = new ArrayList<>(guests);
                loadUi(true);
                mSwipeRefreshLayout.setRefreshing(false);
            }), errorBody -> handler.post(() -> {
                // On failure the list is rebuilt from the cache; the spinner is stopped in either
                // case.
                loadUi(false);
                mSwipeRefreshLayout.setRefreshing(false);
            }));
        }
    }

    @Override
    public void onClick(View view) {
        // The highlight is moved before the list changes; ids outside the switch are still
        // highlighted.
        changeStatusBtnsBckgrColor(view.getId());
        switch (view.getId()) {
            case R.id.callListFragStatusAllBtn:
                // The new status is passed directly, since mLastSelectedStatus is only updated
                // afterwards.
                updateGuests(false, null);
                mLastSelectedStatus = null;
                break;
            case R.id.callListFragStatusMaybeBtn:
                updateGuests(false, Guest.RSVP_STATUS_NOT_DONT_KNOW);
                mLastSelectedStatus = Guest.RSVP_STATUS_NOT_DONT_KNOW;
                break;
            case R.id.callListFragStatusNoAnswerBtn:
                updateGuests(false, Guest.RSVP_STATUS_NONE);
                mLastSelectedStatus = Guest.RSVP_STATUS_NONE;
                break;
            case R.id.callListFragStatusWrongNumberBtn:
                updateGuests(false, Guest.RSVP_STATUS_WRONG_PHONE);
                mLastSelectedStatus = Guest.RSVP_STATUS_WRONG_PHONE;
                break;
            default:
                break;
        }
        // The adapter exists only after the first loadUi; the search text is re-applied to the new
        // list. Button labels and the header are not refreshed here.
        if (adapter != null) {
            adapter.setOriginalGuests(callableGuests);
            adapter.filterByString(mSearchEdt.getText().toString());
            adapter.notifyDataSetChanged();
        }
    }

    private void resetGuestsCount() {
        mCountGuestsStatusMaybe = 0;
        mCountGuestsStatusNoAnswer = 0;
        mCountGuestsStatusWrongPhone = 0;
    }

    public static void hideKeyboardFrom(Context context, View view) {
        // getSystemService may return null, in which case nothing is hidden.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
