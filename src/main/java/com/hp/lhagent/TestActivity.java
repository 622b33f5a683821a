/*
 * Shows a test screen whose HPLoader spinner gets an HPLoaderDrawable built with three resource
 * colors, sweep speed 0.8, rotation speed 1, sweep angles 5 and 350, two interpolators and stroke
 * width 25.
 */
package com.hp.lhagent;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.hp.lhagent.widget.HPLoader;
import com.hp.lhagent.widget.HPLoaderDrawable;

public class TestActivity extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        HPLoader loader = (HPLoader) findViewById(R.id.loader);
        HPLoaderDrawable.Builder builder = new HPLoaderDrawable.Builder(this)
                .colors(new int[]{getResources().getColor(R.color.hp_blue),
                        getResources().getColor(R.color.hpP_default_midColor),
                        getResources().getColor(R.color.hpP_default_endColor)}
                        )
                .sweepSpeed(.8f)
                .rotationSpeed(1.f)
                .sweepAngles(5, 350)
                .sweepInterpolator(new AccelerateDecelerateInterpolator())
                .angleInterpolator(new LinearInterpolator())
                .strokeWidth(25.0f);

        HPLoaderDrawable loaderDrawable = builder.build();
        // The drawable is set as the indeterminate drawable before start is called, so the loader
        // already holds it when the animation begins.
        loader.setIndeterminateDrawable(loaderDrawable);
        loaderDrawable.start();

    }
}
