/*
 * Shows the terms-of-service layout; its OK button just closes the dialog.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.content.Context;
import android.view.View;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;

public class ReadTosDialog extends TransparentDialog{



    public ReadTosDialog(Context context) {
        super(context);
    }

    @Override
    protected void loadUI() {

        // No result or callback is reported back.
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }



    @Override
    protected int getLayout() {
        return R.layout.dialog_read_tos;
    }
}
