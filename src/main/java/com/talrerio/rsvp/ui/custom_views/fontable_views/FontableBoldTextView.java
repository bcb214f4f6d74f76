/*
 * A text view whose typeface is set in each constructor. Built from code it gets the regular
 * bundled face. Inflated from XML it gets the face named by the customFont index, or index 0 when
 * that attribute is absent.
 */
package com.talrerio.rsvp.ui.custom_views.fontable_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talrerio.rsvp.ui.custom_views.fontable_views.abs.CustomFontGenerator;

public class FontableBoldTextView extends AppCompatTextView {
    public FontableBoldTextView(Context context) {
        super(context);
        CustomFontGenerator.setDefaultFont(this);
    }

    public FontableBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setCustomFont(context,attrs,this);
    }

    public FontableBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontGenerator.setCustomFont(context,attrs,this);
    }
}
