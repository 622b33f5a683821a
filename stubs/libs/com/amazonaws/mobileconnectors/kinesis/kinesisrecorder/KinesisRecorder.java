// Stand-in for the AWS Kinesis recorder's KinesisRecorder (aws-android-sdk-kinesis is not to be
// had): saveRecord keeps each record in a file under the given directory; submitAllRecords has no
// Kinesis to reach here and fails with an AmazonClientException, as without a network, keeping
// the records.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class KinesisRecorder {

    /** One record a line: the stream name, a tab, the data in Base64. */
    private static final String RECORDS_FILE = "kinesis_records";

    private final File mRecords;
    private final Regions mRegion;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider,
            KinesisRecorderConfig config) {
        mRecords = new File(directory, RECORDS_FILE);
        mRegion = region;
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        String line = streamName + "\t" + Base64.encodeToString(data, Base64.NO_WRAP) + "\n";
        try (OutputStream out = new FileOutputStream(mRecords, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AmazonClientException("Error saving record to " + mRecords, e);
        }
    }

    public synchronized void submitAllRecords() {
        if (mRecords.length() == 0) {
            return;
        }
        throw new AmazonClientException("Unable to reach Kinesis in " + mRegion.getName()
                + "; records kept in " + mRecords);
    }
}
