/*
 * Touch listener that lets the user drag one view sideways and, after a long enough drag or a
 * fling, slides it off, collapses its height and reports the dismissal. The constructor reads the
 * platform's touch slop, fling velocity limits and short animation time. onTouch then follows each
 * gesture from DOWN through MOVE to UP or CANCEL, keeping the down point, drag offset and swiping
 * flag in fields between calls. A dismissal runs two animations in order, a slide-and-fade and
 * then performDismiss's height collapse, before DismissCallbacks.onDismiss is called.
 */
package com.hp.lhagent.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.hp.dmapplib.utils.LogUtil;

public class SwipeToDismissListener implements View.OnTouchListener {
    private static String TAG = SwipeToDismissListener.class.getSimpleName();

    /**
     * Read from the view in onTouch and read again while it is below 2 pixels, so a view that had
     * no width on an earlier event is measured on a later one.
     */
    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private float mTranslationX;
    private boolean isSwiping;
    /**
     * Signed slop, +slop for a rightward swipe and -slop for a leftward one, subtracted from the
     * translation so the view moves from the point where the swipe was recognised instead of
     * jumping by the slop.
     */
    private int mSwipingSlop;
    private int slop;
    /**
     * Non-null only between a DOWN on a dismissable token and the following UP or CANCEL; while it
     * is null, MOVE, UP and CANCEL do nothing and the method returns false.
     */
    private VelocityTracker mVelocityTracker;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAniTime;
    private View mView;
    private Object objToken;
    private DismissCallbacks callbacks;

    public SwipeToDismissListener(View view, Object token, DismissCallbacks            callback) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        slop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAniTime = view.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        objToken = token;
        callbacks = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Shifts the event's location by the current drag offset before the event is used or
        // passed on to the view.
        motionEvent.offsetLocation(mTranslationX, 0);

        if (mViewWidth < 2) {
            mViewWidth = mView.getWidth();
        }
        LogUtil.d(TAG, "mViewWidth: " + mViewWidth);

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                LogUtil.d(TAG, "Action is DOWN");
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();

                if (callbacks.isDismissable(objToken)) {
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                    LogUtil.d(TAG, "mVelocityTracker: " + mVelocityTracker);
                }

                // The view also gets DOWN so its pressed and click state can begin; returning
                // true on DOWN is what delivers the rest of the gesture to this listener.
                mView.onTouchEvent(motionEvent);
                return true;
            }

            case MotionEvent.ACTION_MOVE:
                LogUtil.d(TAG, "Action is MOVE");
                if (mVelocityTracker == null) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // A swipe starts once horizontal travel exceeds the slop and vertical travel is
                // under half of it: with slop 16 and deltaX 30, deltaY 10 qualifies (10 < 15) but
                // deltaY 20 does not.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    LogUtil.d(TAG, "MOVE: user is swiping");
                    isSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? slop : -slop);
                    LogUtil.d(TAG, "mSwipingSlop: " + mSwipingSlop);
                    // Stops the parent from intercepting the rest of the gesture, and the
                    // synthetic CANCEL below ends the view's own press handling.
                    mView.getParent().requestDisallowInterceptTouchEvent(true);

                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (isSwiping) {
                    mTranslationX = deltaX;
                    // With slop 16 and deltaX 30 the view moves 14 px; alpha falls linearly to 0
                    // at half the width, so on a 300 px view deltaX 30 gives 0.8 and deltaX 150
                    // gives 0.
                    mView.setTranslationX(deltaX - mSwipingSlop);
                    mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                LogUtil.d(TAG, "Action is UP");
                if (mVelocityTracker == null) {
                    break;
                }

                deltaX = motionEvent.getRawX() - mDownX;
                LogUtil.d(TAG, "deltaX: " + deltaX);
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Dismiss after a drag past half the width, or after a fling that is within the
                // platform's velocity range, more horizontal than vertical and in the same
                // direction as the drag: deltaX -50 with velocityX -1200 dismisses to the left,
                // and velocityX +1200 does not dismiss.
                if (Math.abs(deltaX) > mViewWidth / 2 && isSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;

                } else if (mMinFlingVelocity <= absVelocityX
                        && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX &&
                        absVelocityY < absVelocityX && isSwiping) {
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = mVelocityTracker.getXVelocity() > 0;
                }

                if (dismiss) {
                    // Slides the view one full width off in the swipe direction while fading it;
                    // performDismiss starts only when this animation ends.
                    mView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAniTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss();
                                }
                            });

                } else if (isSwiping) {
                    // A swipe that does not qualify animates back to its resting position at full
                    // opacity.
                    mView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAniTime)
                            .setListener(null);
                }

                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mTranslationX = 0;
                mDownX = 0;
                mDownY = 0;
                isSwiping = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                LogUtil.d(TAG, "Action is CANCEL");
                if (mVelocityTracker == null) {
                    break;
                }

                // A cancelled gesture always springs back, even if no swipe had started.
                mView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(mAniTime)
                        .setListener(null);

                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mTranslationX = 0;
                mDownX = 0;
                mDownY = 0;
                isSwiping = false;
                break;
        }

        return false;
    }

    /**
     * Animates the layout height from its current value down to 1 px, then calls onDismiss and
     * afterwards restores alpha, translation and the original height.
     */
    private void performDismiss() {
        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        final int originalHeight = mView.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAniTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callbacks.onDismiss(mView, objToken);

                mView.setAlpha(1f);
                mView.setTranslationX(0);

                // Restore the original height after the collapse animation.
                lp.height = originalHeight;
                mView.setLayoutParams(lp);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                lp.height = (Integer) animator.getAnimatedValue();
                mView.setLayoutParams(lp);
            }
        });

        animator.start();
    }

    /**
     * isDismissable is checked on every DOWN; onDismiss runs after the height collapse ends and
     * before the view's appearance is restored.
     */
    public interface DismissCallbacks {
        boolean isDismissable(Object token);
        void onDismiss(View view, Object token);
    }
}
