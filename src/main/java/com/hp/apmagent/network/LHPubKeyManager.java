/*
 * Acts as the trust manager for outgoing TLS connections: checkServerTrusted first runs the
 * platform's default X509 trust managers over the server chain, then requires the leaf
 * certificate's RSA key to match one of a fixed list of pinned modulus and exponent pairs. Each
 * step can be switched off through a static flag, and the constructor overrides both flags from
 * Config only when the app reports debug mode. The constructor also stores the context in a static
 * field and rebuilds the static key list, so all instances share this state and an instance must
 * exist before any check. Client checks always throw, and no accepted issuers are reported.
 */
package com.hp.apmagent.network;

import android.content.Context;

import com.hp.apmagent.R;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LHPubKeyManager implements X509TrustManager {
    /**
     * Stays null until the first instance is built; pin checks loop over it.
     */
    public static LHPublicKeys[] SERVER_PUB_KEYS;
    /**
     * Defaults to true; it changes only in debug mode, and because it is static the new value then
     * holds for every later instance in the process.
     */
    private static boolean checkSSL = true;
    private static boolean checkCertPin = true;
    private static Context mContext;
    private static String TAG = LHPubKeyManager.class.getSimpleName();

    /**
     * An inner, non-static class, so each entry needs an enclosing instance; this is why the key
     * list is built in the constructor.
     */
    private class LHPublicKeys {
        private BigInteger publicKeyExp;
        private BigInteger publicKeyMod;

        public LHPublicKeys(BigInteger nPublicKeyMod, BigInteger nPublicKeyExp) {
            this.publicKeyExp = nPublicKeyExp;
            this.publicKeyMod = nPublicKeyMod;
        }

        /**
         * Both the modulus and the exponent must be equal. Subject, issuer and expiry are not
         * compared, so a reissued certificate still passes if it keeps the same key.
         */
        public boolean checkCert(RSAPublicKey nPublicKey) {
            if (publicKeyMod.equals(nPublicKey.getModulus())
                    && publicKeyExp.equals(nPublicKey.getPublicExponent())) {
                return true;
            } else
                return false;
        }
    }

    /**
     * Replaces the shared context and key list on every construction.
     */
    public LHPubKeyManager(Context aContext) {
        mContext = aContext;

        // If in debug mode, override the defaults with the appropriate values
        if (LighthouseUtils.isDebug(mContext)) {
            checkSSL = Config.SSL_CHECKING;
            checkCertPin = Config.CERT_PINNING;
        }

        // Pinned server keys: modulus and public exponent
         SERVER_PUB_KEYS = new LHPublicKeys[] {
         new LHPublicKeys(new BigInteger(
         "24011357593391054888289873697879426583931996073788273820901978624998717062634325686050856506570740609458275361034967490184723182556638517646280072119546780396045851041619051507840085385125751200660708258564543280139394581397654631310756454771690740169018529827108849314982193339410350420732483740460302684683922038543956591027240225745243184864147938619156649816094597867733413607546215477270933613191137590024330920777715107952615565661936215909487518851778718137718324184900828149335053110052705337413036777345747575565791408398399632150189541509544417768215506342721330984820292703390725695741281656680215415676271"),
                BigInteger.valueOf(65537)),
         new LHPublicKeys(new BigInteger(
         "28205957001851398808882592176363409743785864101703590554061863788227435469887374461035082229031165871870960946386620031579692080358930002325670983128515159353390358009593872544869330397213677052990245085247169420178636641061857884936981521400988309697506239119946020145898364392705797594825710915895701806374148460204766919576682942024320182643828887075591700211592125384635519550172918881015687628639044979894554308809836525159586979303838715155869609422797683461051632710785898658503149787238979836433060051890450652009635107648149694942530404268904416617029341394598488046624931648445306572053894007158062934644809"),
         BigInteger.valueOf(65537)),
         new LHPublicKeys(new BigInteger(
         "21164297690909967382676097909830496088524067101498476256119323388990852721098381568208148665060098432584661724538149303531218417498064753033244038900161090500897683920733418616120527678270933388134488471872132680830992318624728351157658199611843085838795767194789048357333874266190259486662369047676963558138729531171663170076821757331184237256787251518282872841017345871691442649254897771781025278914005189109900713741251188425288881156184885501664265949868119233321873026765064776938193314398668366219445678963989270449089294848670806728290327871581427678596816050996440307920509968966683730849304155385466872378387"),
         BigInteger.valueOf(65537)),
         new LHPublicKeys(new BigInteger(
         "19412366139671852739860706968325514383073074054391869323582243695631495643641191840351935471247535596861868377805451420836043340846354570545874632352392967879436548096512848009917693276188085250704374963376572327733411362966155628176898082846777584326990056783809840438737396627626616482105773698576666741948648175202133159256506797104035660753204045773980798281061947944699174829306793825497851987766730134473402833329150027052197916470384862854032018305784114666537057491705528842103528091529154111047627705886471496840186668511608288766373350239153607486806940534657784525102147376581424211068109595382862093336837"),
         BigInteger.valueOf(65537)) };



    }

    /**
     * Always throws, so this manager can never accept a client chain.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // shouldn't be checking this, we are the client
        throw new CertificateException(
                "shouldn't be using this class to check the client trust");
    }

    /**
     * Chain validation runs before pinning. A null or empty chain raises IllegalArgumentException
     * rather than CertificateException. The auth type must not be empty and the leaf certificate's
     * key must be an RSA key, whatever the key exchange.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {

        if (checkSSL) {
            // Default validation of the SSL connection
            LogUtil.d(TAG, "Checking SSL/TLS");
            if (chain == null) {
                throw new IllegalArgumentException(
                        "checkServerTrusted: X509Certificate array is null");
            }
            if (!(chain.length > 0)) {
                throw new IllegalArgumentException(
                        "checkServerTrusted: X509Certificate is empty");
            }
            if (authType.isEmpty() || !(chain[0].getPublicKey() instanceof RSAPublicKey)) {
                throw new CertificateException(
                        "checkServerTrusted: AuthType is not RSA");
            }
            // Perform customary SSL/TLS checks
            try {
                // Initialising with a null KeyStore selects the platform's default trust store,
                // and every manager returned must accept the chain.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                tmf.init((KeyStore) null);
                for (TrustManager trustManager : tmf.getTrustManagers()) {
                    LogUtil.d(TAG, "Trust Manager: " + trustManager.toString());
                    ((X509TrustManager) trustManager).checkServerTrusted(chain,
                            authType);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to perform customary SSL/TSL checks");
                throw new CertificateException(
                        mContext.getString(R.string.server_certificate_invalid));
            }            

        }

        if (checkCertPin) {
            // Certificate Pinning Check
            LogUtil.d(TAG, "Checking Cert Pinning");
            // Only the leaf certificate is pinned; intermediate and root keys are never compared.
            RSAPublicKey pubkey = (RSAPublicKey) chain[0].getPublicKey();
            boolean expected = false;

            // Stops at the first match, so expected is false only when no entry matched.
            for (LHPublicKeys key : SERVER_PUB_KEYS) {
                expected = key.checkCert(pubkey);
                LogUtil.d("LHPubKeyManager", "Cert check was positive: "
                        + expected);
                if (expected)
                    // Break out of loop, we have a match!
                    break;
            }
            LogUtil.d("LHPubKeyManager", "Expected Cert: " + expected);
            // if our expected certs where not found, throw an exception
            if (!expected)
                throw new CertificateException(
                        mContext.getString(R.string.server_certificate_invalid));

        }
    }

    /**
     * Returns null, so no issuer list is offered.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
