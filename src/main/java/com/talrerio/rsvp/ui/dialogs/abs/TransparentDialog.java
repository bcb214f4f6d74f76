package com.talrerio.rsvp.ui.dialogs.abs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of the app's dialogs: a window without title or background that shows the subclass's
 * layout. The layout is set and loadUI runs in onCreate, that is on the first show(), so fields a
 * subclass sets in its constructor or before show() are already there when loadUI reads them.
 */
public abstract class TransparentDialog extends Dialog {

    public TransparentDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadUI();
    }

    protected abstract int getLayout();

    /**
     * Binds the views of the layout. Runs once, right after the layout is set.
     */
    protected void loadUI() {
    }
}
