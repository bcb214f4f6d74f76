/*
 * Asks for an email address and has the server send the guest list there through ApiPostGuests.
 * The send button checks the address locally first, so no request is made for a malformed one. The
 * progress bar stays visible until the request either succeeds, which closes the dialog, or fails,
 * which leaves the dialog open with an error toast so the user can try again.
 */
package com.talrerio.rsvp.ui.dialogs.rsvp;

import android.content.Context;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiPostGuests;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class DialogSendGuestList extends TransparentDialog {

    public DialogSendGuestList(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void loadUI() {
        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.progressbarId).setVisibility(View.VISIBLE);
                String email = ((EditText) findViewById(R.id.emailAddressId)).getText().toString();
                // The keyboard is hidden on every press, whether or not the address turns out to
                // be valid.
                hideKeyboardFrom(getContext(), findViewById(R.id.emailAddressId));
                // Patterns.EMAIL_ADDRESS must match the whole string, so an empty field or one
                // with surrounding spaces fails here, and the progress bar is hidden again.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(getContext(), R.string.error_common_not_valid_email, Toast.LENGTH_SHORT).show();
                    findViewById(R.id.progressbarId).setVisibility(View.GONE);
                } else {
                    // Created on the UI thread that runs the click, so both API callbacks touch
                    // views only after posting back through it, whatever thread they arrive on.
                    final Handler handler = new Handler();
                    findViewById(R.id.progressbarId).setVisibility(View.VISIBLE);
                    ApiPostGuests api = new ApiPostGuests(TalreRioApplication.context);
                    api.postSendGuestList(email, new Action() {
                        @Override
                        public void execute() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.progressbarId).setVisibility(View.GONE);
                                    dismiss();
                                }
                            });
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String s) {
                            // The server's error text s is not shown; every failure gives the same
                            // generic toast, and the dialog stays open.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.progressbarId).setVisibility(View.GONE);
                                    Toast.makeText(
                                            getContext(),
                                            R.string.error_common_server_error,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the soft keyboard tied to the given view's window; the null check covers a context
     * that returns no input method service.
     */
    private static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_send_guest_list;
    }
}
