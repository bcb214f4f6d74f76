/*
 * A confirmation dialog for leaving a screen. Cancel just closes it. Exit installs a dismiss
 * listener that finishes the given activity, then dismisses, so the activity ends only after the
 * dialog has closed.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;

public class ExitActivityDialog extends TransparentDialog {
    /**
     * Kept separately from the dialog's context, because this is the activity that exit finishes.
     */
    private final Activity activity;

    public ExitActivityDialog(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void loadUI() {
        findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.txtExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing inside onDismiss ensures the dialog's window is gone before the
                // activity ends.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activity.finish();
                    }
                });
                dismiss();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_exit_activity;
    }
}
