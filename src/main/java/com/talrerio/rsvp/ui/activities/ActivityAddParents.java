/*
 * Lets the signed-in user fill in the parents' first names and surnames for both partners of their
 * event and send them to the server. On creation, the user's own gender icon and the partner's
 * icon are highlighted. The four "first" fields are pre-filled from the current user's record and
 * the four "second" fields from the partner's. Keyboard Next moves focus through all eight fields
 * in order, and Done on the last field submits. Submitting passes all eight strings to ApiPostMe,
 * and the activity closes only when the post succeeds.
 */
package com.talrerio.rsvp.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.serverapi.events.ApiPostMe;
import com.talrerio.rsvp.ui.activities.abs.BaseActivity;
import com.monkeytechy.framework.interfaces.Action;
import com.monkeytechy.framework.interfaces.TAction;

public class ActivityAddParents extends BaseActivity {

    /**
     * Fields for the current user's parents, pre-filled from UserManager's current user.
     */
    private EditText mFirstFatherName, mFirstFatherSurname, mFirstMotherName, mFirstMotherSurname;
    /**
     * Fields for the partner's parents, pre-filled by setNamesNotCurrentUsersParents from
     * whichever event user is not the current user.
     */
    private EditText mSecondFatherName, mSecondFatherSurname, mSecondMotherName, mSecondMotherSurname;

    /**
     * initGenders only touches image views, so it can run before the fields exist. initEditTexts
     * must run before initBtns, because the proceed button reads all eight fields when pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_parents);

        initGenders();

        initEditTexts();

        initBtns();

    }

    /**
     * Wires the proceed button to the same submit path that Done on the last field uses, and wires
     * the back button to the normal back behaviour.
     */
    private void initBtns() {

        findViewById(R.id.act_add_parents_proceed_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedParents();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener((view) -> onBackPressed());
    }

    /**
     * Each editor listener reads the next field at the moment the key is pressed, not when it is
     * registered. It can therefore point at a field assigned further down, such as
     * mFirstFatherSurname here, because every field is set before the user can type.
     */
    private void initEditTexts() {
        mFirstFatherName = findViewById(R.id.act_add_parents_first_father_name);
        mFirstFatherName.setText(UserManager.INSTANCE.getCurrentUser().getFatherName());
        // Returning true consumes the Next action so the keyboard's default focus move does not
        // also run. Any other action returns false and falls through to default handling.
        mFirstFatherName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                mFirstFatherSurname.requestFocus();
                return true;
            } else
                return false;
        });
        // Starts with focus and keyboard input on the first father-name field.
        mFirstFatherName.requestFocus();

        mFirstFatherSurname = findViewById(R.id.act_add_parents_first_father_surname);
        mFirstFatherSurname.setText(UserManager.INSTANCE.getCurrentUser().getFatherSurname());
        mFirstFatherSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mFirstMotherName.requestFocus();
                    return true;
                } else
                    return false;
            }
        });

        mFirstMotherName = findViewById(R.id.act_add_parents_first_mother_name);
        mFirstMotherName.setText(UserManager.INSTANCE.getCurrentUser().getMotherName());
        mFirstMotherName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mFirstMotherSurname.requestFocus();
                    return true;
                } else
                    return false;
            }
        });

        mFirstMotherSurname = findViewById(R.id.act_add_parents_first_mother_surname);
        mFirstMotherSurname.setText(UserManager.INSTANCE.getCurrentUser().getMotherSurname());
        // This listener bridges the two groups, so Next on the current user's last field jumps to
        // the partner's first field.
        mFirstMotherSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mSecondFatherName.requestFocus();
                    return true;
                } else
                    return false;
            }
        });


        // The partner fields are not pre-filled here. They get their text in one place, at the end
        // of this method, once all four are assigned.
        mSecondFatherName = findViewById(R.id.act_add_parents_second_father_name);
        mSecondFatherName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mSecondFatherSurname.requestFocus();
                    return true;
                } else
                    return false;
            }
        });

        mSecondFatherSurname = findViewById(R.id.act_add_parents_second_father_surname);
        mSecondFatherSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mSecondMotherName.requestFocus();
                    return true;
                } else
                    return false;
            }
        });

        mSecondMotherName = findViewById(R.id.act_add_parents_second_mother_name);
        mSecondMotherName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mSecondMotherSurname.requestFocus();
                    return true;
                } else
                    return false;
            }
        });

        mSecondMotherSurname = findViewById(R.id.act_add_parents_second_mother_surname);
        // The last field listens for Done instead of Next and submits the form directly.
        mSecondMotherSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    proceedParents();
                    return true;
                } else
                    return false;
            }
        });

        // This call must stay after all four second-partner fields are assigned, or setText would
        // run on null references.
        setNamesNotCurrentUsersParents();
    }


    /**
     * Marks the current user's gender icon in the first slot and the partner's gender icon in the
     * second slot. Only the matching image is swapped to its selected drawable, and the other
     * keeps its layout default.
     */
    private void initGenders() {

        if (UserManager.INSTANCE.getCurrentUser().getIsMale())
            ((ImageView) findViewById(R.id.add_pair_act_first_user_groom)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.groom_selected));
        else
            ((ImageView) findViewById(R.id.add_pair_act_first_user_bride)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bride_selected));

        // The current user counts as the event's user1 when the names are equal, and the partner
        // is then user2; otherwise the partner is user1. For example, if the current user and
        // user1 are both named "Dana", user2's gender fills the second slot.
        if (UserManager.INSTANCE.getCurrentUser().getName().equals(UserManager.INSTANCE.getCurrentUser().getEvent().getUser1().getName())) {
            if (UserManager.INSTANCE.getCurrentUser().getEvent().getUser2().getIsMale())
                ((ImageView) findViewById(R.id.add_pair_act_second_user_groom)).setImageDrawable(ContextCompat.getDrawable(ActivityAddParents.this, R.drawable.groom_selected));
            else
                ((ImageView) findViewById(R.id.add_pair_act_second_user_bride)).setImageDrawable(ContextCompat.getDrawable(ActivityAddParents.this, R.drawable.bride_selected));
        } else {
            if (UserManager.INSTANCE.getCurrentUser().getEvent().getUser1().getIsMale())
                ((ImageView) findViewById(R.id.add_pair_act_second_user_groom)).setImageDrawable(ContextCompat.getDrawable(ActivityAddParents.this, R.drawable.groom_selected));
            else
                ((ImageView) findViewById(R.id.add_pair_act_second_user_bride)).setImageDrawable(ContextCompat.getDrawable(ActivityAddParents.this, R.drawable.bride_selected));
        }

    }

    /**
     * Sends the text of all eight fields as entered, with no checks, so blank fields go out as
     * empty strings.
     */
    private void proceedParents() {
        new ApiPostMe(ActivityAddParents.this).postParents(mFirstFatherName.getText().toString(),
                mFirstFatherSurname.getText().toString(),
                mFirstMotherName.getText().toString(),
                mFirstMotherSurname.getText().toString(),
                mSecondFatherName.getText().toString(),
                mSecondFatherSurname.getText().toString(),
                mSecondMotherName.getText().toString(),
                mSecondMotherSurname.getText().toString(),
                new Action() {
                    // On success the screen closes and control returns to the previous activity.
                    @Override
                    public void execute() {
                        finish();
                    }
                }, new TAction<String>() {
                    // On failure the message is only logged, so the screen stays open with the
                    // user's entries intact and they can press proceed again.
                    @Override
                    public void execute(String message) {
                        Log.e(getClass().getSimpleName(), message);
                    }
                });
    }

    /**
     * Uses the same name comparison as initGenders to pick the partner, then copies the partner's
     * four stored parent names into the second group of fields.
     */
    private void setNamesNotCurrentUsersParents() {
        if (UserManager.INSTANCE.getCurrentUser().getName().equals(UserManager.INSTANCE.getCurrentUser().getEvent().getUser1().getName())) {
            mSecondFatherName.setText(UserManager.INSTANCE.getCurrentUser().getEvent().getUser2().getFatherName());
            mSecondFatherSurname.setText(UserManager.INSTANCE.getCurrentUser().getEvent().getUser2().getFatherSurname());
            mSecondMotherName.setText(UserManager.INSTANCE.getCurrentUser().getEvent().getUser2().getMotherName());
            mSecondMotherSurname.setText(UserManager.INSTANCE.getCurrentUser().getEvent().getUser2().getMotherSurname());
        } else {
            mSecondFatherName.setText(UserManager.INSTANCE.getCurrentUser().getEvent().getUser1().getFatherName());
            mSecondFatherSurname.setText(UserManager.INSTANCE.getCurrentUser().getEvent().getUser1().getFatherSurname());
            mSecondMotherName.setText(UserManager.INSTANCE.getCurrentUser().getEvent().getUser1().getMotherName());
            mSecondMotherSurname.setText(UserManager.INSTANCE.getCurrentUser().getEvent().getUser1().getMotherSurname());
        }
    }
}
