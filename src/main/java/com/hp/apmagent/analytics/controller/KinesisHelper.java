/*
 * Sends analytics payloads to an Amazon Kinesis stream through a lazily created singleton that
 * owns a KinesisRecorder. The constructor first recovers the Cognito pool id, stream name and
 * region by Base64-decoding and RSA-decrypting embedded strings with a private key. It builds the
 * recorder only when all three come back non-null. sendAnalyticsDataToKinesis then turns a payload
 * into JSON, optionally writes a copy to a local file, gzips it, queues and submits it through the
 * recorder, and finally deletes the source event whether or not submission succeeded.
 */
package com.hp.apmagent.analytics.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.regions.Regions;
import com.hp.apmagent.analytics.model.AppUtilizationModelPayload;
import com.hp.apmagent.analytics.model.CustomerModelPayload;
import com.hp.apmagent.analytics.model.KinesisAnalyticsPayload;
import com.hp.apmagent.analytics.model.MemoryModelPayload;
import com.hp.apmagent.analytics.model.MobileApplicationModelPayload;
import com.hp.apmagent.analytics.model.MobileBatteryModelPayload;
import com.hp.apmagent.analytics.model.NetworkUtilizationModelPayload;
import com.hp.apmagent.analytics.model.StorageModelPayload;
import com.hp.apmagent.analytics.model.SystemModelPayload;
import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Event;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class deals with sending the analytics data to kinesis
 */
public class KinesisHelper {

    private static final String CIPHER_ALGORITHM_RSA_ECB_PKCS1PADDING = "RSA/ECB/PKCS1Padding";
    private static final String encodedKey = "<PRIVATE_KEY_PLACEHOLDER>";
    private static final String TAG = KinesisHelper.class.getSimpleName();
    /**
     * These static values are overwritten each time the constructor runs, which in practice is
     * once because of the singleton.
     */
    private static String kinesisStreamName;
    private static String kinesisPoolId;
    private static String kinesisRegion;
    /**
     * Stays null when any configuration value failed to decrypt, and sendAnalyticsDataToKinesis
     * checks for that before use.
     */
    KinesisRecorder recorder;

    private static KinesisHelper sInstance;
    private Context mContext;

    //Singleton Class
    public synchronized static KinesisHelper getInstance(Context context) {
        // The synchronized accessor ensures a single instance; the context passed on later calls
        // is ignored.
        if (sInstance == null) {
            sInstance = new KinesisHelper(context);
        }
        return sInstance;
    }

    private KinesisHelper(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        kinesisPoolId = getKinesisData("o4qzLL48IVFSfqQvXu2Ta4B7aSwkuQ9OanG5RCi7iT8KqkcGyFB2uodayzthpUZV8TTFs1v6oR/YoA65S4rsl8tl7oAoi5o4GnIULHCEnmcBpOtJA0P0TFwTdpEhQwihiorE2V/Og3z/vTt5lyQiENRUzwOmSUryGt78jIxm0LtQI0knrakK1snaTITNBz6OfoZsy0tXTKN3GKHi4kbd/GZwLzQ7oY2KIdq4YcIzYzPzZ4y9pZK/QZK0EVlZbLPRwc7I9G1S+64WypLfGd0X6rOYafroHcaNLANKercazIoC0FRb66xH4HXtInqotglDPahor2KJs9obK5XSE7Griw==");
        kinesisStreamName = getKinesisData("lxPRRCrIO/WvrOafV5Rekh9cIqYRyBa/EKMmRnBh8dD/UMPsk4GFd1qLe6Acqe58///QqcA8rlZThRUca2VlG6lbzB9cv4l1uW+hwZkzLyjlPPGelVH0aFtLAjoV3GJkNxfUVEW8BWlPhGJR2UVfwZFUSPgtHuZF8a9CAqEX+4+0I8ZgyTqAyT67eTUGPHw/Cu0SHNuUox723ZOpMfGZK/qJ4bNGafHuruiCQV69X8MR+Ow+11MQYeTN77nyyfYianBNEAdrS7gTp5ePeA22Z0tDA4wHXzs4tSxsK1A353lK6tRZaGl5tHRthdRrA+P5btqt+5ZDGEUSTLWxIQrp3g==");
        kinesisRegion = getKinesisData("n9xZFsB7iCtPPXzCXum2Cfb2PkZRj4rxUYRC2P1qCbPEodvx3QJx4SpNOweS+7xqrqK8GsG1AONnUDzoE1lcecUi3IX09BGiDTQS0F6VZAtSZHxux4yIn5hOrGuk7+jySx2g86nrD5oQTqWrUIpoolXQDbgDB9uPA8IrZt2Y9pjZtm06wQYnCDjuSXiHMzS0qe78naFvk6gwVnfl7cUIOAaWY5Id43ABSGPToF7b5Zb4qUOlq13cdDiodU2m6Rl+SClha+tFzuJUMapnbOqgKCyl5bISqHMuGfZQeWnbPBJEEnG56V/TaX8iyv6q/1me18DT/f0zx8RiipSrzh6g5g==");
        // getKinesisData yields null when the key cannot be built or the input is empty, because
        // new String on a null array throws and is caught. A cipher exception instead yields an
        // empty or partial string, which passes this check.
        if (null != kinesisPoolId && null != kinesisStreamName && null != kinesisRegion) {
            //initialize Kinesis
            KinesisRecorderConfig config = new KinesisRecorderConfig();
            // Failed service requests are retried up to 10 times before an AmazonClientException
            // reaches the caller.
            config.getClientConfiguration().setMaxErrorRetry(10);

            // Create a recorder.
            File directory = mContext.getCacheDir();
            // Credentials come from the Cognito identity pool and are cached by the provider
            // between calls.
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(mContext, kinesisPoolId, Regions.US_WEST_2);

            // The recorder keeps queued records on disk in the app cache directory until they are
            // submitted.
            recorder = new KinesisRecorder(directory, Regions.US_WEST_2, credentialsProvider, config);
        }

    }

    /**
     * Method to send the analytics event data to kinesis
     *
     * @param event         - Raw data from SQL Lite to be deleted
     * @param analyticsData - Wrapper object containing the data to be sent to Kinesis
     * @return true if the payload was processed, false if the payload or the recorder is missing
     */
    public boolean sendAnalyticsDataToKinesis(Event event, KinesisAnalyticsPayload analyticsData) {
        boolean isSuccess = false;

        if (analyticsData == null) {
            LogUtil.d(TAG, "Can not process,payload is null");
        } else if (null == recorder) {
            LogUtil.d(TAG, "Can not process,KinesisRecorder is null");
        } else {
            //Convert Java object to json string
            String finalJson = JsonParser.convertKinesisAnalyticsPayloadToJson(analyticsData);

            //Save kinesis as json
            if (APMUtils.isSaveKinesisDataLocallyEnabled(mContext)) {
                // The payload is serialized to JSON a second time inside this call rather than
                // reusing finalJson.
                saveKinesisJsonDataLocally(analyticsData);
            }

            //compress the final json using g-zip compression
            byte[] gZipCompressedStringData = APMUtils.compressStringUsingGzip(finalJson);

            // A null compression result skips submission but still falls through to deleting the
            // event.
            if (gZipCompressedStringData != null) {
                try {
                    // saveRecord only queues the bytes on disk. submitAllRecords then sends
                    // everything pending, including records left over from earlier failed
                    // submissions.
                    recorder.saveRecord(gZipCompressedStringData, kinesisStreamName);
                    recorder.submitAllRecords();
                } catch (AmazonClientException ace) {
                    // Submission failures are logged and swallowed, so the method still reports
                    // success below.
                    Log.e(TAG, "Error while submitting data to kinesis," + ace.getMessage());
                    ace.printStackTrace();
                }
            }
            // Deletion runs whenever a payload and recorder exist, even if compression or
            // submission failed. A failed delete is only logged.
            try {
                //mark event as processed
                event.deleteEvent(mContext);
            } catch (Exception e) {
                Log.e(TAG, "Error while deleting event from db," + e.getMessage());
            }
            // True means the payload was handled, not that Kinesis received it.
            isSuccess = true;
        }
        return isSuccess;
    }

    /*
    * Method to decrypt the Kinesis configuration values
     */
    private String getKinesisData(String fieldData) {
        String decryptedData = null;

        try {
            // The private key is rebuilt on every call, so the constructor parses it three times.
            PrivateKey privateKey = MDMUtils.generatePrivateKey(encodedKey);
            byte[] decryptedByte = decryptData(fieldData, privateKey);
            // The decrypted bytes are decoded with the platform default charset.
            decryptedData = new String(decryptedByte);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return decryptedData;
    }

    /*
   Method to decrypt the encrypted data
    */
    private byte[] decryptData(String encryptedDataString, PrivateKey mPrivateKey) {
        byte[] decodedArray = null;
        if (mPrivateKey == null) {
            Log.d(TAG, "Private key not initialized. Returning from decrypt. #");
            return null;

        }
        if (TextUtils.isEmpty(encryptedDataString)) {
            return null;
        }

        // Starting from an empty array means a cipher failure after this point returns the bytes
        // decrypted so far rather than null.
        byte[] outputByteStream = new byte[0];

        try {
            decodedArray = Base64.decode(encryptedDataString, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_RSA_ECB_PKCS1PADDING);

            cipher.init(Cipher.DECRYPT_MODE, mPrivateKey);
            // Decoded input is split into block-size chunks. For example, 512 bytes with a
            // 256-byte block gives two doFinal calls on [0,256) and [256,512). With 300 bytes,
            // numOfBlocks is 1 and all 300 bytes go to one call. Input shorter than one block
            // gives zero blocks and an empty result.
            int cipherSize = cipher.getBlockSize();
            int input_array_size = decodedArray.length;
            int numOfBlocks = decodedArray.length / cipherSize;
            int copied_bytes_count = 0;
            for (int i = 0; i < numOfBlocks; i++) {
                // the last block also takes any remaining bytes
                int temp_size;
                if (i == numOfBlocks - 1) {
                    temp_size = input_array_size;
                } else {
                    temp_size = copied_bytes_count + cipherSize;
                }
                byte[] temp_array = Arrays.copyOfRange(decodedArray, copied_bytes_count, temp_size);
                byte[] encryptedData = cipher.doFinal(temp_array);
                // The output array grows by the plaintext length of each chunk, and the chunk is
                // copied onto its end.
                outputByteStream = Arrays.copyOf(outputByteStream, outputByteStream.length + encryptedData.length);
                System.arraycopy(encryptedData, 0, outputByteStream, outputByteStream.length - encryptedData.length, encryptedData.length);

                // The offset advances by exactly one block, so only the final chunk can be longer
                // than cipherSize.
                copied_bytes_count += cipherSize;
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // If an exception stops the loop partway, the plaintext of the chunks already processed is
        // returned.
        return outputByteStream;
    }


    /**
     * Picks a file name from the runtime type of the first element in the payload's data list and
     * writes the JSON under that name through APMUtils. It expects the list to have at least one
     * element. A first element of any type not listed here leaves the name null, and nothing is
     * saved.
     */
    private void saveKinesisJsonDataLocally(KinesisAnalyticsPayload analyticsData) {
        String ksFullJson = JsonParser.convertKinesisAnalyticsPayloadToJson(analyticsData);
        // The full JSON is written to the log at error level on every locally saved send.
        Log.e(TAG, "Send to Kinesis Json:" + ksFullJson);
        String jsonFileName = null;
        if (analyticsData.getData().get(0) instanceof SystemModelPayload) {
            jsonFileName = "m_system.json";
        } else if (analyticsData.getData().get(0) instanceof MobileBatteryModelPayload) {
            jsonFileName = "m_battery.json";
        } else if (analyticsData.getData().get(0) instanceof CustomerModelPayload) {
            jsonFileName = "m_cust.json";
        } else if (analyticsData.getData().get(0) instanceof AppUtilizationModelPayload) {
            jsonFileName = "m_apputil.json";
        } else if (analyticsData.getData().get(0) instanceof MobileApplicationModelPayload) {
            jsonFileName = "m_deviceapp.json";
        } else if (analyticsData.getData().get(0) instanceof NetworkUtilizationModelPayload) {
            jsonFileName = "m_netutil.json";
        } else if (analyticsData.getData().get(0) instanceof StorageModelPayload) {
            jsonFileName = "m_storage.json";
        } else if (analyticsData.getData().get(0) instanceof MemoryModelPayload) {
            jsonFileName = "m_memory.json";
        }
        // Only payload types mapped above produce a file; others are silently skipped.
        if (null != jsonFileName) {
            APMUtils.saveKinesisDataAsJson(mContext, jsonFileName, ksFullJson);
        }

    }
}
