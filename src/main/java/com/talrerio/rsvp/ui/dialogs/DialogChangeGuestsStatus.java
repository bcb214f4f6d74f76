/*
 * A dialog offering three RSVP statuses plus cancel. Each status button passes its Guest status
 * constant to the caller's action and then closes the dialog. Cancel only closes it. All four
 * buttons share one click handler that switches on the view id.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.content.Context;
import android.view.View;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.TAction;

public class DialogChangeGuestsStatus extends TransparentDialog implements View.OnClickListener {

    /**
     * Called at most once per dialog, because every status branch dismisses right after calling
     * it.
     */
    private TAction<Integer> mCallbackTAction;

    public DialogChangeGuestsStatus(Context context, TAction<Integer> callbackTAction) {
        super(context);

        mCallbackTAction = callbackTAction;
    }

    @Override
    protected void loadUI() {
        // Registering this dialog as the listener for all four buttons routes every tap into
        // onClick.
        findViewById(R.id.approveStatusBtn).setOnClickListener(this);
        findViewById(R.id.maybeStatusBtn).setOnClickListener(this);
        findViewById(R.id.notComingBtn).setOnClickListener(this);
        findViewById(R.id.cancelBtn).setOnClickListener(this);
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_change_guests_statuses;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.approveStatusBtn:
                // The callback runs before dismiss, while the dialog is still showing.
                mCallbackTAction.execute(Guest.RSVP_STATUS_GOING);
                this.dismiss();
                break;
            case R.id.notComingBtn:
                mCallbackTAction.execute(Guest.RSVP_STATUS_NOT_GOING);
                this.dismiss();
                break;
            case R.id.maybeStatusBtn:
                mCallbackTAction.execute(Guest.RSVP_STATUS_NOT_DONT_KNOW);
                this.dismiss();
                break;

            // Cancel reports nothing to the callback.
            case R.id.cancelBtn:
                this.dismiss();
                break;

            // Clicks from any other view are ignored.
            default: break;
        }
    }
}
