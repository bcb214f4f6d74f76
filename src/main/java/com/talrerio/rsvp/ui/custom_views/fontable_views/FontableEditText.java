/*
 * An edit text whose XML constructors apply the typeface chosen by the customFont attribute,
 * defaulting to index 0. The code-only constructor applies no custom face, so the platform
 * typeface stays until setFont is called with an index.
 */
package com.talrerio.rsvp.ui.custom_views.fontable_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.talrerio.rsvp.ui.custom_views.fontable_views.abs.CustomFontGenerator;

/**
 * Custom edit text that support new fonts.
 */
public class FontableEditText extends AppCompatEditText {
    public FontableEditText(Context context) {
        // Unlike the XML constructors, this one leaves the inherited typeface in place, so call
        // setFont when a bundled face is wanted.
        super(context);
    }

    public FontableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setCustomFont(context, attrs, this);
    }

    public FontableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontGenerator.setCustomFont(context, attrs, this);
    }

    /**
     * Set custom font by its index when it is not passed by xml
     */
    public void setFont(Context context, Integer fontType) {
        // On a load failure this logs the error and keeps the current typeface, and the success
        // flag is dropped.
        CustomFontGenerator.setCustomFont(context,fontType,this);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only defers to the inherited handling, so key events arriving before the input method
        // behave as in AppCompatEditText.
        return super.onKeyPreIme(keyCode, event);
    }
}
