/*
 * Compound view that inflates its own layout into itself and offers setters for the title, a count
 * and the background of the inner button layout.
 */
package com.talrerio.rsvp.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrerio.rsvp.R;

public class MainRsvpButton extends RelativeLayout {

    public MainRsvpButton(Context context) {
        super(context);
        init(context);
    }

    public MainRsvpButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.item_main_rsvp_screen_button, this);
        }
    }

    /**
     * A null title passes through String.valueOf and shows the text "null".
     */
    public void setTitle(String title) {
        TextView textView = findViewById(R.id.title);
        textView.setText(String.valueOf(title));
    }
    public void setCount(int count) {
        TextView textView = findViewById(R.id.count);
        textView.setText(String.valueOf(count));
    }

    /**
     * Takes a drawable resource id and applies it to the inner button_layout, not to this view.
     */
    public void setBackground(int res) {
        findViewById(R.id.button_layout).setBackgroundResource(res);
    }

}
