/*
 * Shows a deck of editable guest cards that the user moves through by dragging the top card
 * sideways or by tapping the prev/next buttons, then posts every guest to the server.
 * startWithGuests passes a list through a static field, and onCreate copies it into the activity's
 * own list before initUi wires the buttons and drag listeners and loads the first cards. The
 * handlers share three pieces of state: position (the shown guest's index, where guests.size()
 * means the closing "last card"), isAnimating (which blocks input while a card animates), and
 * initX/initY (the card's resting coordinates). A drag or button press that changes cards goes
 * through handleUpAction, which animates the card away and then advances position and calls
 * loadCurrentCards; a short drag springs back through AnimateToCenter.
 */
package com.talrerio.rsvp.ui.activities;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.Guest;
import com.talrerio.rsvp.framewrok.serverapi.guests.ApiPostGuests;
import com.talrerio.rsvp.ui.activities.abs.BaseActivity;
import com.talrerio.rsvp.ui.custom_views.GuestCardView;
import com.talrerio.rsvp.ui.dialogs.ErrorDialog;
import com.monkeytechy.commonutils.DpUtils;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.ArrayList;

public class EditRsvpDetailsNewActivity extends BaseActivity {
    private final String IS_GUESTS_ADDED = "guests_added";
    /**
     * Filled by startWithGuests and emptied in onCreate, so if the activity is created again later
     * this is null and the deck starts with an empty list.
     */
    private static ArrayList<Guest> guestsIn;
    /**
     * Set to true in the animation start callbacks and back to false when they end; the button and
     * touch handlers return early while it is set.
     */
    boolean isAnimating = false;
    /**
     * Ranges from 0 to guests.size() inclusive; the value guests.size() means the last card is
     * shown instead of a guest card.
     */
    private int position = 0;

    /**
     * Resting coordinates of the front card, captured once after layout; drags are measured
     * against them and cards are snapped back to them.
     */
    private float initX;
    private float initY;
    /**
     * Horizontal drag distance in pixels past which releasing commits a card change; it is also
     * the distance at which a button's scale reaches its maximum of 1.4.
     */
    private static final float BOUND = 200;

    /**
     * Stores the caller's list reference (not a copy), starts this activity and finishes the
     * calling activity.
     */
    public static void startWithGuests(Activity activity, ArrayList<Guest> guestsIn) {
        EditRsvpDetailsNewActivity.guestsIn = guestsIn;
        activity.startActivity(new Intent(activity, EditRsvpDetailsNewActivity.class));
        activity.finish();
    }

    /**
     * Working list that is edited on the cards and sent by saveGuests.
     */
    private ArrayList<Guest> guests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_rsvp_details_new);

        // Each entry becomes a new Guest filled through copy(), so this list holds different Guest
        // instances from the list that was passed in.
        guests = new ArrayList<>();
        if (guestsIn != null) {
            for (Guest guest : guestsIn) {
                Guest guestCopy = new Guest();
                guestCopy.copy(guest);
                guests.add(guestCopy);
            }
            // Cleared after use so a later onCreate does not load the same list again.
            guestsIn = null;
        }
        initUi();
    }

    private void initUi() {
        GuestCardView backCard = findViewById(R.id.back_card);

        // Reading getX/getY inside post defers them until the view has been laid out; values read
        // earlier would not be the card's final resting place.
        findViewById(R.id.front_card).post(new Runnable() {
            @Override
            public void run() {
                initX = findViewById(R.id.front_card).getX();
                initY = findViewById(R.id.front_card).getY();
            }
        });

        findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnimating)
                    return;
                // When position equals the list size the front card is GONE and the last card is
                // on screen, so that card is the one animated away.
                if (position == guests.size()) {
                    handleUpAction(findViewById(R.id.last_card), false);
                } else {
                    handleUpAction(findViewById(R.id.front_card), false);
                }
            }
        });

        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnimating)
                    return;
                handleUpAction(findViewById(R.id.front_card), true);
            }
        });

        // getModelFromUi runs first so that edits typed on the visible card reach its guest before
        // the list is posted.
        findViewById(R.id.front_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GuestCardView) findViewById(R.id.front_card)).getModelFromUi();
                saveGuests();
            }
        });

        // The last card holds no guest, so it has no model to read before saving.
        findViewById(R.id.last_card_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGuests();
            }
        });

        // After a guest is deleted, keep the position in range and reload the cards
        ((GuestCardView) findViewById(R.id.front_card)).setAfterDeleteAction(new TAction<Guest>() {
            @Override
            public void execute(Guest guest) {
                // Removes the guest by equals(). Example: with 3 guests at position 2, deleting
                // leaves size 2, so position is clamped to 1 before the cards reload.
                guests.remove(guest);
                if (guests.isEmpty()) {
                    // When the list becomes empty, both cards are hidden and position is left
                    // unchanged.
                    findViewById(R.id.front_card).setVisibility(View.INVISIBLE);
                    findViewById(R.id.back_card).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.counter_text)).setText("0/0");
                } else {
                    if (position >= guests.size()) {
                        position = guests.size() - 1;
                    }
                    loadCurrentCards();
                }
            }
        });

        // Returns to MainActivity in a cleared task without posting anything, so unsaved edits are
        // dropped.
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditRsvpDetailsNewActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.front_card).setOnTouchListener(new View.OnTouchListener() {

            // Xgap/Ygap hold the offset between the finger and the view's origin, so the card
            // moves with the finger without jumping to it.
            float Xgap, Ygap, curXCord, curYCord;

            @Override
            public boolean onTouch(View v, MotionEvent touch) {
                if (isAnimating) {
                    return true;
                }
                switch (touch.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Clears any fill-after animation and snaps the view back to rest.
                        // AnimateToCenter only moves the drawn image, so the view's real X/Y may
                        // still be at the old drag point.
                        if (v.getAnimation() != null) {
                            v.clearAnimation();
                        }
                        v.setX(initX);
                        v.setY(initY);
                        Xgap = touch.getRawX() - v.getX();
                        Ygap = touch.getRawY() - v.getY();
                        // The cast to int drops fractional pixels; the ACTION_UP check for an
                        // unmoved tap compares values that have been cut the same way.
                        curXCord = (int) touch.getRawX() - Xgap;
                        curYCord = (int) touch.getRawY() - Ygap;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        curXCord = (int) touch.getRawX() - Xgap;
                        curYCord = (int) touch.getRawY() - Ygap;
                        v.setX(curXCord);
                        v.setY(curYCord);
                        // Rotation in degrees is dx·π/100, about 0.031 per pixel, so a drag of
                        // BOUND (200 px) tilts the card about 6.3 degrees.
                        v.setRotation((float) ((curXCord - initX) * (Math.PI / 100)));
                        if (curXCord < initX) {
                            if (curXCord - initX < -BOUND) {
                                findViewById(R.id.prev_btn).setScaleX(1.4f);
                                findViewById(R.id.prev_btn).setScaleY(1.4f);
                            } else {
                                // Scale grows linearly with the drag. For example, dx = -100 gives
                                // 1 + 0.5·0.4 = 1.2; past -BOUND the scale is fixed at 1.4.
                                findViewById(R.id.prev_btn).setScaleX(1.0f + ((curXCord - initX) / -BOUND) * 0.4f);
                                findViewById(R.id.prev_btn).setScaleY(1.0f + ((curXCord - initX) / -BOUND) * 0.4f);
                            }
                            // Loads the previous guest into the back card so it shows beneath the
                            // dragged card. The back card is updated when its guest has no id, or
                            // otherwise when that guest differs from the previous one.
                            if (position - 1 >= 0) {
                                if (backCard.getGuest().getId() == null)
                                    backCard.setGuest(guests.get(position - 1));
                                else if (!backCard.getGuest().equals(guests.get(position - 1))) {
                                    backCard.setGuest(guests.get(position - 1));
                                }
                            }
                            // A rightward drag on the final guest may have shown the last card;
                            // dragging left swaps the back card in again.
                            if (findViewById(R.id.last_card).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.last_card).setVisibility(View.GONE);
                                findViewById(R.id.back_card).setVisibility(View.VISIBLE);
                            }
                        }
                        if (curXCord > initX) {
                            if (curXCord - initX > BOUND) {
                                findViewById(R.id.next_btn).setScaleX(1.4f);
                                findViewById(R.id.next_btn).setScaleY(1.4f);
                            } else {
                                findViewById(R.id.next_btn).setScaleX(1.0f + ((curXCord - initX) / BOUND) * 0.4f);
                                findViewById(R.id.next_btn).setScaleY(1.0f + ((curXCord - initX) / BOUND) * 0.4f);
                            }
                            // Preloads the next guest beneath the card while it is dragged right.
                            if (position + 1 < guests.size()) {
                                if (!backCard.getGuest().equals(guests.get(position + 1))) {
                                    backCard.setGuest(guests.get(position + 1));
                                }
                            }
                            // On the final guest, the card revealed underneath is the last card,
                            // not a guest card; the else branch switches back once the position no
                            // longer matches.
                            if (position + 1 == guests.size() && findViewById(R.id.last_card).getVisibility() != View.VISIBLE) {
                                findViewById(R.id.last_card).setVisibility(View.VISIBLE);
                                findViewById(R.id.back_card).setVisibility(View.GONE);
                            } else if (position + 1 != guests.size() && findViewById(R.id.last_card).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.last_card).setVisibility(View.GONE);
                                findViewById(R.id.back_card).setVisibility(View.VISIBLE);
                            }
                        }
                        // The tag records the side past BOUND: "NO" for left, "YES" for right, and
                        // null once the drag returns inside the band.
                        if ((v.getTag() == null || v.getTag().equals("YES")) && (curXCord - initX < -BOUND)) {
                            v.setTag("NO");
                        } else if ((v.getTag() == null || v.getTag().equals("NO")) && (curXCord - initX > BOUND)) {
                            v.setTag("YES");
                        } else if (v.getTag() != null && curXCord - initX >= -BOUND && curXCord - initX <= BOUND) {
                            v.setTag(null);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        curXCord = (int) touch.getRawX() - Xgap;
                        curYCord = (int) touch.getRawY() - Ygap;
                        // A touch that ends where it started returns false, so the event is
                        // reported as not consumed.
                        if (curXCord == initX && curYCord == initY)
                            return false;
                        // Releasing beyond BOUND on either side commits the change, with right
                        // meaning next; anything shorter springs the card back.
                        if (curXCord - initX < -BOUND || curXCord - initX > BOUND) {
                            handleUpAction(v, curXCord - initX > BOUND);
                        } else {
                            AnimateToCenter(v, initX, initY, 0);
                        }
                        scaleDownButtons();
                        break;
                }

                return true;
            }
        });

        // Same drag handling as the front card, but this card has no guest of its own. A left drag
        // shows the back card with the previous guest, and a right drag hides it. Releasing right
        // past BOUND gives nextIndex = size + 1 in handleUpAction, so the card springs back.
        findViewById(R.id.last_card).setOnTouchListener(new View.OnTouchListener() {

            float Xgap, Ygap, curXCord, curYCord;

            @Override
            public boolean onTouch(View v, MotionEvent touch) {
                if (isAnimating) {
                    return true;
                }
                switch (touch.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (v.getAnimation() != null) {
                            v.clearAnimation();
                        }
                        v.setX(initX);
                        v.setY(initY);
                        Xgap = touch.getRawX() - v.getX();
                        Ygap = touch.getRawY() - v.getY();
                        curXCord = (int) touch.getRawX() - Xgap;
                        curYCord = (int) touch.getRawY() - Ygap;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        curXCord = (int) touch.getRawX() - Xgap;
                        curYCord = (int) touch.getRawY() - Ygap;
                        v.setX(curXCord);
                        v.setY(curYCord);
                        v.setRotation((float) ((curXCord - initX) * (Math.PI / 100)));
                        if (curXCord < initX) {
                            if (curXCord - initX < -BOUND) {
                                findViewById(R.id.prev_btn).setScaleX(1.4f);
                                findViewById(R.id.prev_btn).setScaleY(1.4f);
                            } else {
                                findViewById(R.id.prev_btn).setScaleX(1.0f + ((curXCord - initX) / -BOUND) * 0.4f);
                                findViewById(R.id.prev_btn).setScaleY(1.0f + ((curXCord - initX) / -BOUND) * 0.4f);
                            }
                            if (position - 1 >= 0) {
                                if (backCard.getGuest().getId() == null)
                                    backCard.setGuest(guests.get(position - 1));
                                else if (!backCard.getGuest().equals(guests.get(position - 1))) {
                                    backCard.setGuest(guests.get(position - 1));
                                }
                            }
                            if (findViewById(R.id.back_card).getVisibility() != View.VISIBLE) {
                                findViewById(R.id.back_card).setVisibility(View.VISIBLE);
                            }
                        }
                        if (curXCord > initX) {
                            if (curXCord - initX > BOUND) {
                                findViewById(R.id.next_btn).setScaleX(1.4f);
                                findViewById(R.id.next_btn).setScaleY(1.4f);
                            } else {
                                findViewById(R.id.next_btn).setScaleX(1.0f + ((curXCord - initX) / BOUND) * 0.4f);
                                findViewById(R.id.next_btn).setScaleY(1.0f + ((curXCord - initX) / BOUND) * 0.4f);
                            }
                            if (findViewById(R.id.back_card).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.back_card).setVisibility(View.GONE);
                            }
                        }
                        if ((v.getTag() == null || v.getTag().equals("YES")) && (curXCord - initX < -BOUND)) {
                            v.setTag("NO");
                        } else if ((v.getTag() == null || v.getTag().equals("NO")) && (curXCord - initX > BOUND)) {
                            v.setTag("YES");
                        } else if (v.getTag() != null && curXCord - initX >= -BOUND && curXCord - initX <= BOUND) {
                            v.setTag(null);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        curXCord = (int) touch.getRawX() - Xgap;
                        curYCord = (int) touch.getRawY() - Ygap;
                        if (curXCord == initX && curYCord == initY)
                            return false;
                        if (curXCord - initX < -BOUND || curXCord - initX > BOUND) {
                            handleUpAction(v, curXCord - initX > BOUND);
                        } else {
                            AnimateToCenter(v, initX, initY, 0);
                        }
                        scaleDownButtons();
                        break;
                }

                return true;
            }
        });

        loadCurrentCards();
    }

    /**
     * Puts guests[position] on the front card and guests[position + 1] on the back card, or null
     * when there is no next guest. At position == size the front card keeps its old guest but is
     * hidden, so the last card shows.
     */
    private void loadCurrentCards() {
        GuestCardView frontCard = findViewById(R.id.front_card);
        GuestCardView backCard = findViewById(R.id.back_card);

        if (position >= 0 && guests.size() > position)
            frontCard.setGuest(guests.get(position));
        if (position + 1 >= 0 && guests.size() > position + 1)
            backCard.setGuest(guests.get(position + 1));
        else
            backCard.setGuest(null);

        // Dims the prev button to half opacity and makes it unclickable on the first guest; the
        // next button gets the same treatment on the last card.
        findViewById(R.id.prev_btn).setAlpha(position == 0 ? 0.5f : 1.0f);
        findViewById(R.id.prev_btn).setClickable(position == 0 ? false : true);

        findViewById(R.id.next_btn).setAlpha(position == guests.size() ? 0.5f : 1.0f);
        findViewById(R.id.next_btn).setClickable(position == guests.size() ? false : true);

        // Moves focus to the name field and puts the cursor after its existing text.
        frontCard.findViewById(R.id.guestCardAmount).clearFocus();
        frontCard.findViewById(R.id.guestCardName).requestFocus();
        ((EditText) frontCard.findViewById(R.id.guestCardName))
                .setSelection(((EditText) frontCard.findViewById(R.id.guestCardName)).getText().length());

        loadCounter();

        if (position == guests.size()) {
            findViewById(R.id.front_card).setVisibility(View.GONE);
        } else {
            findViewById(R.id.front_card).setVisibility(View.VISIBLE);
        }
    }

    private void loadCounter() {
        // The counter is 1-based. For example, position 0 with 3 guests shows "1/3". It is hidden
        // on the last card, where the number would go past the total.
        findViewById(R.id.counter_text).setVisibility(position == guests.size() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.counter_text)).setText((position + 1) + "/" + guests.size());
    }

    /**
     * Works out the target index and springs the card back when the target is out of range. For
     * example, pressing prev at position 0 gives -1. Otherwise it prepares the card underneath,
     * saves the front card's edits, and flies the card off screen before moving position.
     */
    private void handleUpAction(final View myRelView, final boolean isNext) {
        GuestCardView backCard = findViewById(R.id.back_card);

        int nextIndex = position + (isNext ? 1 : -1);
        if (nextIndex < 0 || guests.size() < nextIndex) {
            AnimateToCenter(myRelView, initX, initY, 0);
            return;
        } else if (nextIndex != guests.size()) {
            backCard.setGuest(guests.get(nextIndex));
        }

        // The front card's edits are read into its guest before the card is cleared in
        // onAnimationEnd; without this, those edits would be lost.
        if (myRelView.equals(findViewById(R.id.front_card))) {
            ((GuestCardView) findViewById(R.id.front_card)).getModelFromUi();
        }

        if (nextIndex == guests.size()) {
            findViewById(R.id.back_card).setVisibility(View.GONE);
            findViewById(R.id.last_card).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.back_card).setVisibility(View.VISIBLE);
            findViewById(R.id.last_card).setVisibility(View.GONE);
        }

        // Moves 500 dp sideways in the direction of travel and 500 dp down while fading out, over
        // 300 ms. fillAfter keeps the card hidden until onAnimationEnd resets it.
        int toX = DpUtils.getPixelsFromDP(this, isNext ? 500 : -500);
        int toY = DpUtils.getPixelsFromDP(this, 500);

        Animation slideDown = new TranslateAnimation(0, toX, 0, toY);
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(slideDown);
        animationSet.addAnimation(fadeOut);

        animationSet.setDuration(300);
        animationSet.setFillAfter(true);

        // The listener is set on the translate part, so its start and end callbacks drive
        // isAnimating and the position change.
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((GuestCardView) findViewById(R.id.front_card)).clear();
                ((GuestCardView) findViewById(R.id.back_card)).clear();
                if (isNext) {
                    position++;
                } else {
                    position--;
                }
                loadCurrentCards();
                // Resets alpha, position, rotation and animation so the same view can act as the
                // front card again.
                myRelView.setAlpha(1.0f);
                myRelView.setX(initX);
                myRelView.setY(initY);
                myRelView.setRotation(0f);
                myRelView.clearAnimation();
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        myRelView.startAnimation(animationSet);
    }

    private void saveGuests() {
        // A Handler built with no arguments is tied to the calling thread, here the UI thread, so
        // both callbacks are posted back to it before they touch views.
        final Handler handler = new Handler();
        // The progress bar stays visible until either the success or the error callback hides it.
        findViewById(R.id.pb).setVisibility(View.VISIBLE);
        new ApiPostGuests(this).request(guests, models -> handler.post(() -> {
            findViewById(R.id.pb).setVisibility(View.GONE);
            Intent intent = new Intent(EditRsvpDetailsNewActivity.this, MainActivity.class);
            // On success, opens MainActivity in a cleared task with IS_FIRST_ADDING_GUEST set to
            // true.
            intent.putExtra(MainActivity.IS_FIRST_ADDING_GUEST, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }), error -> handler.post(() -> {
            findViewById(R.id.pb).setVisibility(View.GONE);
            // A null error message is replaced with the invalid-phone string resource.
            new ErrorDialog(this, null, error == null ? getString(R.string.dialog_error_invalid_phone) : error).show();
        }));
    }

    /**
     * Behaves like the close button: it opens MainActivity in a cleared task and posts nothing.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(EditRsvpDetailsNewActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Animates each button's scale from its current value back to 1.0, linearly over 300 ms. Only
     * scaleX is read as the start value because the drag code always sets X and Y together.
     */
    private void scaleDownButtons() {
        final View nextBtn = findViewById(R.id.next_btn);
        final View prevBtn = findViewById(R.id.prev_btn);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(nextBtn.getScaleX(), 1.0f);
        TimeInterpolator sPathInterpolator = new LinearInterpolator();
        valueAnimator.setInterpolator(sPathInterpolator);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                nextBtn.setScaleX(value);
                nextBtn.setScaleY(value);
            }
        });
        valueAnimator.start();

        valueAnimator = ValueAnimator.ofFloat(prevBtn.getScaleX(), 1.0f);
        sPathInterpolator = new LinearInterpolator();
        valueAnimator.setInterpolator(sPathInterpolator);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                prevBtn.setScaleX(value);
                prevBtn.setScaleY(value);
            }
        });
        valueAnimator.start();
    }

    /**
     * TranslateAnimation offsets are relative to the view's current drawn place, so the deltas toX
     * - getX and toY - getY move the image back to rest. The view's real X/Y stay where the drag
     * left them, which ACTION_DOWN later corrects.
     */
    private void AnimateToCenter(View view, float toX, float toY, int duration) {
        if (view.getAnimation() != null) {
            view.clearAnimation();
        }
        Animation slideAnim = new TranslateAnimation(0, toX - view.getX(), 0, toY - view.getY());
        slideAnim.setDuration(400);
        slideAnim.setFillAfter(true);
        // OvershootInterpolator makes the card swing slightly past rest before it settles.
        slideAnim.setInterpolator(new OvershootInterpolator());

        Animation rotate = new RotateAnimation(view.getRotation(), 0);
        rotate.setDuration(400);
        // The rotation property itself is animated back to 0 over the same 400 ms as the slide.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(view.getRotation(), 0f);
        TimeInterpolator sPathInterpolator = new LinearInterpolator();
        valueAnimator.setInterpolator(sPathInterpolator);
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                view.setRotation(value);
            }
        });
        slideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Bringing the last card and then the front card to the front leaves the front
                // card on top of the stack.
                findViewById(R.id.last_card).bringToFront();
                findViewById(R.id.front_card).bringToFront();
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        valueAnimator.start();

        view.startAnimation(slideAnim);
    }
}
