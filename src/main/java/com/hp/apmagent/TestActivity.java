/*
 * Shows a loader view whose indeterminate drawable is built with three colours, sweep and rotation
 * speeds, a sweep range, interpolators and a stroke width, then started at once.
 */
package com.hp.apmagent;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.hp.apmagent.widget.HPLoader;
import com.hp.apmagent.widget.HPLoaderDrawable;

public class TestActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        HPLoader loader = (HPLoader) findViewById(R.id.loader);

        HPLoaderDrawable.Builder b = new HPLoaderDrawable.Builder(this)
                .colors(new int[]{getResources().getColor(R.color.hp_blue), getResources().getColor(R.color.hpP_default_midColor), getResources().getColor(R.color.hpP_default_endColor)})
                .sweepSpeed(0.8f).rotationSpeed(1.0f).sweepAngles(5, 350)

                .sweepInterpolator(new AccelerateDecelerateInterpolator())

                .angleInterpolator(new LinearInterpolator())
                        .strokeWidth(25f);

        HPLoaderDrawable loaderDrawable = b.build();
        loader.setIndeterminateDrawable(loaderDrawable);
        // The drawable is started explicitly after being set on the loader.
        loaderDrawable.start();
    }
}
