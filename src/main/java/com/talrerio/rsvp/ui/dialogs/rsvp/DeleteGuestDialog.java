/*
 * Confirms deletion, either of one guest or of whatever the mass-deletion action given to the
 * constructor deletes. For a single guest, the caller sets guest and afterDelete through
 * showWithGuest or showWithGuest2 before the dialog shows. The delete button then calls
 * Guest.delete and posts its success or failure callback back through a Handler to the thread that
 * ran loadUI.
 */
package com.talrerio.rsvp.ui.dialogs.rsvp;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.ui.dialogs.abs.TransparentDialog;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class DeleteGuestDialog extends TransparentDialog {

    private Guest guest;
    Action afterDelete;
    /**
     * When non-null, the delete button runs this instead of deleting guest, and the guest fields
     * are not used.
     */
    private Action actionMassDeleting;

    public DeleteGuestDialog(@NonNull Context context) {
        super(context);
    }

    public DeleteGuestDialog(@NonNull Context context, Action actionMassDeleting) {
        super(context);
        this.actionMassDeleting = actionMassDeleting;
    }

    @Override
    protected void loadUI() {
        final Handler handler = new Handler();
        // With neither a guest nor a mass action there is nothing to delete, so neither button
        // gets a listener.
        if (guest == null && actionMassDeleting == null) {
            return;
        }
        findViewById(R.id.deleteBtn).setOnClickListener(view -> {
            if (actionMassDeleting == null) {
                // afterDelete must be set in this mode, because the success path calls it without
                // a null check.
                guest.delete(() -> handler.post(() -> {
                    Toast.makeText(getContext(), getContext().getString(R.string.was_deleted), Toast.LENGTH_LONG).show();
                    afterDelete.execute();
                    dismiss();
                }), error -> handler.post(() -> {
                    // showWithGuest leaves no failure callback
                    if (onDeletingFailed != null) {
                        onDeletingFailed.execute(error);
                    }
                    dismiss();
                }));
            } else {
                actionMassDeleting.execute();
                dismiss();
            }

            dismiss();
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Only showWithGuest2 sets this; it receives the error text from Guest.delete.
     */
    TAction<String> onDeletingFailed;

    public void showWithGuest(Guest guest, Action afterDelete) {
        this.guest = guest;
        this.afterDelete = afterDelete;
        show();
    }

    public void showWithGuest2(Guest guest, Action afterDelete, TAction<String> onDeletingFailed) {
        this.guest = guest;
        this.onDeletingFailed = onDeletingFailed;
        this.afterDelete = afterDelete;
        show();
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_delete_guest;
    }

}
