package com.hp.apmagent.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.hp.apmagent.R;

/**
 * Indeterminate circular loader: an arc that turns round while it grows from the minimum to the
 * maximum sweep angle and shrinks back again, taking the next of its colours after each shrink.
 * Built with {@link Builder}.
 */
public class HPLoaderDrawable extends Drawable implements Animatable {

    /**
     * Told when a progressive stop has finished.
     */
    public interface OnEndListener {
        void onEnd(HPLoaderDrawable drawable);
    }

    /** One full turn at rotation speed 1 */
    private static final int ROTATION_DURATION = 2000;
    /** One grow or one shrink at sweep speed 1 */
    private static final int SWEEP_DURATION = 600;
    /** The arc's shrinking away at a progressive stop */
    private static final int END_DURATION = 200;

    private final Paint mPaint;
    private final RectF mArcBounds = new RectF();
    private final int[] mColors;
    private final float mStrokeWidth;
    private final int mMinSweepAngle;
    private final int mMaxSweepAngle;
    private final Interpolator mSweepInterpolator;
    private final ValueAnimator mRotationAnimator;
    private final ValueAnimator mSweepAnimator;
    private final ValueAnimator mEndAnimator;

    private boolean mRunning;
    private boolean mGrowing;
    private int mColorIndex;
    private int mAlpha = 255;
    /** Turn of the whole arc, in degrees */
    private float mRotation;
    /** Progress of the current grow or shrink, 0 to 1 */
    private float mSweepFraction;
    /** How far the arc's tail has been carried round by the shrinks so far, in degrees */
    private float mOffset;
    /** 1 while running, down to 0 during a progressive stop */
    private float mEndFraction = 1f;
    private OnEndListener mOnEndListener;

    private HPLoaderDrawable(int[] colors, float strokeWidth, float sweepSpeed,
                             float rotationSpeed, int minSweepAngle, int maxSweepAngle,
                             Interpolator sweepInterpolator, Interpolator angleInterpolator) {
        mColors = colors;
        mStrokeWidth = strokeWidth;
        mMinSweepAngle = minSweepAngle;
        mMaxSweepAngle = maxSweepAngle;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);

        mRotationAnimator = ValueAnimator.ofFloat(0f, 360f);
        mRotationAnimator.setInterpolator(angleInterpolator);
        mRotationAnimator.setDuration((long) (ROTATION_DURATION / rotationSpeed));
        mRotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        mRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRotation = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });

        // One cycle is a grow (0 to 1) and a shrink (1 to 2), each eased by the sweep interpolator
        mSweepInterpolator = sweepInterpolator;
        mSweepAnimator = ValueAnimator.ofFloat(0f, 2f);
        mSweepAnimator.setInterpolator(new LinearInterpolator());
        mSweepAnimator.setDuration((long) (2 * SWEEP_DURATION / sweepSpeed));
        mSweepAnimator.setRepeatMode(ValueAnimator.RESTART);
        mSweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mSweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                mGrowing = value < 1f;
                mSweepFraction = mSweepInterpolator.getInterpolation(mGrowing ? value : value - 1f);
                invalidateSelf();
            }
        });
        mSweepAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                nextSweepCycle();
            }
        });

        mEndAnimator = ValueAnimator.ofFloat(1f, 0f);
        mEndAnimator.setInterpolator(new LinearInterpolator());
        mEndAnimator.setDuration(END_DURATION);
        mEndAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mEndFraction = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        mEndAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                mCancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
                mOnEndListener = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A stop() during the progressive stop cancels it: the listener is not told then.
                if (!mCancelled) {
                    stop();
                    notifyEnd();
                }
            }
        });
    }

    /**
     * After a shrink the arc grows again from where its tail got to, in the next colour.
     */
    private void nextSweepCycle() {
        mGrowing = true;
        mSweepFraction = 0f;
        mOffset = (mOffset + mMaxSweepAngle - mMinSweepAngle) % 360f;
        mColorIndex = (mColorIndex + 1) % mColors.length;
    }

    private void notifyEnd() {
        OnEndListener listener = mOnEndListener;
        mOnEndListener = null;
        if (listener != null) {
            listener.onEnd(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        float sweepRange = mMaxSweepAngle - mMinSweepAngle;
        float startAngle = mRotation + mOffset;
        float sweepAngle;
        if (mGrowing) {
            // The head runs ahead of the tail
            sweepAngle = mMinSweepAngle + sweepRange * mSweepFraction;
        } else {
            // The tail catches up with the head
            startAngle += sweepRange * mSweepFraction;
            sweepAngle = mMaxSweepAngle - sweepRange * mSweepFraction;
        }
        sweepAngle *= mEndFraction;

        int color = mColors[mColorIndex];
        mPaint.setColor(color);
        mPaint.setAlpha(Color.alpha(color) * mAlpha / 255);
        canvas.drawArc(mArcBounds, startAngle, sweepAngle, false, mPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The stroke is centred on the arc: half of it is kept inside the bounds.
        float inset = mStrokeWidth / 2f + .5f;
        mArcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset,
                bounds.bottom - inset);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mGrowing = true;
        mColorIndex = 0;
        mOffset = 0f;
        mSweepFraction = 0f;
        mEndFraction = 1f;
        mRotationAnimator.start();
        mSweepAnimator.start();
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mEndAnimator.cancel();
        mRotationAnimator.cancel();
        mSweepAnimator.cancel();
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Lets the arc shrink away, then stops.
     */
    public void progressiveStop() {
        if (!mRunning) {
            notifyEnd();
            return;
        }
        if (!mEndAnimator.isStarted()) {
            mEndAnimator.start();
        }
    }

    /**
     * Lets the arc shrink away, then stops and tells the listener.
     */
    public void progressivStop(OnEndListener listener) {
        mOnEndListener = listener;
        progressiveStop();
    }

    public static class Builder {
        private static final float DEFAULT_STROKE_WIDTH_DP = 4f;
        private static final int DEFAULT_MIN_SWEEP_ANGLE = 20;
        private static final int DEFAULT_MAX_SWEEP_ANGLE = 300;

        private int[] mColors;
        private float mStrokeWidth;
        private float mSweepSpeed = 1f;
        private float mRotationSpeed = 1f;
        private int mMinSweepAngle = DEFAULT_MIN_SWEEP_ANGLE;
        private int mMaxSweepAngle = DEFAULT_MAX_SWEEP_ANGLE;
        private Interpolator mSweepInterpolator = new AccelerateDecelerateInterpolator();
        private Interpolator mAngleInterpolator = new LinearInterpolator();

        public Builder(Context context) {
            mColors = new int[] { ContextCompat.getColor(context, R.color.hpP_default_color) };
            mStrokeWidth = DEFAULT_STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density;
        }

        /**
         * Colours of the arc, one after another
         */
        public Builder colors(int[] colors) {
            mColors = colors;
            return this;
        }

        /**
         * 1 is the normal speed of the arc's growing and shrinking; 2 is twice as fast
         */
        public Builder sweepSpeed(float sweepSpeed) {
            mSweepSpeed = sweepSpeed;
            return this;
        }

        /**
         * 1 is the normal speed of the arc's turning; 2 is twice as fast
         */
        public Builder rotationSpeed(float rotationSpeed) {
            mRotationSpeed = rotationSpeed;
            return this;
        }

        /**
         * @param strokeWidth
         *            in pixels
         */
        public Builder strokeWidth(float strokeWidth) {
            mStrokeWidth = strokeWidth;
            return this;
        }

        /**
         * Shortest and longest arc, in degrees
         */
        public Builder sweepAngles(int minSweepAngle, int maxSweepAngle) {
            mMinSweepAngle = minSweepAngle;
            mMaxSweepAngle = maxSweepAngle;
            return this;
        }

        public Builder sweepInterpolator(Interpolator interpolator) {
            mSweepInterpolator = interpolator;
            return this;
        }

        public Builder angleInterpolator(Interpolator interpolator) {
            mAngleInterpolator = interpolator;
            return this;
        }

        public HPLoaderDrawable build() {
            return new HPLoaderDrawable(mColors, mStrokeWidth, mSweepSpeed, mRotationSpeed,
                    mMinSweepAngle, mMaxSweepAngle, mSweepInterpolator, mAngleInterpolator);
        }
    }
}
