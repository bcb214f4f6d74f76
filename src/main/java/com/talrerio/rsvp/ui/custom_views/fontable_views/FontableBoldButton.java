/*
 * A button whose typeface is set during construction. Built from code it loads the regular bundled
 * face. Inflated from XML, it reads the customFont attribute through CustomFontGenerator, and a
 * missing attribute means index 0.
 */
package com.talrerio.rsvp.ui.custom_views.fontable_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.talrerio.rsvp.ui.custom_views.fontable_views.abs.CustomFontGenerator;

public class FontableBoldButton extends AppCompatButton {
    public FontableBoldButton(Context context) {
        super(context);
        CustomFontGenerator.setDefaultFont(this);
    }

    public FontableBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setCustomFont(context,attrs,this);
    }

    public FontableBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontGenerator.setCustomFont(context,attrs,this);
    }
}
