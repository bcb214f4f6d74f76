/*
 * A check box that applies a bundled typeface at construction: the regular face from code, or the
 * XML customFont index otherwise. setFont lets code change the face afterwards by index, with
 * loads shared through CustomFontGenerator's cache.
 */
package com.talrerio.rsvp.ui.custom_views.fontable_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.talrerio.rsvp.ui.custom_views.fontable_views.abs.CustomFontGenerator;

public class FontableCheckBox extends AppCompatCheckBox {
    public FontableCheckBox(Context context) {
        super(context);
        CustomFontGenerator.setDefaultFont(this);
    }

    public FontableCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setCustomFont(context,attrs,this);
    }

    public FontableCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontGenerator.setCustomFont(context,attrs,this);
    }

    /**
     * Set custom font by its index when it is not passed by xml
     */
    public void setFont(Context context, Integer fontType) {
        // A failed load is only logged by the helper and the label keeps its previous typeface.
        // The helper's true or false result is not passed back to the caller.
        CustomFontGenerator.setCustomFont(context,fontType,this);
    }
}
