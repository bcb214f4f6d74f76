/*
 * Shows what the RSVP service offers to an account without a package: two tab buttons swap the
 * highlighted button and the package description text, a contact button sends a lead request and
 * reports the outcome in a toast, and two phone-number views dial the number they display. A swipe
 * refresh requests the account data again and then posts RsvpServiceChangeFragmentEvent on the
 * default EventBus, leaving it to its subscribers to decide which fragment to show. The views are
 * looked up through getView(), so the handlers assume the fragment still has its view when they
 * run.
 */
package com.talrerio.rsvp.ui.fragments.rsvp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.eventbus.RsvpServiceChangeFragmentEvent;
import com.talrerio.rsvp.framewrok.serverapi.events.ApiGetMe;
import com.talrerio.rsvp.framewrok.serverapi.rsvp.ApiPostLead;
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil;
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableButton;
import com.talrerio.rsvp.ui.fragments.abs.BaseFragment;

import org.greenrobot.eventbus.EventBus;

public class RsvpPreviewNoPackageFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The refresh layout is looked up in the freshly inflated view, before getView() is
        // available.
        View v = inflater.inflate(R.layout.fragment_rsvp_preview_no_package, container, false);

        /*
         * Sets up a SwipeRefreshLayout.OnRefreshListener that is invoked when the user
         * performs a swipe-to-refresh gesture.
         */
        mSwipeRefreshLayout = v.findViewById(R.id.no_package_fragment_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return v;
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        loadUi();
    }

    private void loadUi() {
        // Calls-only tab: this button gets the selected drawable, default text color and font 2;
        // the other tab is reset to its normal drawable, gray text and font 0, and the description
        // switches to the calls-only text.
        getView().findViewById(R.id.btnCallsOnly).setOnClickListener((v) -> {
            ((FontableButton) v).setFont(getView().getContext(), 2);

            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_tab_only_sms_selected), null, null);
            ((Button) getView().findViewById(R.id.btnCallsAndSms)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_tab_calls_sms_normal), null, null);

            ((Button) v).setTextColor(getView().getResources().getColor(R.color.default_text));

            ((FontableButton) getView().findViewById(R.id.btnCallsAndSms)).setFont(getView().getContext(), 0);
            ((Button) getView().findViewById(R.id.btnCallsAndSms)).setTextColor(getView().getResources().getColor(R.color.no_preview_unselected_gray));
            ((TextView) getView().findViewById(R.id.txtPackageDescription)).setText(getString(R.string.timing_rsvp_no_pack_placeholder_only_calls_pack_description));
        });

        // Mirror of the calls-only handler, with the two buttons' roles swapped and the
        // full-package description shown.
        getView().findViewById(R.id.btnCallsAndSms).setOnClickListener((v) -> {
            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_tab_calls_sms_selected), null, null);
            ((Button) v).setTextColor(getView().getResources().getColor(R.color.default_text));
            ((FontableButton) v).setFont(getView().getContext(), 2);

            ((Button) getView().findViewById(R.id.btnCallsOnly)).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_tab_only_sms_normal), null, null);
            ((Button) getView().findViewById(R.id.btnCallsOnly)).setTextColor(getView().getResources().getColor(R.color.no_preview_unselected_gray));
            ((FontableButton) getView().findViewById(R.id.btnCallsOnly)).setFont(getView().getContext(), 0);
            ((TextView) getView().findViewById(R.id.txtPackageDescription)).setText(getString(R.string.timing_rsvp_no_pack_placeholder_full_pack_description));
        });

        getView().findViewById(R.id.btnContactMe).setOnClickListener((v) -> {
            // The Handler is made on the UI thread when the button is clicked, so both request
            // callbacks show their toast there.
            final Handler handler = new Handler();
            // One request per click; success and any error each show a single short toast and
            // change nothing else.
            new ApiPostLead(getView().getContext()).request(() -> {
                handler.post(() -> {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.timing_rsvp_contact_me_successful), Toast.LENGTH_SHORT).show();
                });
            }, s -> {
                handler.post(() -> {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.error_common_server_error), Toast.LENGTH_SHORT).show();
                });
            });
        });

        // The number dialed is the text currently displayed in the tapped view.
        getView().findViewById(R.id.number1).setOnClickListener((v) ->
                OuterAppsUtil.callNumber(getView().getContext(),
                        ((TextView) getView().findViewById(R.id.number1)).getText().toString())
        );

        getView().findViewById(R.id.number2).setOnClickListener((v) ->
                OuterAppsUtil.callNumber(getView().getContext(),
                        ((TextView) getView().findViewById(R.id.number2)).getText().toString())
        );
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            // Created on the UI thread so the request callbacks stop the spinner and post the
            // event from it.
            final Handler handler = new Handler();
            mSwipeRefreshLayout.setRefreshing(true);
            // The same event is posted whether the request succeeds or fails, so subscribers
            // re-check the screen in both cases; the spinner is stopped either way.
            new ApiGetMe(TalreRioApplication.context).request(() -> handler.post(() -> {
                EventBus.getDefault().post(new RsvpServiceChangeFragmentEvent());
                mSwipeRefreshLayout.setRefreshing(false);
            }), errorBody -> handler.post(() -> {
                EventBus.getDefault().post(new RsvpServiceChangeFragmentEvent());
                mSwipeRefreshLayout.setRefreshing(false);
            }));
        }
    }
}
