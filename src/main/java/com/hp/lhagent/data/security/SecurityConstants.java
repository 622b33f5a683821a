/*
 * Package-private algorithm names and settings for the key store and encryption code.
 * CIPHER_TRANSFORMATION alone can change at runtime, because
 * SecurePreferences.decideEncryptionSupport sets it.
 */
package com.hp.lhagent.data.security;

class SecurityConstants {
    static final String TYPE_RSA = "RSA";
    static final String KEY_HASH_ALGORITHM = "SHA256";
    static final int    CERTIFICATE_VALIDITY_YEARS = 30;
    static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    static final String X509CERTIFICATE = "X.509";
    static final String SIGNATURE_SHA256withRSA = "SHA256withRSA";
    static final String SIGNATURE_SHA512withRSA = "SHA512withRSA";
    static final String CIPHER_ALGORITHM_RSA_ECB_PKCS1PADDING = "RSA/ECB/PKCS1Padding";
    static final String CIPHER_ALGORITHM_RSA = "RSA";
    /**
     * Starts at RSA/ECB/PKCS1Padding; decideEncryptionSupport may change it or set it to null when
     * neither RSA cipher is available.
     */
    static String CIPHER_TRANSFORMATION = CIPHER_ALGORITHM_RSA_ECB_PKCS1PADDING;
}
