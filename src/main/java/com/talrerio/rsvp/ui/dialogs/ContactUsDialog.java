/*
 * A contact dialog with two actions: call, which runs an action supplied by the caller, and email,
 * which opens an email to the app's address string. Each button installs a dismiss listener and
 * then dismisses, so the chosen action starts only after the dialog has closed. A third button is
 * hidden.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.utils.OuterAppsUtil;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.Action;

public class ContactUsDialog extends TransparentDialog {
    private Action mActionCallUs;

    /**
     * Leaves mActionCallUs null, so the call button here only closes the dialog.
     */
    public ContactUsDialog(Context context) {
        super(context);
    }

    public ContactUsDialog(final Context context, Action actionCallUs) {
        super(context);
        mActionCallUs = actionCallUs;
    }

    @Override
    protected void loadUI() {
        findViewById(R.id.call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is set at click time, which replaces any listener set earlier.
                // Whichever button was tapped last decides what runs on dismiss.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (mActionCallUs != null) {
                            mActionCallUs.execute();
                        }
                    }
                });
                dismiss();
            }
        });
        findViewById(R.id.email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending the email from onDismiss lets the dialog close before the email app is
                // opened.
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        OuterAppsUtil.sendEmail(getContext(), getContext().getString(R.string.rsvp_email));
                    }
                });
                dismiss();
            }
        });

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        findViewById(R.id.contact_me_btn).setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_contact_sp;
    }
}
