/*
 * A dialog that lets the user name a new guest relation and submits it to the server. A non-empty
 * name shows a progress bar and sends the request. Success closes the dialog and hands the created
 * GuestRelation to the caller's action. Failure hides the progress bar and shows the server's
 * message as a toast, leaving the dialog open so the user can retry.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.GuestRelation;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiPostFreeRelation;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.TAction;

public class AddFreeCategoryDialog extends TransparentDialog {
    /**
     * Invoked only after a successful request, once the dialog has been dismissed on the UI
     * thread. It comes from the constructor and is never replaced.
     */
    private TAction<GuestRelation> onSuccess;


    @Override
    protected void loadUI() {
        findViewById(R.id.sendCategoryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String relationName = ((EditText)findViewById(R.id.categoryEdt)).getText().toString();
                // Only a completely empty field is ignored, with no feedback. The text is sent
                // exactly as typed, without trimming.
                if (!relationName.isEmpty()) {
                    // Created inside the click, so it is bound to the UI thread; both callbacks
                    // post through it to touch views.
                    final Handler handler = new Handler();
                    // The progress bar stays visible until the failure path hides it or success
                    // dismisses the whole dialog.
                    findViewById(R.id.addCategoryProgressBar).setVisibility(View.VISIBLE);
                    new ApiPostFreeRelation(getContext()).request(relationName, new TAction<GuestRelation>() {
                        @Override
                        public void execute(final GuestRelation guestRelation) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismissing before notifying means the callback runs with
                                    // this dialog already closed.
                                    dismiss();
                                    onSuccess.execute(guestRelation);
                                }
                            });
                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(final String failString) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Hiding the bar on failure puts the dialog back into a state
                                    // where the user can retry.
                                    findViewById(R.id.addCategoryProgressBar).setVisibility(View.GONE);
                                    Toast.makeText(getContext(), failString, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * The success action is stored for the request callback.
     */
    public AddFreeCategoryDialog(Context context, TAction<GuestRelation> onSuccess) {
        super(context);
        this.onSuccess = onSuccess;
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_add_free_category;
    }
}
