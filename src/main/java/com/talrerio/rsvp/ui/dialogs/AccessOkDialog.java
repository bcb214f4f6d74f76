/*
 * A dialog with a single acknowledgement button that just closes it. Its layout is supplied
 * through getLayout, and loadUI wires that button.
 */
package com.talrerio.rsvp.ui.dialogs;

import android.content.Context;
import android.view.View;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;

public class AccessOkDialog extends TransparentDialog {
    public AccessOkDialog(Context context) {
        super(context);
    }

    @Override
    protected void loadUI() {
        // okBtn must exist in the dialog_access_ok layout, otherwise findViewById returns null
        // here.
        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_access_ok;
    }
}
