// Stand-in for the AWS Kinesis recorder's KinesisRecorderConfig (aws-android-sdk-kinesis is not to
// be had): holds the client configuration of the real aws-android-sdk-core.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.ClientConfiguration;

public class KinesisRecorderConfig {

    private final ClientConfiguration mClientConfiguration = new ClientConfiguration();

    public ClientConfiguration getClientConfiguration() {
        return mClientConfiguration;
    }
}
