/*
 * The abstract base class for the device keystore: it holds the keys, aliases and store shared
 * with subclasses such as DefaultKeyStore, and does the signing and RSA-style encryption with
 * them. Subclasses load, save and write entries. This class uses the mPrivateKey, mPublicKey and
 * mServerPublicKey fields that those subclasses fill. The store password comes from a native
 * method, so the native library is loaded when the class is first used, except while the unit-test
 * flag is set. Most failures are logged and reported as null, false or partial results rather than
 * thrown.
 */
package com.hp.lhagent.data.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.apmagent.utils.Config;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class HPKeystore {
	protected final String TAG = getClass().getSimpleName();
	protected KeyStore mKeyStore;
	protected PrivateKey mPrivateKey;
	protected PublicKey mPublicKey;
	protected KeyPair mKeyPair;
	/**
	 * Set when in-memory keys differ from the file; subclasses use it to skip writes that are not
	 * needed.
	 */
	protected boolean mIsSavePending;
	protected String mPrivateKeyAlias;
	protected String mPublicKeyAlias;
	protected String mServerPublicKeyAlias;
	protected PublicKey mServerPublicKey;
	protected String mKeyStoreType;
	protected Context mContext;

	static {
		if (!Config.IS_AUTO_UNIT_TESTING) {
			// Needed by the native getKeyStoreMasterKey, which getKeyStorePassword calls; unit
			// tests skip both.
			System.loadLibrary("lh_keystore_jni");
		}
	}

	protected HPKeystore(Context context) {
		mContext = context.getApplicationContext();
		// The aliases are tied to the package name, so each app package gets its own entries in
		// the store.
		mPrivateKeyAlias = mContext.getPackageName() + "_PRVKEY";
		mPublicKeyAlias = mContext.getPackageName() + "_PUBKEY";
		mServerPublicKeyAlias = mContext.getPackageName() + "_SERVER_PUBLICKEY";
	}

	protected PrivateKey getPrivateKey() {
		return mPrivateKey;
	}

	protected PublicKey getPublicKey() {
		return mPublicKey;
	}

	public PublicKey getServerPublicKey() {
		return mServerPublicKey;
	}

	protected KeyStore getKeyStore() {
		return mKeyStore;
	}

	/**
	 * Signs the given data with the private key of the device (SHA256withRSA).
	 *
	 * @return the Base64 encoded signature, or null on failure
	 */
	public String signData(byte[] input) {
		Signature signature = null;
		if (mPrivateKey == null) {
			LogUtil.d(TAG, "Private Key is NULL. Have you called init()? Returning..");
			return null;
		}

		// Null or empty input returns null before any signing work is done.
		if ((input == null) || (input.length == 0)) {
			LogUtil.d(TAG, "Empty input string # exiting signData() #");
			return null;
		}

		String base64Sig = null;
		try {
			signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(mPrivateKey);
			signature.update(input);
			// The signature is Base64 without line breaks, the form verifyData decodes.
			base64Sig = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		return base64Sig;
	}

	/**
	 * This method performs check of signature string with the signature obtained on the original
	 * string.
	 */
	protected boolean verifyData(String input, String signature) {
		Signature signatureInstance;
		boolean isVerified = false;

		if (mPublicKey == null) {
			LogUtil.d(TAG, "Public Key is NULL. Have you called init()? Returning");
			return isVerified;
		}

		// Uses the platform default charset, so the signer must have produced its bytes the same
		// way.
		byte[] inputBytes = input.getBytes();
		byte[] signatureBytes = null;
		if (TextUtils.isEmpty(signature)) {
			LogUtil.d(TAG, "Empty signature # Exiting # ");
			return isVerified;
		}

		try {
			// Malformed Base64 returns false instead of throwing.
			signatureBytes = Base64.decode(signature, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return isVerified;
		}
		try {
			signatureInstance = Signature.getInstance("SHA256withRSA");
			signatureInstance.initVerify(mPublicKey);
			signatureInstance.update(inputBytes);
			// False on any mismatch; exceptions during verification also leave the result false.
			isVerified = signatureInstance.verify(signatureBytes);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		return isVerified;

	}

	public String encryptWithPrivateKey(byte[] textToEncrypt) {
		return encrypt(textToEncrypt, mPrivateKey);
	}

	public String encryptWithPublicKey(byte[] textToEncrypt) {
		return encrypt(textToEncrypt, mPublicKey);
	}

	private String encrypt(byte[] textToEncrypt, Key key) {
		String result = null;
		if (key == null) {
			LogUtil.d(TAG, "Key not initialized. Returning from Encrypt #");
			return null;
		}

		byte[] encryptedBytes = null;
		byte[] encryptedData;
		try {
			Cipher cipher = Cipher.getInstance(SecurityConstants.CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			int cipherBytesSize = cipher.getOutputSize(Cipher.ENCRYPT_MODE);
			int blockSize = cipher.getBlockSize();

			int inputSize = textToEncrypt.length;
			// Output size is the number of input chunks times the cipher's per-call output size.
			// For example, a block size of 100 and 250 input bytes gives ceil(2.5) = 3 chunks, so
			// 3 times the output size.
			int encryptedDataSize = (int) (Math.ceil(textToEncrypt.length / (blockSize > 0 ? blockSize : 1.0d)) * cipherBytesSize);

			LogUtil.d(TAG, "encryptedDataSize for byte array: " + encryptedDataSize);
			encryptedData = new byte[encryptedDataSize];
			int numberOfEncryptions = (int) Math.ceil(textToEncrypt.length / (blockSize > 0 ? blockSize : 1.0d));
			int i = 0;
			int j = 0;
			// Each chunk is encrypted with its own doFinal call. For 250 bytes with block size 100
			// the ranges are [0,100), [100,200) and [200,250), because the last chunk always runs
			// to the end of the input.
			for (int k = 0; k < numberOfEncryptions; ++k) {
				int start = i;
				int end = (k == (numberOfEncryptions - 1)) ? inputSize : i + blockSize;
				byte[] temp = Arrays.copyOfRange(textToEncrypt, start, end);
				byte[] encOutput = cipher.doFinal(temp);
				// The outputs are packed one after another; j tracks where the next one starts.
				System.arraycopy(encOutput, 0, encryptedData, j, encOutput.length);
				i += blockSize;
				j += encOutput.length;
			}
			encryptedBytes = encryptedData;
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

		// Empty input gives zero chunks and so the Base64 of an empty array; any caught exception
		// gives null.
		if (encryptedBytes != null) {
			result = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
		}
		return result;
	}

	public byte[] decrypt(String encryptedData) {
		byte[] decryptedData;
		if (mPrivateKey == null) {
			LogUtil.d(TAG, "Private key not initialized. Returning from decrypt. #");
			return null;
		}
		if (TextUtils.isEmpty(encryptedData)) {
			return null;
		}

		// Starts as an empty array, so a failure returns whatever was decrypted before it, never
		// null.
		decryptedData = new byte[0];
		try {
			byte[] decodedData = Base64.decode(encryptedData, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(SecurityConstants.CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mPrivateKey);

			int block_size = cipher.getBlockSize();
			int input_size = decodedData.length;
			// Integer division: any remainder bytes join the final chunk. For example, 512 bytes
			// with block size 256 make two chunks, and 520 bytes make chunks of 256 and 264.
			int numberOfDecryptions = decodedData.length / block_size;
			int i = 0;
			int j = 0;
			for (int block_count = 0; block_count < numberOfDecryptions; block_count++) {
				int start = i;
				int end = (block_count == (numberOfDecryptions - 1)) ? input_size : i + block_size;
				byte[] temp = Arrays.copyOfRange(decodedData, start, end);
				byte[] decryptDataOut = cipher.doFinal(temp);
				// The output grows by copying on each chunk, because the plaintext length per
				// chunk is not known in advance.
				decryptedData = Arrays.copyOf(decryptedData, decryptedData.length + decryptDataOut.length);
				System.arraycopy(decryptDataOut, 0, decryptedData, j, decryptDataOut.length);
				i += block_size;
				j += decryptDataOut.length;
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
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return decryptedData;
	}

	/**
	 * Returns null when the alias is missing or the lookup fails.
	 */
	protected final KeyStore.Entry getEntry(String alias, KeyStore.ProtectionParameter protection) {
		KeyStore.Entry secKeyEntry = null;
		try {
			secKeyEntry = mKeyStore.getEntry(alias, protection);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		}
		return secKeyEntry;
	}

	/**
	 * Returns null when the alias is missing, the password is wrong or the lookup fails.
	 * readKeyStore relies on this null to fall back to the old aliases.
	 */
	protected final Key getKey(String alias, char[] password) {
		Key key = null;
		try {
			key = mKeyStore.getKey(alias, password);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		}
		return key;
	}

	protected final String getKeyStorePassword() {
		byte[] key;
		if (!Config.IS_AUTO_UNIT_TESTING) {
			key = getKeyStoreMasterKey();
		} else {
			key = "test".getBytes();
		}
		// The same Base64 string protects the store file and every entry in it.
		return Base64.encodeToString(key, Base64.NO_WRAP);
	}

	public void setKeys(PrivateKey privateKey, PublicKey publicKey,
		PublicKey serverPublicKey) {
		// Each setter ignores null, so a null argument keeps the earlier key.
		setPrivateKey(privateKey);
		setPublicKey(publicKey);
		setServerPublicKey(serverPublicKey);
		// Built from the arguments, not from the fields, so it can hold nulls that the setters
		// skipped.
		mKeyPair = new KeyPair(publicKey, privateKey);
		mIsSavePending = true;
	}

	public native byte[] getKeyStoreMasterKey();

	public abstract void save();

	public abstract void generateNewKeyPair();

	public abstract void initKeystore();

	public abstract void setPrivateKey(PrivateKey privateKey);

	public abstract void setPublicKey(PublicKey publicKey);

	public abstract void setServerPublicKey(PublicKey serverPublicKey);

	public abstract void setKeyEntry(byte[] keyBytes, String string);

	public abstract boolean clear();
}
