package com.hp.apmagent.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.hp.apmagent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationServicesFragmentTest {

    @Test
    public void saysLocationIsOffAndOpensLocationSettings() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new LocationServicesFragment()).commitNow();

        TextView message = (TextView) activity.findViewById(R.id.location_services_message);
        assertEquals(activity.getString(R.string.location_services_disabled), message.getText().toString());

        activity.findViewById(R.id.location_settings_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
