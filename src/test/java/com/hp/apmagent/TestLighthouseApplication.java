package com.hp.apmagent;

import com.hp.apmagent.utils.Config;

/**
 * The application that Robolectric runs the tests with (picked up by name). The keystore's native
 * library is not in the sources, so the tests run in the code's own mode for runs without it.
 */
public class TestLighthouseApplication extends LighthouseApplication {

    @Override
    public void onCreate() {
        Config.IS_AUTO_UNIT_TESTING = true;
        super.onCreate();
    }
}
