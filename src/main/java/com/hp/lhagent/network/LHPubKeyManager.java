/*
 * Trusts a server's TLS certificate chain in two optional stages. First, the platform's default
 * X509 trust managers must accept the chain; then the leaf certificate's RSA key must equal one of
 * the pinned modulus and exponent pairs. Both stages are on by default, and in debug builds the
 * constructor replaces the flags with Config values. The flags, the context used for error
 * messages and the pinned key list are all static, so each construction resets them for every
 * instance, and checkServerTrusted relies on a constructor having run first.
 */
package com.hp.lhagent.network;

import android.content.Context;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.utils.Config;
import com.hp.lhagent.utils.LighthouseUtils;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LHPubKeyManager implements X509TrustManager {

    private static String TAG = LHPubKeyManager.class.getSimpleName();

    private static Context mContext;

    private static boolean checkSSL = true;

    private static boolean checkCertPin = true;

    /**
     * A pinned key is compared by its raw modulus and public exponent, not by a certificate hash,
     * so any certificate carrying the same RSA key passes whatever its issuer or expiry.
     */
    private class LHPublicKeys {
        private BigInteger publicKeyExp; // exponent
        private BigInteger publicKeyMod; // modulus

        public LHPublicKeys(BigInteger nPublicKeyMod, BigInteger nPublicKeyExp) {
            publicKeyExp = nPublicKeyExp;
            publicKeyMod = nPublicKeyMod;
        }

        public boolean checkCert(RSAPublicKey providedCert) {

            return (publicKeyMod.equals(providedCert.getModulus()) && publicKeyExp
                    .equals(providedCert.getPublicExponent()));
        }
    }

    public static LHPublicKeys[] SERVER_PUB_KEYS;

    public LHPubKeyManager(Context context) {

        mContext = context;

        // If in debug mode override with Config values
        if (LighthouseUtils.isDebug(mContext)) {
            checkSSL = Config.SSL_CHECKING;
            checkCertPin = Config.CERT_PINNING;
        }

        // Rebuilt on every construction. Both pinned keys use exponent 65537, so adding a pin
        // means adding one more modulus entry here.
        SERVER_PUB_KEYS = new LHPublicKeys[] {
                new LHPublicKeys(
                        new BigInteger(
                                "24011357593391054888289873697879426583931996073788273820901978624998717062634325686050856506570740609458275361034967490184723182556638517646280072119546780396045851041619051507840085385125751200660708258564543280139394581397654631310756454771690740169018529827108849314982193339410350420732483740460302684683922038543956591027240225745243184864147938619156649816094597867733413607546215477270933613191137590024330920777715107952615565661936215909487518851778718137718324184900828149335053110052705337413036777345747575565791408398399632150189541509544417768215506342721330984820292703390725695741281656680215415676271"),
                        BigInteger.valueOf(65537)),
                new LHPublicKeys(
                        new BigInteger(
                                "28205957001851398808882592176363409743785864101703590554061863788227435469887374461035082229031165871870960946386620031579692080358930002325670983128515159353390358009593872544869330397213677052990245085247169420178636641061857884936981521400988309697506239119946020145898364392705797594825710915895701806374148460204766919576682942024320182643828887075591700211592125384635519550172918881015687628639044979894554308809836525159586979303838715155869609422797683461051632710785898658503149787238979836433060051890450652009635107648149694942530404268904416617029341394598488046624931648445306572053894007158062934644809"),
                        BigInteger.valueOf(65537)) };
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Client certificates are never accepted by this manager, because every call throws.
        throw new CertificateException(
                "shouldn't be using this class to check the client trust");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {

        // SSL/TLS Checking
        if (checkSSL) {

            LogUtil.d(TAG, "Checking SSL/TLS");

            // verify the contents of the cert chain and cert and authorization
            // type
            if (chain == null) {
                // A null or empty chain raises IllegalArgumentException rather than
                // CertificateException, so callers see a different exception type than for a
                // rejected certificate.
                throw new IllegalArgumentException(
                        "checkServerTrusted: X509Certificate array is null");
            }

            if (chain.length <= 0) {
                throw new IllegalArgumentException(
                        "checkServerTrusted: X509Certificate is empty");
            }

            // A non-RSA leaf key is rejected here. The pinning stage below casts the leaf key to
            // RSAPublicKey.
            if (authType.isEmpty()
                    || !(chain[0].getPublicKey() instanceof RSAPublicKey)) {
                throw new CertificateException(
                        "checkServerTrusted: AuthType is not RSA");
            }

            // Perform customary SSL/TSL checks
            try {

                // Each default manager is built from the system trust store (the null KeyStore)
                // and must accept the chain, and the first one that fails jumps to the catch.
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance("X509");
                tmf.init((KeyStore) null);

                for (TrustManager trustManager : tmf.getTrustManagers()) {
                    LogUtil.d(TAG, "Trust Manager: " + trustManager.toString());
                    ((X509TrustManager) trustManager).checkServerTrusted(chain,
                            authType);
                }

            } catch (Exception e) {
                // Any failure here, including a CertificateException from a default manager, is
                // rethrown as a single CertificateException with the localized invalid-certificate
                // message, and the original cause is not attached.
                LogUtil.e(TAG, "Failed to perform customary SSL/TSL checks");
                throw new CertificateException(
                        mContext.getString(R.string.server_certificate_invalid));
            }
        }

        // Pinning Checking
        if (checkCertPin) {

            LogUtil.d(TAG, "Checking Cert Pinning");

            // extract the RSA public key
            RSAPublicKey pubkey = (RSAPublicKey) chain[0].getPublicKey();
            // Stays false when SERVER_PUB_KEYS is empty, so an empty pin list rejects every
            // server; otherwise the loop stops at the first matching key.
            boolean expected = false;

            // check against list of expected keys
            for (LHPublicKeys key : SERVER_PUB_KEYS) {
                expected = key.checkCert(pubkey);
                LogUtil.d("LHPubKeyManager", "Cert check was positive: "
                        + expected);
                if (expected) {
                    break;
                }
            }
            LogUtil.d("LHPubKeyManager", "Expected Cert: " + expected);

            if (!expected) {
                throw new CertificateException(
                        mContext.getString(R.string.server_certificate_invalid));
            }

            return;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
