/*
 * Loading indicator that scales its main layout in and then runs an endless two-image loop. Each
 * ImageView in turn rotates and scales in and out. When its animation set ends, it hides itself,
 * loads the next of ten drawables and starts the other image. The setVisibility override ties the
 * loop to visibility: showing restarts it through init, and hiding clears the animations. counter
 * is never reset, so a restart continues the drawable sequence.
 */
package com.talrerio.rsvp.ui.custom_views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrerio.rsvp.R;

public class ProgressBarView extends LinearLayout {

    ImageView img = null;
    /**
     * Number of drawables loaded so far; loadNextImage picks drawable counter % 10 and then
     * increments it.
     */
    private int counter;
    private boolean preventHiding = false;

    public ProgressBarView(Context context) {
        super(context);
        init(context);
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Showing a view that is already visible returns early so that a second cycle is not started;
     * stop runs only when a visible view is hidden.
     */
    @Override
    public void setVisibility(int visibility) {

        if (visibility == View.VISIBLE) {
            if (getVisibility() == View.VISIBLE)
                return;

            super.setVisibility(visibility);
            init(getContext());
        } else {
            if (getVisibility() == View.VISIBLE)
                stop();
            super.setVisibility(visibility);
        }
    }


    /**
     * Clears the animations on both images and the main layout; the inflated views stay so that
     * the next init can reuse them.
     */
    public void stop() {
        findViewById(R.id.image1).clearAnimation();
        findViewById(R.id.image2).clearAnimation();
        findViewById(R.id.main_layout).clearAnimation();
    }

    /**
     * Runs from every constructor and again on each show. Both images start hidden, so only the
     * main layout's scale-in is seen until reloadAnimation runs.
     */
    public void init(final Context context) {

        // The layout is inflated on the first run only; a later show reuses it.
        if (findViewById(R.id.main_layout) == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.custom_view_pb, this, true);
        }

        ImageView image1 = findViewById(R.id.image1);
        ImageView image2 = findViewById(R.id.image2);

        image1.setVisibility(View.GONE);
        image2.setVisibility(View.GONE);


        // The main layout gets a 500 ms overshoot scale-in, and the image loop starts 200 ms
        // later, during that scale-in.
        Animation animationPBEnd = AnimationUtils.loadAnimation(getContext(), R.anim.scale_in);
        animationPBEnd.setDuration(500);
        animationPBEnd.setInterpolator(new OvershootInterpolator());


        findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.main_layout).startAnimation(animationPBEnd);

        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadAnimation();
            }
        }, 200);

    }

    public void reloadAnimation() {
        final ImageView image1 = findViewById(R.id.image1);
        final ImageView image2 = findViewById(R.id.image2);


        Animation animationRotation1 = AnimationUtils.loadAnimation(getContext(), R.anim.jobking_rotate1);
        Animation animationRotation2 = AnimationUtils.loadAnimation(getContext(), R.anim.jobking_rotate2);


        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.scale_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.scale_out);


        // Passing false lets each child animation keep its own interpolator. The same fadeIn and
        // fadeOut instances go into both sets, so both images share those settings.
        final AnimationSet customPBTaskResultsSuccessImage1Set = new AnimationSet(false);
        final AnimationSet customPBTaskResultsSuccessImage2Set = new AnimationSet(false);


        // The scale-out begins 900 ms after its set starts, so within one pass the image first
        // scales in and then out.
        fadeOut.setStartOffset(900);

        // the two images alternate, each starting the other's animation when it ends
        customPBTaskResultsSuccessImage1Set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loading the next drawable into image1 while it is hidden prepares its next turn
                // before image2 starts.
                image2.setVisibility(View.VISIBLE);
                image1.setVisibility(View.GONE);
                loadNextImage(image1);
                image1.clearAnimation();
                image2.startAnimation(customPBTaskResultsSuccessImage2Set);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        customPBTaskResultsSuccessImage2Set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                image1.setVisibility(View.VISIBLE);
                image2.setVisibility(View.GONE);
                loadNextImage(image2);
                image2.clearAnimation();
                image1.startAnimation(customPBTaskResultsSuccessImage1Set);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // Starting at counter 0, image1 gets drawable 0 and image2 drawable 1. After that, each
        // finished image is reloaded two ahead, so the shown sequence is 0, 1, 2, 3 and wraps
        // after 9.
        loadNextImage(image1);
        loadNextImage(image2);


        customPBTaskResultsSuccessImage1Set.addAnimation(animationRotation1);
        customPBTaskResultsSuccessImage1Set.addAnimation(fadeIn);
        customPBTaskResultsSuccessImage1Set.addAnimation(fadeOut);

        customPBTaskResultsSuccessImage2Set.addAnimation(animationRotation2);
        customPBTaskResultsSuccessImage2Set.addAnimation(fadeIn);
        customPBTaskResultsSuccessImage2Set.addAnimation(fadeOut);

        // image1 plays first, and image2 stays hidden until image1's set ends.
        image1.setVisibility(View.VISIBLE);
        image2.setVisibility(View.GONE);

        image1.startAnimation(customPBTaskResultsSuccessImage1Set);

    }

    /**
     * Ten cases cover every value of a non-negative counter % 10. The chosen drawable is set at
     * once, and then counter advances.
     */
    private void loadNextImage(ImageView imageView) {
        int resourceId = 0;
        switch (counter % 10) {
            case 0:
                resourceId = R.drawable.icon_animation_0;
                break;
            case 1:
                resourceId = R.drawable.icon_animation_1;
                break;
            case 2:
                resourceId = R.drawable.icon_animation_2;
                break;
            case 3:
                resourceId = R.drawable.icon_animation_3;
                break;
            case 4:
                resourceId = R.drawable.icon_animation_4;
                break;
            case 5:
                resourceId = R.drawable.icon_animation_5;
                break;
            case 6:
                resourceId = R.drawable.icon_animation_6;
                break;
            case 7:
                resourceId = R.drawable.icon_animation_7;
                break;
            case 8:
                resourceId = R.drawable.icon_animation_8;
                break;
            case 9:
                resourceId = R.drawable.icon_animation_9;
                break;
        }
        imageView.setImageResource(resourceId);
        counter++;
    }


    public void setPreventHiding() {
        preventHiding = true;

    }
}
