/*
 * Spinning progress bar whose indeterminate drawable is an HPLoaderDrawable built from styled
 * attributes. The two shorter constructors pass through to the three-argument one, with the
 * hpPStyle theme attribute as the default style. The progressive stop methods reach that drawable
 * and ask it to finish its current loop.
 */
package com.hp.lhagent.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.hp.lhagent.R;

public class HPLoader extends ProgressBar {

  public HPLoader(Context context) {
    this(context, null);
  }

  public HPLoader(Context context, AttributeSet attrs) {
    this(context, attrs, com.hp.lhagent.R.attr.hpPStyle);
  }

  public HPLoader(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final Resources res = context.getResources();

    // Each value falls back to a resource default when the attribute is absent; the sweep and
    // rotation speed defaults are parsed from string resources, so a non-numeric string there
    // throws NumberFormatException.
    final TypedArray a = context.obtainStyledAttributes(attrs, com.hp.lhagent.R.styleable.HPCircularLoader, defStyle, 0);
    a.getColor(1, res.getColor(com.hp.lhagent.R.color.hpP_default_color));
    float strokeWith = a.getDimension(3, res.getDimension(com.hp.lhagent.R.dimen.hpP_default_stroke_width));
    float sweepSpeed = a.getDimension(6, Float.parseFloat(res.getString(com.hp.lhagent.R.string.hpP_default_sweep_speed)));
    float rotationSpeed = a.getDimension(7, Float.parseFloat(res.getString(R.string.hpP_default_rotation_speed)));
    int colorsId = a.getResourceId(2, 0);
    int minSweepAngle = a.getInteger(4, res.getInteger(com.hp.lhagent.R.integer.hpP_default_min_sweep_angle));
    int maxSweepAngle = a.getInteger(5, res.getInteger(com.hp.lhagent.R.integer.hpP_default_max_sweep_angle));

    // The TypedArray is recycled after every attribute has been read and before the drawable is
    // built.
    a.recycle();

    if (colorsId != 0) {
      res.getIntArray(colorsId);
    }

    HPLoaderDrawable.Builder builder = new HPLoaderDrawable.Builder(context)
            .sweepSpeed(sweepSpeed)
            .rotationSpeed(rotationSpeed)
            .strokeWidth(strokeWith)
            .sweepAngles(minSweepAngle, maxSweepAngle);

    // The drawable's colours always come from these three colour resources, in this order.
    builder.colors(new int[]{getResources().getColor(R.color.hp_blue), getResources().getColor(R.color.hpP_default_midColor), getResources().getColor(R.color.hpP_default_endColor)});


    Drawable drawable = builder.build();
    setIndeterminateDrawable(drawable);
  }


  /**
   * Throws if the indeterminate drawable is missing or has been replaced by another kind, so both
   * progressiveStop methods fail at once instead of making a wrong cast.
   */
  private HPLoaderDrawable checkIndeterminateDrawable() {
    Drawable ret = getIndeterminateDrawable();
    if (ret == null || !(ret instanceof HPLoaderDrawable)) {
      throw new RuntimeException("Drawable is not HPLoader");
    }
    return (HPLoaderDrawable) ret;
  }

  /**
   * <p>Stop the indeterminate progress animation.</p>
   *
   * @see #progressiveStop(HPLoaderDrawable.OnEndListener)
   */
  public void progressiveStop() {
    checkIndeterminateDrawable().progressiveStop();
  }

  /**
   * <p>Stop the indeterminate progress animation.</p>
   *
   * @param listener A listener to receive progress loop end event.
   */
  public void progressiveStop(HPLoaderDrawable.OnEndListener listener) {
    checkIndeterminateDrawable().progressivStop(listener);
  }

}
