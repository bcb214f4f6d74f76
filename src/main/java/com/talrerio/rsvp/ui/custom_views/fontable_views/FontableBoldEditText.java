/*
 * Every constructor of this edit text sets the typeface. The code-only constructor loads the
 * regular bundled face. The XML constructors pass the attributes to CustomFontGenerator, which
 * reads the customFont index, falls back to 0 and applies the cached face.
 */
package com.talrerio.rsvp.ui.custom_views.fontable_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.talrerio.rsvp.ui.custom_views.fontable_views.abs.CustomFontGenerator;

/**
 * Custom edit text that support new fonts.
 */
public class FontableBoldEditText extends AppCompatEditText {
    public FontableBoldEditText(Context context) {
        super(context);
        CustomFontGenerator.setDefaultFont(this);
    }

    public FontableBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setCustomFont(context, attrs, this);
    }

    public FontableBoldEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontGenerator.setCustomFont(context, attrs, this);
    }
}
