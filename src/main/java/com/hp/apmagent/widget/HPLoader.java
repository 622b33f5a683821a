/*
 * Builds a ProgressBar whose indeterminate drawable is an HPLoaderDrawable configured from styled
 * attributes, with resource defaults for any attribute that is unset. The two shorter constructors
 * delegate to the three-argument one. That constructor reads stroke width, sweep and rotation
 * speeds, and sweep angles, then builds and installs the drawable. Both progressiveStop methods
 * reach the drawable through checkIndeterminateDrawable. They therefore work only while the
 * indeterminate drawable is still an HPLoaderDrawable, and throw otherwise.
 */
package com.hp.apmagent.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.hp.apmagent.R;

/**
 * HPLoader is ProgressBar wrapper for HPLoaderDrawable
 */
public class HPLoader extends ProgressBar {

    public HPLoader(Context context) {
        this(context, null);
    }

    public HPLoader(Context context, AttributeSet attrs) {
        // The hpPStyle theme attribute serves as the default style, so themed values apply when
        // the layout sets none.
        this(context, attrs, R.attr.hpPStyle);
    }

    public HPLoader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = context.getResources();
        // The numeric indices below are positions in the HPCircularLoader styleable array. Each
        // read falls back to a resource default when its attribute is not set.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.HPCircularLoader, defStyle, 0);

        // The styled color is read but the drawable always uses the fixed palette below
        a.getColor(1, res.getColor(R.color.hpP_default_color));

        float strokeWidth = a.getDimension(3,
                res.getDimension(R.dimen.hpP_default_stroke_width));
        // The speeds are read with getDimension, so a set attribute is converted to pixels by its
        // unit, while the string defaults are parsed as plain floats.
        float sweepSpeed = a.getDimension(6,
                Float.parseFloat(res.getString(R.string.hpP_default_sweep_speed)));
        float rotationSpeed = a
                .getDimension(7,
                        Float.parseFloat(res
                                .getString(R.string.hpP_default_rotation_speed)));
        int colorsId = a.getResourceId(2, 0);
        int minSweepAngle = a.getInteger(4, res
                        .getInteger(R.integer.hpP_default_min_sweep_angle));
        int maxSweepAngle = a.getInteger(5, res
                        .getInteger(R.integer.hpP_default_max_sweep_angle));

        // The TypedArray is recycled after the last read and must not be used past this point.
        a.recycle();

        if (colorsId != 0) {
            res.getIntArray(colorsId);
        }

        HPLoaderDrawable.Builder builder = new HPLoaderDrawable.Builder(context)
                .sweepSpeed(sweepSpeed).rotationSpeed(rotationSpeed)
                .strokeWidth(strokeWidth).sweepAngles(minSweepAngle, maxSweepAngle);

        // These three fixed resource colors are handed to the builder in this order.
        int ddlActualColor = getResources().getColor(R.color.hp_blue);
        int midColor1 = getResources().getColor(R.color.hpP_default_midColor);
        int endColor2 = getResources().getColor(R.color.hpP_default_endColor);

        builder.colors(new int[]{ddlActualColor, midColor1, endColor2});

        Drawable indeterminateDrawable = builder.build();
        // checkIndeterminateDrawable later depends on this drawable being installed.
        setIndeterminateDrawable(indeterminateDrawable);
    }

    private HPLoaderDrawable checkIndeterminateDrawable() {

        Drawable ret = getIndeterminateDrawable();
        // Fails fast if setIndeterminateDrawable has since replaced the drawable with another
        // type.
        if (ret == null || !(ret instanceof HPLoaderDrawable)) {
            throw new RuntimeException("Drawable is not HPLoader");
        }

        return (HPLoaderDrawable) ret;
    }

    /**
     * Will put HPLoaderDrawable into progressive stop cycle.
     */
    public void progressiveStop() {
        checkIndeterminateDrawable().progressiveStop();
    }

    /**
     * Will put HPLoaderDrawable into progressive stop cycle and fires the
     * specified listener when finished
     *
     * @param listener {@link HPLoaderDrawable.OnEndListener}
     */
    public void progressiveStop(HPLoaderDrawable.OnEndListener listener) {
        checkIndeterminateDrawable().progressivStop(listener);
    }
}
