/*
 * Asks the user to update the app. Update runs the redirect callback and closes; exit closes the
 * dialog and then finishes the host activity.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.Action;

public class UpdateAppDialog extends TransparentDialog {



    private Action mActionUpdateRedirect ;
    private final Activity activity ;
    public UpdateAppDialog(Context context, Activity activity, Action mActionUpdateRedirect) {
        super(context);
        this.activity = activity ;
        this.mActionUpdateRedirect =mActionUpdateRedirect ;
        // Back press and outside taps are ignored, so a choice must be made through one of the two
        // buttons.
        setCancelable(false);
    }

    @Override
    protected void loadUI() {

        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() is put in the dismiss listener so the activity ends only after the
                // dialog is gone.
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                });
                dismiss();
            }
        });

        findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes even when no redirect action was given.
                if(mActionUpdateRedirect != null){
                    mActionUpdateRedirect.execute();
                }
                dismiss();
            }
        });

    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_update_app;
    }
}
