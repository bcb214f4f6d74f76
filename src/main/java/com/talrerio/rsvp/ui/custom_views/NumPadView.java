/*
 * On-screen numeric keypad: the digit buttons append to a target EditText and the backspace button
 * removes its last character. The target starts as a detached EditText created in init, and
 * callers pass the real field through setInputEditText. The click listeners read the field at
 * click time, so a later swap takes effect without registering them again.
 */
package com.talrerio.rsvp.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talrerio.rsvp.R;

public class NumPadView extends LinearLayout {
    Context context;
    EditText inputEditText;

    public EditText getInputEditText() {
        return inputEditText;
    }

    /**
     * Replaces the target for all later key presses; until this is called, digits go to an
     * EditText that is in no layout.
     */
    public void setInputEditText(EditText inputEditText) {
        this.inputEditText = inputEditText;
    }

    public NumPadView(Context context) {
        super(context);
        init(context);
    }



    public NumPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }



    /**
     * Inflates view_numpad into this LinearLayout so that the numpad_btn_* ids below are found
     * inside it.
     */
    protected void init(Context context) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_numpad, this);
        }


        // Placeholder target so the listeners have a field to write to before setInputEditText is
        // called.
        inputEditText = new EditText(context);

        // Each digit button appends its digit to the end of the text whatever the cursor position;
        // for example, pressing 1, 0 and 5 on an empty field gives "105".
        findViewById(R.id.numpad_btn_0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("0");
            }
        });

        findViewById(R.id.numpad_btn_1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("1");

            }
        });

        findViewById(R.id.numpad_btn_2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("2");

            }
        });

        findViewById(R.id.numpad_btn_3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("3");

            }
        });

        findViewById(R.id.numpad_btn_4).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("4");

            }
        });

        findViewById(R.id.numpad_btn_5).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("5");

            }
        });

        findViewById(R.id.numpad_btn_6).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("6");

            }
        });

        findViewById(R.id.numpad_btn_7).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("7");

            }
        });

        findViewById(R.id.numpad_btn_8).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("8");

            }
        });

        findViewById(R.id.numpad_btn_9).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                inputEditText.append("9");

            }
        });

        findViewById(R.id.numpad_btn_backspace).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Backspace on empty text does nothing; otherwise the text is replaced by all but
                // its last character, so "105" becomes "10".
                if (inputEditText.getText().toString().isEmpty()) {

                } else {
                    inputEditText.setText(inputEditText.getText().toString().substring(0, inputEditText.getText().toString().length() - 1));
                }
            }
        });


    }


}
