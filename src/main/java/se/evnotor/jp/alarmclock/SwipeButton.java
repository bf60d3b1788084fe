/*
 * Provides a sliding "swipe to confirm" control: a round-ended track with a centred white label
 * and a draggable arrow knob that starts at the left edge. The view-wide touch listener moves the
 * knob with the finger and fades the label as it goes. On release, a knob whose right edge is past
 * 95% of the width grows to fill the track and becomes active; otherwise it slides back. Tapping
 * an active control shrinks the knob again. The hosting Context doubles as the OnSwipeCallback
 * listener, so the view can only be created from a context that implements it.
 */
package se.evnotor.jp.alarmclock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class SwipeButton extends RelativeLayout {

    /**
     * Both callbacks are only ever passed true, and both fire as soon as their animation starts,
     * not when it finishes.
     */
    public interface OnSwipeCallback {
        void swipeFinishedCallback(boolean isTriggered);
        void swipeClickAfter(boolean isClicked);
    }

    private OnSwipeCallback mSwipeCallback;

    /**
     * Left edge of the knob, captured on the first move event; while it stays 0 it is recaptured
     * each move, which still reads 0 with the knob parked at the left.
     */
    private float initialX;
    /**
     * Knob width recorded on each non-active release, so collapseButton can shrink the knob back
     * to the size it had before expanding.
     */
    private int initialButtonWidth;

    /**
     * True only after the expand animation has ended, and false again once the collapse animation
     * ends; a release during either animation sees the old value.
     */
    private boolean active;
    private Drawable disabledDrawable;

    private Drawable enabledDrawable;

    private ImageView slidingButton;

    private TextView centerText;

    public SwipeButton(Context context) {
        super(context);
        init(context, null, -1, -1);
    }

    public SwipeButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1, -1);
    }

    public SwipeButton(Context context, @Nullable AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        init(context, attrs, styleAttr, -1);
    }

    public SwipeButton(Context context, @Nullable AttributeSet attrs, int styleAttr, int styleRes) {
        super(context, attrs, styleAttr, styleRes);
        init(context, attrs, styleAttr, styleRes);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int styleAttr, int styleRes) {
        try {
            // The listener is taken from the Context rather than set separately, so inflating this
            // view in a context that lacks the interface fails at construction.
            mSwipeCallback = (OnSwipeCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSwipeCallback");
        }
        RelativeLayout spread = new RelativeLayout(context);
        LayoutParams spreadParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spreadParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        spread.setBackground(ContextCompat.getDrawable(context, R.drawable.swipe_button_shape_round));
        addView(spread, spreadParams);

        centerText = new TextView(context);
        LayoutParams centerTextParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        centerText.setText(getResources().getString(R.string.button_shut_off_alarm));
        centerText.setTextColor(Color.WHITE);
        centerText.setPadding(35, 35, 35, 35);
        spread.addView(centerText, centerTextParams);

        slidingButton = new ImageView(context);
        disabledDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_right_arrow);
        enabledDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_off_icon);
        slidingButton.setImageDrawable(disabledDrawable);
        slidingButton.setPadding(40, 40, 40, 40);
        LayoutParams slidingButtonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slidingButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        slidingButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        slidingButton.setBackground(ContextCompat.getDrawable(context, R.drawable.swipe_button_shape));
        slidingButton.setImageDrawable(disabledDrawable);
        addView(slidingButton, slidingButtonParams);
        // The listener is set on this whole layout, so event X values are measured in the track's
        // coordinates, not the knob's.
        setOnTouchListener(getButtonTouchListener());
    }

    @Override
    public boolean performClick() {
        // Returning true unconditionally reports the click as handled even when no click listener
        // is attached.
        super.performClick();
        return true;
    }

    private OnTouchListener getButtonTouchListener(){
        return new OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                // Runs for every touch event, including each move, so any click listener sees many
                // calls per gesture.
                performClick();
                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if(active){
                            collapseButton();
                        }else{
                            // Read before the expand decision so the pre-expansion width is kept
                            // even though expandButton changes it.
                            initialButtonWidth = slidingButton.getWidth();
                            // With a 1000 px track and a 200 px knob, the knob must sit at x > 750
                            // for its right edge to pass 950 and trigger expansion.
                            if(slidingButton.getX()+slidingButton.getWidth() > getWidth()*.95){
                                expandButton();
                            }else{
                                moveButtonBack();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:

                        // Returning true for ACTION_DOWN is what makes Android deliver the
                        // following move and up events of the gesture to this listener.
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(initialX == 0) initialX = slidingButton.getX();
                        // The knob follows the finger only while the finger is right of the knob's
                        // starting centre and the knob's right half still fits inside the track.
                        if(event.getX() > initialX+slidingButton.getWidth()/2 && event.getX()+slidingButton.getWidth()/2 < getWidth()){
                            slidingButton.setX(event.getX()-slidingButton.getWidth()/2);
                            // Opacity falls 1.3 times faster than the knob's right edge advances:
                            // track 1000, knob 200, finger at 500 puts x at 400, right edge 600,
                            // alpha 1 − 780/1000 = 0.22; it reaches 0 when the right edge is near
                            // 769.
                            centerText.setAlpha(1.0f-(((slidingButton.getX()+slidingButton.getWidth())*1.3f)/getWidth()));
                        }
                        // A finger beyond the right limit snaps the knob flush with the right edge
                        // instead of leaving it short.
                        if(event.getX()+slidingButton.getWidth()/2 > getWidth() && (slidingButton.getX()+slidingButton.getWidth()/2<getWidth())) slidingButton.setX(getWidth()- slidingButton.getWidth());
                        // A finger left of half a knob width snaps the knob back to x = 0.
                        if(event.getX() < slidingButton.getWidth()/2 && slidingButton.getX() > 0) slidingButton.setX(0);
                        break;

                    default:
                        // Other actions, such as cancel, are left unconsumed, so the knob stays
                        // wherever the last move put it.
                        return false;
                }
                return true;
            }

            // Moves the knob to x = 0 while widening it to the full track width, using the default
            // animator duration, so the knob covers the track from the left.
            private void expandButton(){
                final ValueAnimator positionAnimator = ValueAnimator.ofFloat(slidingButton.getX(), 0);
                positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float x  = (float) positionAnimator.getAnimatedValue();
                        slidingButton.setX(x);
                    }
                });
                final ValueAnimator widthAnimator = ValueAnimator.ofInt(slidingButton.getWidth(), getWidth());
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams animParams = slidingButton.getLayoutParams();
                        animParams.width = (int)widthAnimator.getAnimatedValue();
                        slidingButton.setLayoutParams(animParams);
                    }
                });
                AnimatorSet expand = new AnimatorSet();
                expand.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The active flag and icon change only after both animators finish.
                        active = true;
                        slidingButton.setImageDrawable(enabledDrawable);
                    }
                });
                expand.playTogether(positionAnimator, widthAnimator);
                expand.start();
                mSwipeCallback.swipeFinishedCallback(true);
            }
        };
    }


    /**
     * Only the width is animated, since the knob already sits at x = 0 after expanding, and the
     * label fades back to full opacity at the same time.
     */
    private void collapseButton(){
        final ValueAnimator widthAnimator = ValueAnimator.ofInt(slidingButton.getWidth(), initialButtonWidth);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams animParams = slidingButton.getLayoutParams();
                animParams.width = (int)widthAnimator.getAnimatedValue();
                slidingButton.setLayoutParams(animParams);
            }
        });
        widthAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                active = false;
                slidingButton.setImageDrawable(disabledDrawable);
            }
        });
        ObjectAnimator centerTextAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1);
        AnimatorSet collapse = new AnimatorSet();
        collapse.playTogether(centerTextAnimator, widthAnimator);
        collapse.start();
        mSwipeCallback.swipeClickAfter(true);
    }

    /**
     * Runs on a release short of the threshold: the knob eases back to the left edge in 200 ms
     * while the label returns to full opacity over the default duration.
     */
    private void moveButtonBack(){
        final ValueAnimator positionAnimator = ValueAnimator.ofFloat(slidingButton.getX(), 0);
        positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x  = (float) positionAnimator.getAnimatedValue();
                slidingButton.setX(x);
            }
        });
        ObjectAnimator centerTextAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1);
        positionAnimator.setDuration(200);
        AnimatorSet moveBack = new AnimatorSet();
        moveBack.playTogether(centerTextAnimator, positionAnimator);
        moveBack.start();
    }
}
