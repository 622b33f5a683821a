package com.hp.apmagent.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.hp.dmapplib.utils.LogUtil;

/**
 * Custom "swipe to dismiss" touch listener for a single view
 */
public class SwipeToDismissListener implements View.OnTouchListener {

    private static String TAG = SwipeToDismissListener.class
            .getSimpleName();

    /**
     * Callbacks for notifying the class user of swipe actions and giving some
     * useful information
     */
    public interface DismissCallbacks {
        /**
         * Called once the view has been swiped away and collapsed
         *
         * @param view  - view which is dismissed/animating
         * @param token - token is a delegate object from class user to identify
         *              the related object
         */
        public void onDismiss(View view, Object token);

        /**
         * Returns whether the given token view is dismissable
         *
         * @param token - token is a delegate object from class user to identify
         *              the related object
         * @return true if dismissable, false other wise
         */
        public boolean isDismissable(Object token);
    }

    // Cached ViewConfiguration and system-wide constant values
    private int mSwipingSlop;
    private int slop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAniTime; // animation time

    // Fixed properties
    private View mView;
    private Object objToken; // unique token for the target item
    private DismissCallbacks callbacks;
    private int mViewWidth = 1; // width of the view

    private float mDownX;
    private float mDownY;
    private boolean isSwiping;
    private VelocityTracker mVelocityTracker;
    private float mTranslationX;

    /**
     * The constructor for SwipeToDismiss class
     *
     * @param view     - target view which will be dismiss on swipe
     * @param token    - token is a delegate object from class user to identify
     *                 the related object. Token will be passed back to user
     *                 for him/her to identify the target object
     * @param callback - callback to return swipe events
     */
    public SwipeToDismissListener(View view, Object token,
                                  DismissCallbacks callback) {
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

    /**
     * The OnTouch event listener
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Adds the current drag offset back to the event so its coordinates are not skewed by the
        // translation this listener applies to the view.
        motionEvent.offsetLocation(mTranslationX, 0);
        /* Measure the view width once it has been laid out */
        if (mViewWidth < 2) {
            mViewWidth = mView.getWidth();
        }
        LogUtil.d(TAG, "mViewWidth: " + mViewWidth);
        switch (motionEvent.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                LogUtil.d(TAG, "Action is DOWN");
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();

                // We can only swipe if the item is indeed dismissable
                if (callbacks.isDismissable(objToken)) {
                    // A tracker is only obtained for dismissable items; while it is null, UP,
                    // CANCEL and MOVE all ignore the gesture.
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                    LogUtil.d(TAG, "mVelocityTracker: " + mVelocityTracker);
                }

                // The view also gets DOWN so its pressed and click state can begin; returning
                // true on DOWN keeps the rest of this gesture coming to this listener, even for
                // items that are not dismissable.
                mView.onTouchEvent(motionEvent);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                LogUtil.d(TAG, "Action is UP");

                if (mVelocityTracker != null) {

                    float deltaX = motionEvent.getRawX() - mDownX;
                    LogUtil.d(TAG, "deltaX: " + deltaX);
                    mVelocityTracker.addMovement(motionEvent);
                    // Velocity is in pixels per second, the same unit as the ViewConfiguration
                    // fling limits.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math
                            .abs(mVelocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // Distance rule: the drag must pass half the width, e.g. width 600 needs
                    // |deltaX| > 300. The halving is integer division.
                    if (Math.abs(deltaX) > mViewWidth / 2 && isSwiping) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (mMinFlingVelocity <= absVelocityX
                            && absVelocityX <= mMaxFlingVelocity
                            && absVelocityY < absVelocityX
                            && absVelocityY < absVelocityX && isSwiping) {
                        // A fling only dismisses when it points the same way as the drag; flinging
                        // back toward the start cancels instead.
                        dismiss = (velocityX < 0) == (deltaX < 0);
                        dismissRight = mVelocityTracker.getXVelocity() > 0;
                    }
                    // A dismiss slides the view a full width out while fading it, and then
                    // performDismiss collapses its height.
                    if (dismiss) {
                        // dismiss
                        mView.animate()
                                .translationX(
                                        dismissRight ? mViewWidth : -mViewWidth)
                                .alpha(0)
                                .setDuration(mAniTime)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        performDismiss();
                                    }
                                });
                    } else if (isSwiping) {
                        // cancel
                        mView.animate().translationX(0).alpha(1)
                                .setDuration(mAniTime).setListener(null);
                    }
                    // The tracker is released and all gesture state is reset so the next DOWN
                    // starts clean.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mTranslationX = 0;
                    mDownX = 0;
                    mDownY = 0;
                    isSwiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                LogUtil.d(TAG, "Action is CANCEL");
                if (mVelocityTracker != null) {
                    // A cancelled gesture always animates the view back into place.
                    mView.animate().translationX(0).alpha(1)
                            .setDuration(mAniTime).setListener(null);
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mTranslationX = 0;
                    mDownX = 0;
                    mDownY = 0;
                    isSwiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                LogUtil.d(TAG, "Action is MOVE");
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(motionEvent);
                    float deltaX = motionEvent.getRawX() - mDownX;
                    float deltaY = motionEvent.getRawY() - mDownY;

                    // if user swipe present more on horizontal direction and
                    // the horizontal distance is good enough, this tells that
                    // the user is swiping the widget to dismiss
                    if (Math.abs(deltaX) > slop
                            && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                        LogUtil.d(TAG, "MOVE: user is swiping");
                        isSwiping = true;
                        // The slop is subtracted from the translation so the view does not jump
                        // when swiping starts, e.g. slop 16 and deltaX 40 give a translation of
                        // 24.
                        mSwipingSlop = (deltaX > 0 ? slop : -slop);
                        LogUtil.d(TAG, "mSwipingSlop: " + mSwipingSlop);
                        // Keep the parent from intercepting and cancel the
                        // view's own touch handling
                        mView.getParent()
                                .requestDisallowInterceptTouchEvent(true);
                        MotionEvent cancelEvent = MotionEvent
                                .obtain(motionEvent);
                        // Keeps the pointer index of the original event in the synthetic CANCEL
                        // action.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                                | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        mView.onTouchEvent(cancelEvent);

                        // The copy came from obtain, so it is recycled here.
                        cancelEvent.recycle();
                    }

                    if (isSwiping) {
                        mTranslationX = deltaX;
                        mView.setTranslationX(deltaX - mSwipingSlop);
                        // Alpha falls linearly to 0 at half the width, e.g. width 600 and deltaX
                        // 150 give 0.5. It is clamped to the range 0 to 1.
                        mView.setAlpha(Math.max(0f, Math.min(1f,
                                1f - 2f * Math.abs(deltaX) / mViewWidth)));
                        // Moves are consumed only once swiping has started.
                        return true;
                    }
                }
            }
        }
        // Other events, including moves before the swipe threshold is met, are not consumed, so
        // the view can still handle them.
        return false;
    }

    /**
     * Performs a dismiss operation with animation
     */
    private void performDismiss() {

        // The height shrinks from its current value to 1 over mAniTime. Afterwards the height is
        // put back through the same LayoutParams object.
        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        final int originalHeight = mView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1)
                .setDuration(mAniTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback runs while the view is still collapsed and faded. Alpha,
                // translation and height are restored only afterwards so the view can be reused.
                callbacks.onDismiss(mView, objToken);

                mView.setAlpha(1);
                mView.setTranslationX(0);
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

}
