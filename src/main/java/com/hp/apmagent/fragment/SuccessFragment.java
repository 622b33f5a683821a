/*
 * Shows the sign-in success screen. When LighthouseUtils reports optional apps enabled, it also
 * shows the app's version name formatted into the app_version string. Attaching stores the
 * activity as mContext and asks TPMController for its jobs. Detaching clears the base Fragment's
 * private child fragment manager by reflection and drops mContext. onCreateView relies on onAttach
 * having set mContext first, which the fragment lifecycle provides.
 */
package com.hp.apmagent.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.apmagent.R;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;

import java.lang.reflect.Field;

public class SuccessFragment extends Fragment {
    private static final String TAG = SuccessFragment.class.getSimpleName();

    private TextView mVerisonTextView;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.login_success_fragment, container, false);
        mVerisonTextView = (TextView) view.findViewById(R.id.versionCodeText);
        // When this check is false, the version text view keeps whatever its layout gives it.
        if(true == LighthouseUtils.isOptionalAppsEnabled(mContext)) {
            String versionName = LighthouseUtils
                    .getAppVersionName(mContext, mContext.getPackageName());
            String versionCodeString = String.format(getResources().getString(R.string.app_version), versionName);
            mVerisonTextView.setText(versionCodeString);
        }
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        LogUtil.d(TAG, "onAttach()");
        super.onAttach(activity);
        mContext = getActivity();
        // getJobs is triggered on every attach, before the fragment's view exists.
        TPMController.getInstance(activity.getApplicationContext()).getJobs();
    }

    @Override
    public void onDetach() {
        LogUtil.d(TAG, "onDetach()");
        super.onDetach();
        // Reset the fragment's private child fragment manager via reflection.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // The child fragment manager field is set to null after detach. If reflection fails,
            // for example because the field is not found, the exception is caught and only logged.
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            LogUtil.e(TAG, "exception caught", e);
        }
        // Cleared so the detached fragment no longer references the activity.
        mContext = null;
    }

}
