/*
 * Shows the signed-in screen and, on attach, asks the TPM controller to fetch its jobs. onAttach
 * stores the host activity as the context that onCreateView later reads, so this relies on attach
 * happening before view creation. onDetach drops that context and resets the support library's
 * child fragment manager through reflection.
 */
package com.hp.lhagent.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.utils.LighthouseUtils;

import java.lang.reflect.Field;

public class SuccessFragment extends Fragment {

    private static final String TAG = SuccessFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is only valid while the
     * fragment is attached.
     */
    private Context mContext;
    /**
     * TextView showing the app version
     */
    private TextView mVerisonTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        LogUtil.d(TAG, "onCreateView()");

        View v = inflater.inflate(R.layout.login_success_fragment, container, false);

        mVerisonTextView = (TextView) v.findViewById(R.id.versionCodeText);

        // The version line is filled only when optional apps are enabled; otherwise the text view
        // keeps whatever text the layout gives it.
        if (true == LighthouseUtils.isOptionalAppsEnabled(mContext)) {

            // The version name is read for this app's own package, then formatted into the
            // app_version string resource.
            String currentVersionCode = LighthouseUtils.getAppVersionName(mContext,
                    mContext.getPackageName());

            final String versionCodeString = String.format(getResources().getString(R.string.app_version),
                    currentVersionCode);

            mVerisonTextView.setText(versionCodeString);
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtil.d(TAG, "onAttach()");

        super.onAttach(activity);

        mContext = getActivity();

        //when fragment attached, ask TPM for its jobs
        TPMController.getInstance(activity.getApplicationContext()).getJobs();
    }

    @Override
    public void onDetach() {
        LogUtil.d(TAG, "onDetach()");

        super.onDetach();

        // Reflection reaches the private field declared on the support Fragment class; any
        // exception, such as the field being absent under that name, is only logged, so detach
        // still finishes and the context is still cleared.
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "exception caught", e);
        }

        mContext = null;
    }
}
