/*
 * Builds a spinning indeterminate progress indicator. It inflates a layout holding an HPLoader,
 * configures an HPLoaderDrawable through its builder, installs the drawable as the loader's
 * indeterminate drawable and starts it at once. The fragment keeps no state and exposes no
 * callbacks.
 */
package com.hp.apmagent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.hp.apmagent.R;
import com.hp.apmagent.widget.HPLoader;
import com.hp.apmagent.widget.HPLoaderDrawable;
import com.hp.dmapplib.utils.LogUtil;

/**
 * Simple {@link Fragment} to show progress circle.
 */
public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_fragment, container, false);
        HPLoader loader = (HPLoader) view.findViewById(R.id.loader);
        // These debug logs report the resource dimensions in pixels, as getDimension returns them,
        // next to the literal stroke width that is actually used.
        LogUtil.d("ProgressFragment", "width: " + getResources().getDimension(R.dimen.progress_bar_square));

        LogUtil.d("ProgressFragment", "strokeWidth: " + getResources().getDimension(R.dimen.strokeWidth));
        LogUtil.d("ProgressFragment", "Stroke width: 4.5");
        // Three colors come from resources, and the sweep eases with accelerate-decelerate while
        // the angle changes linearly. The stroke width is the literal 4.5, not the strokeWidth
        // dimension logged above.
        HPLoaderDrawable.Builder builder = new HPLoaderDrawable.Builder(getActivity())
                .colors(new int[]{ getResources().getColor(R.color.hp_blue),
                        getResources().getColor(R.color.hpP_default_midColor),
                        getResources().getColor(R.color.hpP_default_endColor) })
                .sweepSpeed(0.8f)
                .rotationSpeed(1.0f)
                .sweepAngles(5, 350)
                .sweepInterpolator(new AccelerateDecelerateInterpolator())
                .angleInterpolator(new LinearInterpolator())
                .strokeWidth(4.5f);
        HPLoaderDrawable loaderDrawable = builder.build();
        loader.setIndeterminateDrawable(loaderDrawable);
        // The drawable is started before the view is returned, so it is already animating when the
        // view is first shown.
        loaderDrawable.start();
        return view;

    }
}
