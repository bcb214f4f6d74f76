/*
 * Shows a dialog that collects an email address and an agreement checkbox, checks the address
 * format, then sends both to the server: through ApiPostMe's updateEmail when opened from sign-up,
 * otherwise through ApiPostPcAccess. A progress bar stays visible while a request is pending.
 * Server callbacks are posted back through a Handler before they touch views. On success the
 * dismiss listener is replaced so AccessOkDialog opens instead of the skip-email prompt, and the
 * dialog closes. On failure the dialog stays open with a server-error toast, so the user can
 * retry.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.models.Event;
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe;
import com.talrerio.rsvp.framewrok.serverapi.users.ApiPostPcAccess;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;
import com.pixplicity.easyprefs.library.Prefs;

public class PcAccessDialog extends TransparentDialog {

    private final String TAG = PcAccessDialog.class.getSimpleName() ;

    /**
     * Chooses both the title text and which server call the send button makes; fixed for the
     * dialog's lifetime.
     */
    private final boolean isFromSignUp ;

    public PcAccessDialog(Context context,boolean isFromSignUp){
        super(context);
        this.isFromSignUp = isFromSignUp ;
        // Default dismiss behaviour. It only applies until a successful send replaces this
        // listener, so it covers cancelling or closing the dialog without a saved email.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Null and empty email both count as missing; in either case the user is offered
                // the skip-email dialog.
                if ((UserManager.INSTANCE.getCurrentUser().getEvent().getEmail()==null||UserManager.INSTANCE.getCurrentUser().getEvent().getEmail().isEmpty())){
                    final   DialogSkipEmail dialogSkipEmail = new DialogSkipEmail(context) ;
                    dialogSkipEmail.show();
                }
            }
        });

    }

    /**
     * Preference key for a flag that the sign-up success path clears in Prefs.
     */
    private final String IS_FIRST_TIME_IN_MAIN = "is_first_time_in_main" ;

    @Override
    protected void loadUI() {

        // Sign-up fills the title with a greeting for the current event; the other mode hides the
        // agreement row instead.
        if(isFromSignUp) {
            String msg = "" ;
            // Event, hina and business types greet by couple name; every other type greets by
            // parents' name with a welcome line underneath.
            if(UserManager.INSTANCE.getCurrentUser().getEvent().getEventType() ==Event.EVENT_TYPE_EVENT ||UserManager.INSTANCE.getCurrentUser().getEvent().getEventType() ==Event.EVENT_TYPE_HINA ||UserManager.INSTANCE.getCurrentUser().getEvent().getEventType() == Event.EVENT_TYPE_BUSINESS){
                 msg = UserManager.INSTANCE.getCurrentUser().getEvent().getCoupleName() ;
            }else{
                 msg = UserManager.INSTANCE.getCurrentUser().getEvent().getParentsName() + "\n" + getContext().getString(R.string.welcome) ;
            }
            ((TextView) findViewById(R.id.dialogTwoBtnTitle)).setText(msg);
        }else{
            findViewById(R.id.agree_layout).setVisibility(View.GONE);
        }

        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                // The checkbox is read in both modes, including when its row is hidden.
                boolean agree = ((CheckBox) findViewById(R.id.agree_btn)).isChecked() ;

                String email = ((EditText) findViewById(R.id.email_et)).getText().toString();

               // The keyboard is closed before validation, so an error toast is not covered by it.
               hideKeyboardFrom(getContext(),findViewById(R.id.email_et));

                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                    Toast.makeText(getContext(),R.string.error_common_not_valid_email,Toast.LENGTH_SHORT).show();

                    findViewById(R.id.progressBar).setVisibility(View.GONE);

                    return;
                }

                // Created inside onClick, so it is bound to the UI thread's looper; callbacks that
                // may arrive on another thread post their view updates here.
                final Handler handler = new Handler() ;

                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                if (isFromSignUp) {
                    new ApiPostMe(TalreRioApplication.context).updateEmail(email, agree, new Action() {
                        @Override
                        public void execute() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.progressBar).setVisibility(View.GONE);

                                    // Only the sign-up path clears this flag, and only after the
                                    // server accepted the email.
                                    Prefs.putBoolean(IS_FIRST_TIME_IN_MAIN,false) ;

                                    // Replacing the listener drops the skip-email check from the
                                    // constructor, so dismiss() below opens the confirmation
                                    // dialog instead.
                                    setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            new com.talrerio.rsvp.ui.dialogs.AccessOkDialog(getContext()).show();
                                        }
                                    });

                                    dismiss();

                                }
                            });

                        }
                    }, new TAction<String>() {
                        @Override
                        public void execute(String errorMsg) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog stays open with its entered email, so the user
                                    // can press send again.
                                    findViewById(R.id.progressBar).setVisibility(View.GONE);

                                    Toast.makeText(getContext(),R.string.error_common_server_error,Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });

                }else {

                    new ApiPostPcAccess(TalreRioApplication.context).request(email, agree, new Action() {
                        @Override
                        public void execute() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    findViewById(R.id.progressBar).setVisibility(View.GONE);

                                    // Same hand-off as the sign-up path: the confirmation dialog
                                    // opens only after this dialog has finished dismissing.
                                    setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                            new com.talrerio.rsvp.ui.dialogs.AccessOkDialog(getContext()).show();

                                        }
                                    });

                                    dismiss();

                                }
                            });

                        }
                    }, new TAction() {
                        @Override
                        public void execute(Object param) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.progressBar).setVisibility(View.GONE);

                                    Toast.makeText(getContext(), R.string.error_common_server_error, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });

                }



            }
        });



    }

    /**
     * Hides the soft keyboard attached to the window that holds the given view; flags 0 requests a
     * plain hide.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_pc_access;
    }
}
