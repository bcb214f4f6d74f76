/*
 * Lets the user search service providers in one category and return either an existing provider's
 * id or a custom typed name to the calling activity. Each text change restarts an 800 ms delay on
 * the main-thread Handler; when it expires, a server search runs for the text typed at that
 * moment. Results are applied only if the field still holds that same query, which drops replies
 * to older queries. A footer row below the list offers to use the typed text as is, and it is
 * hidden whenever the field is empty.
 */
package com.talrerio.rsvp.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.ServiceProvider;
import com.talrerio.rsvp.framewrok.serverapi.service_provider.ApiSearchServiceProvider;
import com.talrerio.rsvp.ui.activities.abs.BaseActivity;
import com.talrerio.rsvp.ui.adapters.ServiceProviderAdapter;

import java.util.ArrayList;

public class AddServiceProviderNameActivity extends BaseActivity {

    public static final int SELECT_SERVICE_PROVIDER = 1221;
    /**
     * Result extra holding the chosen provider's id when an existing list item is tapped.
     */
    public static final String SERVICE_PROVIDER_ID = "service_provider_id";

    /**
     * Input extra giving the category to search in; without it, categoryId falls back to -999.
     */
    public static final String CATEGORY_ID = "category_id";
    /**
     * Result extra holding the raw typed text when the footer row is tapped instead of a list
     * item.
     */
    public static final String CUSTOM_SERVICE_PROVIDER_NAME = "custom_service_provider_name";
    public static final String IS_FROM_ONBOARDING = "is_from_onboarding";


    private ServiceProviderAdapter adapter;
    private long categoryId;
    /**
     * Latest text of the search field, written on every change and read by the delayed search when
     * it fires.
     */
    private String searchText = "";
    private View footerView;
    private boolean isFromOnBoarding;

    /**
     * Created on the main thread, so the search runnable is posted to and removed from the UI
     * thread's queue.
     */
    private final Handler mSearchHandler = new Handler();
    private EditText searchEditText;
    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // Captures the text now, so the check after the reply compares against the query that
            // was actually sent.
            final String query = searchText;
            new ApiSearchServiceProvider(TalreRioApplication.context)
                    .request(query, categoryId, list -> {
                        runOnUiThread(() -> {
                            // ignore results for a query that is no longer the field's text
                            if (!query.equals(searchEditText.getText().toString()))
                                return;
                            adapter.setServiceProviders(list);
                            adapter.notifyDataSetChanged();
                        });
                    }, s -> runOnUiThread(() -> showShortToast(getString(R.string.error_common_server_error))));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_add_service_provider_name);
        // The -999 fallback is passed as is to every search request.
        categoryId = getIntent().getLongExtra(CATEGORY_ID, -999);
        isFromOnBoarding = getIntent().getBooleanExtra(IS_FROM_ONBOARDING, false);
        loadUi();
    }

    private void loadUi() {
        // When opened from onboarding, the header and hint are replaced with fixed text in place
        // of the layout's defaults.
        if (isFromOnBoarding) {
            ((TextView) findViewById(R.id.header_text)).setText("שם המקום");
            ((TextView) findViewById(R.id.service_provider_et)).setHint("הזינו את שם המקום");
        }
        ListView listView = findViewById(R.id.up_main_service_provider_list_view);
        searchEditText = findViewById(R.id.service_provider_et);
        // Tapping a provider returns its id with RESULT_OK and closes the screen.
        adapter = new ServiceProviderAdapter(this, new ArrayList<ServiceProvider>(), (item) -> {
            Intent intent = new Intent();
            intent.putExtra(SERVICE_PROVIDER_ID, item.getId());
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
        // The footer is added before setAdapter. getFooter also stores it in footerView, which the
        // next line and the text watcher depend on.
        listView.addFooterView(getFooter());
        listView.setAdapter(adapter);
        footerView.setVisibility(View.GONE);
        // Cancels any pending search before clearing. The resulting empty-text change then also
        // empties the list and hides the footer.
        findViewById(R.id.up_main_service_provider_clear_btn).setOnClickListener((view) -> {
            mSearchHandler.removeCallbacks(mSearchRunnable);
            searchEditText.setText("");
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchText = editable.toString();
                // Empty text cancels the pending search and resets the list and footer without
                // contacting the server.
                if (searchText.isEmpty()) {
                    mSearchHandler.removeCallbacks(mSearchRunnable);
                    adapter.setServiceProviders(new ArrayList<ServiceProvider>());
                    adapter.notifyDataSetChanged();
                    ((TextView) footerView.findViewById(R.id.name)).setText("");
                    footerView.setVisibility(View.GONE);
                    return;
                }
                ((TextView) footerView.findViewById(R.id.name)).setText("הוסף את ״" + searchText +"״ לרשימה");
                footerView.setVisibility(View.VISIBLE);
                // Removing and re-posting makes typing debounce: with keystrokes 300 ms apart,
                // only the last one, 800 ms after it, triggers a request.
                mSearchHandler.removeCallbacks(mSearchRunnable);
                mSearchHandler.postDelayed(mSearchRunnable, 800);
            }
        });
    }

    /**
     * Inflates the footer only once and caches it in footerView. Later calls return the same view.
     */
    private View getFooter() {
        if (footerView == null) {
            LayoutInflater layoutInflater;
            // If getLayoutInflater throws NullPointerException, a plain Button is returned and
            // footerView is left unset.
            try {
                layoutInflater = getLayoutInflater();
            } catch (NullPointerException e) {
                return new Button(this);
            }
            footerView = layoutInflater.inflate(R.layout.search_footer_view, null);
            // Returns the text currently in the search field as a custom name with RESULT_OK, then
            // closes the screen.
            footerView.setOnClickListener(view -> {
                EditText searchEditText = findViewById(R.id.service_provider_et);
                Intent intent = new Intent();
                intent.putExtra(CUSTOM_SERVICE_PROVIDER_NAME, searchEditText.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            });
        }
        return footerView;
    }
}
