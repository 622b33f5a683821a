/*
 * Shows a loading screen: it inflates the progress layout, builds a custom indeterminate drawable
 * for the loader view and starts its animation at once.
 */
package com.hp.lhagent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.widget.HPLoader;
import com.hp.lhagent.widget.HPLoaderDrawable;

public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.progress_fragment, container, false);

        final HPLoader loader = (HPLoader) view.findViewById(R.id.loader);

        // These debug logs only report two dimension resources and the fixed stroke width; the
        // builder below uses the literal 4.5 and does not read those resources.
        LogUtil.d("ProgressFragment", "width: " + getResources().getDimension(R.dimen.progress_bar_square));
        LogUtil.d("ProgressFragment", "strokeWidth: " + getResources().getDimension(R.dimen.strokeWidth));
        LogUtil.d("ProgressFragment", "Stroke width: 4.5");

        // Uses three colors from resources. The arc sweep grows and shrinks between 5 and 350
        // degrees with eased timing, while the rotation interpolator is linear.
        final HPLoaderDrawable.Builder builder = new HPLoaderDrawable.Builder(getActivity())
                .colors(new int[]{getResources().getColor(R.color.hp_blue), getResources().getColor(R.color.hpP_default_midColor), getResources().getColor(R.color.hpP_default_endColor)})
                .sweepSpeed(0.8f)
                .rotationSpeed(1.0f)
                .sweepAngles(5, 350)
                .sweepInterpolator(new AccelerateDecelerateInterpolator())
                .angleInterpolator(new LinearInterpolator())
                .strokeWidth(4.5f);
        final HPLoaderDrawable loaderDrawable = builder.build();
        loader.setIndeterminateDrawable(loaderDrawable);
        // Started as soon as it is set on the loader, so the animation is already running when the
        // view appears.
        loaderDrawable.start();

        return view;
    }


}
