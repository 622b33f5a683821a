package com.hp.dmapplib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.JobSecurityBlock;
import com.hp.lhagent.data.security.KeyStoreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class MDMUtilsTest {

    private static final String PAYLOAD = "{\"id\":7,\"job_type\":\"cmd-exec-alert\",\"parameters\":\"{}\"}";

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /**
     * A job whose security block (hash of PAYLOAD, the device's key) is signed with serverKey and
     * which carries the given payload text.
     */
    private static Job signedJob(Context context, PrivateKey serverKey, String carriedPayload)
            throws Exception {
        Job job = new Job();
        job.setOrigJobPayloadJson(carriedPayload);
        JobSecurityBlock block = job.getSecurityBlock();
        block.setTimeStamp("2016-03-01T10:15:30.250Z");
        block.setDevicePublicKey(KeyStoreUtils.getInstance(context).getPublicKeyString());
        block.setJobPayloadHash(b64(MessageDigest.getInstance("SHA-256")
                .digest(PAYLOAD.getBytes(StandardCharsets.UTF_8))));
        String signedText = JsonParser.convertJobSecurityBlockToJson(block);
        job.setSecurityBlockSignature(b64(sign(serverKey, signedText.getBytes(StandardCharsets.UTF_8))));
        return job;
    }

    /**
     * The state a provisioning leaves: the server's public key kept by KeyStoreUtils. The server
     * here is a key pair of the test's own.
     */
    @Test
    public void jobSignedWithServerKeyIsAcceptedAndOthersAreNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyPair server = newKeyPair();
        KeyStoreUtils.getInstance(context).setServerPublicKey(b64(server.getPublic().getEncoded()));

        assertTrue(Job.checkJobValidity(context, signedJob(context, server.getPrivate(), PAYLOAD)));

        // Signed by another key
        assertFalse(Job.checkJobValidity(context, signedJob(context, newKeyPair().getPrivate(), PAYLOAD)));
        // Payload changed after its hash was signed
        assertFalse(Job.checkJobValidity(context, signedJob(context, server.getPrivate(),
                PAYLOAD.replace("alert", "sanitize"))));
        // No original payload text
        assertFalse(Job.checkJobValidity(context, signedJob(context, server.getPrivate(), null)));
    }

    /**
     * Keys travel as Base64 of PKCS#8 and X.509; the key chain's signatures are checked on raw
     * bytes.
     */
    @Test
    public void keysFromBase64SignAndVerifyRawBytes() throws Exception {
        KeyPair pair = newKeyPair();
        PrivateKey privateKey = MDMUtils.generatePrivateKey(b64(pair.getPrivate().getEncoded()));
        byte[] data = "public key in chain".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(privateKey, data);

        assertTrue(MDMUtils.verify(MDMUtils.generatePublicKey(b64(pair.getPublic().getEncoded())),
                signature, data));
        assertFalse(MDMUtils.verify(MDMUtils.generatePublicKey(b64(newKeyPair().getPublic().getEncoded())),
                signature, data));
        assertFalse(MDMUtils.verify(MDMUtils.generatePublicKey(b64(pair.getPublic().getEncoded())),
                signature, "other data".getBytes(StandardCharsets.UTF_8)));

        // A key that is not there gives null, not an exception (KinesisHelper's placeholder)
        assertNull(MDMUtils.generatePrivateKey("<PRIVATE_KEY_PLACEHOLDER>"));
        assertNull(MDMUtils.generatePublicKey(b64("not a key".getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Job time stamps are ordered by these values (Job.addJobEntries); the agent's own time stamps
     * read back to the same time.
     */
    @Test
    public void iso8601TimeStampsReadBackToTheSameTime() {
        long now = 1456827330250L;
        assertEquals(now, MDMUtils.convertISO8601toTime(MDMUtils.convertTimeIntoISO8601Format(now)));
        assertEquals("2016-03-01T10:15:30.250Z", MDMUtils.convertTimeIntoISO8601Format(now));
        assertEquals(now, MDMUtils.convertISO8601toTime("2016-03-01T11:15:30.250+01:00"));
        assertEquals(now - 250, MDMUtils.convertISO8601toTime("2016-03-01T10:15:30Z"));
        assertEquals(now - 250, MDMUtils.convertISO8601toTime("20160301T101530"));
        // No job time stored yet
        assertEquals(0, MDMUtils.convertISO8601toTime(""));
        assertEquals(0, MDMUtils.convertISO8601toTime("yesterday"));
    }

    @Test
    public void emailAddressIsChecked() {
        assertTrue(MDMUtils.isValidEmail("user@example.com"));
        assertFalse(MDMUtils.isValidEmail("user@"));
        assertFalse(MDMUtils.isValidEmail("user example.com"));
        assertFalse(MDMUtils.isValidEmail(""));
    }
}
