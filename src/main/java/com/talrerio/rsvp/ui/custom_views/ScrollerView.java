/*
 * Implements a horizontal slider in which a draggable icon over a progress bar stands for an
 * integer between minValue and maxValue, and plus and minus buttons animate the icon by jumpValue
 * steps. Dragging, the button animations and setValue all move the icon first, then derive the bar
 * progress, the value and the label text from the icon's x position, so that position is the state
 * everything else follows. The bar bounds are only valid after layout, so onViewCreated re-reads
 * them on a posted runnable and on global layout. Changes reach the owner through onFinishAction
 * and an optional TextView.
 */
package com.talrerio.rsvp.ui.custom_views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrerio.rsvp.R;
import com.monkeytechy.framework.interfaces.TAction;

import java.text.NumberFormat;
import java.util.Locale;

public class ScrollerView extends RelativeLayout {

    Context context;
    private boolean didInit = false;

    /**
     * Default singular and plural labels used by updateTextView, replaced through setPreFix.
     */
    private String singleString = "יחיד";
    private String pluralString = "יחידים";
    private int maxValue = 4;
    private int minValue = 0;
    /**
     * Left and right edges of the progress bar in this layout's coordinates; the icon's center is
     * kept between them, and length is their difference.
     */
    private int minX;
    private int maxX;
    private int length;
    private ProgressBar scroller;
    private View icon;
    private View plusBtn;
    private View minusBtn;
    private ListView listView;
    /**
     * Called with the current value on each drag move, on drag release, at the end of a button
     * animation and from setCurrentValue.
     */
    private TAction<Integer> onFinishAction;
    /**
     * Set while a plus or minus animation runs so that further taps are ignored and animations
     * never overlap.
     */
    private boolean isAnimating = false;
    private boolean isSingleStringOnly = true;
    private int jumpValue = 1;
    /**
     * Null until the first layout callback reads it from the icon's position or setValue assigns
     * it; initValue uses the null to tell the two cases apart.
     */
    private Integer value;
    private TextView textView;

    public ScrollerView(Context context) {
        super(context);
        init(context);
    }

    public ScrollerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
        // The attributes are read after init, which is safe because the callbacks init registers
        // run later and so see the XML bounds.
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.ScrollerView);
        minValue = array.getInteger(R.styleable.ScrollerView_minValue, minValue);
        maxValue = array.getInteger(R.styleable.ScrollerView_maxValue, maxValue);
        array.recycle();
    }

    public void setJumpValue(int jumpValue) {
        this.jumpValue = jumpValue;
    }

    public void showSingleStringOnly(boolean isSingleStringOnly) {
        this.isSingleStringOnly = isSingleStringOnly;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setMaxValue(int value) {
        this.maxValue = value;
    }

    public void setMinValue(int value) {
        this.minValue = value;
    }

    public void setPreFix(String singular, String plural) {

        this.singleString = singular;
        this.pluralString = plural;
    }

    protected void init(Context context) {
        // This only schedules work for after layout, so it can run before the child views below
        // are looked up.
        onViewCreated();
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_scroller, this);
        }

        scroller = findViewById(R.id.progress_bar);
        icon = findViewById(R.id.heart_icon);
        plusBtn = findViewById(R.id.plus_btn);
        minusBtn = findViewById(R.id.minus_btn);

        initScrollerDim();
        initScroller();
    }

    /**
     * Wires the drag gesture on the icon and the two step buttons; all three end by moving the
     * icon and recomputing the value from its position.
     */
    private void initScroller() {
        icon.setOnTouchListener(new View.OnTouchListener() {
            // offset between the touch point and the icon's center
            float touchOffset;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (listView != null) {
                            // Lets the enclosing list intercept touches again once the finger is
                            // lifted.
                            listView.requestDisallowInterceptTouchEvent(false);
                        }
                        // Snaps the icon to the nearest whole value before the value is reported.
                        fixSelection();
                        if (onFinishAction != null) {
                            onFinishAction.execute(value);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (listView != null) {
                            // Stops the enclosing list from taking the horizontal drag as its own
                            // scroll gesture.
                            listView.requestDisallowInterceptTouchEvent(true);
                        }
                        // Remembers where on the icon the finger landed so that the icon does not
                        // jump to center itself under the finger.
                        touchOffset = event.getRawX() - (icon.getX() + icon.getWidth() / 2);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveTo = event.getRawX() - touchOffset;
                        // The icon's center is clamped to the bar; a finger past either end parks
                        // it at minX or maxX.
                        if (moveTo > minX && moveTo < maxX) {
                            icon.setX(moveTo - icon.getWidth() / 2);
                        } else {
                            float p = moveTo <= minX ? minX : maxX;
                            icon.setX(p - icon.getWidth() / 2);
                        }
                        updateProgressBar();
                        updateValue();
                        updateTextView();
                        // The owner is notified on every move, not only on release.
                        if (onFinishAction != null) {
                            onFinishAction.execute(value);
                        }
                        break;
                }
                return true;
            }
        });

        plusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAnimating) {
                    return;
                }
                addJump();
            }
        });

        minusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAnimating) {
                    return;
                }
                subJump();
            }
        });
    }

    private void updateValue() {
        // Rounds the position value down to a multiple of jumpValue; for example a position value
        // of 7 with jumpValue 5 gives 7 - 2 = 5.
        value = getValueFromUi() - (getValueFromUi() % jumpValue);
    }

    private void initValue() {
        if (value == null) {
            value = getValueFromUi();
        } else {
            setValue(value);
        }
    }

    private void subJump() {
        // The step is clamped at minValue; for example with value 1, jumpValue 2 and minValue 0
        // the target is 0.
        float newValue = value - jumpValue >= minValue ? value - jumpValue : minValue;
        // Inverse of getValueFromUi, turning the target value into the icon's left x, so the
        // icon's center lands on the matching point of the bar.
        float moveTo = length * ((newValue - minValue) / (maxValue - minValue)) - icon.getWidth() / 2 + minX;
        final ValueAnimator animator = ValueAnimator.ofFloat(icon.getX(), moveTo);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame moves the icon and re-derives progress, value and text, so the label
                // counts through the values during the animation.
                float dX = (float) animator.getAnimatedValue();
                icon.setX(dX);
                updateProgressBar();
                updateValue();
                updateTextView();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isAnimating = false;
                if (onFinishAction != null) {
                    onFinishAction.execute(value);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    private int getValueFromUi() {
        // Maps the icon's center to a value; with minX 100, length 400, range 0 to 4 and the
        // center at x 300, start is 200 and the result is round(4 * 0.5) + 0 = 2.
        float start = icon.getX() + icon.getWidth() / 2 - minX;
        return Math.round((float) (maxValue - minValue) * (start / length)) + minValue;
    }

    private void addJump() {
        // Same as subJump in the other direction, clamped at maxValue.
        float newValue = value + jumpValue <= maxValue ? value + jumpValue : maxValue;
        float moveTo = length * ((newValue - minValue) / (maxValue - minValue)) - icon.getWidth() / 2 + minX;
        final ValueAnimator animator = ValueAnimator.ofFloat(icon.getX(), moveTo);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float dX = (float) animator.getAnimatedValue();
                icon.setX(dX);
                updateProgressBar();
                updateValue();
                updateTextView();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isAnimating = false;
                if (onFinishAction != null) {
                    onFinishAction.execute(value);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    private void fixSelection() {
        value = getValueFromUi();
        // The value is fixed before the animation starts, and the icon then glides to that value's
        // exact point on the bar; only the progress bar is refreshed per frame.
        float dX = (float) (getValueFromUi() - minValue) / (float) (maxValue - minValue);
        dX = (dX * length) + minX;
        dX = dX - icon.getWidth() / 2;
        final ValueAnimator animator = ValueAnimator.ofFloat(icon.getX(), dX);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float dX = (float) animator.getAnimatedValue();
                icon.setX(dX);
                updateProgressBar();
            }
        });
        animator.start();
    }

    private void updateTextView() {
        if (textView == null) {
            return;
        }
        if (isSingleStringOnly) {
            // With single-string mode on, a value of 1 shows the singular label alone and any
            // other value shows the number and the plural label.
            if (value == 1) {
                textView.setText(singleString);
            } else {
                // Locale.US keeps Western digits and comma grouping whatever the device locale is,
                // for example 1,000.
                textView.setText(NumberFormat.getNumberInstance(Locale.US).format(value) + " " + pluralString);
            }
        } else {
            textView.setText(NumberFormat.getNumberInstance(Locale.US).format(value) + " " + (value == 1 ? singleString : pluralString));
        }
    }

    public void setValue(int value) {
        // A maxX of zero means the bounds have not been read yet, so they are read now; before
        // layout they may still be zero.
        if (maxX == 0) {
            initScrollerDim();
        }

        this.value = value;

        // The same value-to-x mapping as the step buttons use; this method does not notify
        // onFinishAction.
        final float dX = length * (((float) value - minValue) / (maxValue - minValue)) - icon.getWidth() / 2 + minX;
        icon.setX(dX);

        updateProgressBar();
        updateTextView();
    }

    private void updateProgressBar() {
        // Progress is the icon center's share of the bar as a percentage; a center 200 px into a
        // 400 px bar gives 50.
        float p = (icon.getX() + icon.getWidth() / 2 - minX) / length * 100;
        scroller.setProgress((int) p);
    }

    private void initScrollerDim() {
        // getLeft and getRight are relative to this layout, which is also the frame icon.setX
        // works in.
        minX = scroller.getLeft();
        maxX = scroller.getRight();
        length = maxX - minX;
        didInit = true;
    }

    /**
     * Both callbacks read the bounds, apply the stored value or read it from the icon, and refresh
     * the bar and text once layout has sizes.
     */
    public void onViewCreated() {
        this.post(new Runnable() {
            @Override
            public void run() {
                initScrollerDim();
                initValue();
                updateProgressBar();
                updateTextView();
            }
        });

        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initScrollerDim();
                initValue();
                updateProgressBar();
                updateTextView();
                // The listener stays registered until a layout gives the bar a nonzero right edge,
                // so a pass before the bar is laid out does not end the setup.
                if (maxX != 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setOnFinishAction(TAction<Integer> action) {
        this.onFinishAction = action;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Unlike setValue, this also reports the new value to onFinishAction.
     */
    public void setCurrentValue(int value) {
        setValue(value);
        if (onFinishAction != null) {
            onFinishAction.execute(value);
        }
    }
}
