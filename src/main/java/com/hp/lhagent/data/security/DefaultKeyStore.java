/*
 * Keeps the device's RSA key pair and the server's public key in a password-protected Java
 * KeyStore file in the app's private files directory. initKeystore must run first: it loads the
 * file, or starts an empty store if the file cannot be read, and then fills the key fields through
 * readKeyStore. The setters and generateNewKeyPair write entries into the in-memory store and
 * raise mIsSavePending. save writes the store to disk only while that flag is set. Every key is
 * stored as its raw encoded bytes inside a SecretKeySpec entry and rebuilt from those bytes when
 * read.
 */
package com.hp.lhagent.data.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import javax.crypto.spec.SecretKeySpec;

public class DefaultKeyStore extends HPKeystore {

	private static final String KEYSTORE_FILENAME = "hp_keystore.keystore";
	/**
	 * Aliases used by earlier stored files; readKeyStore tries them only when nothing is found
	 * under the current package-based aliases.
	 */
	private static final String PRIVATE_KEY_OLD_ALIAS = "com.hp.lhagent_PKEY";
	private static final String PUBLIC_KEY_OLD_ALIAS = "com.hp.lhagent_PKEY_public";
	private String mKeyStorePassword;
	protected String mKeyStoreLocation;

	/**
	 * The store type is the platform default, the password is the Base64 form of the native master
	 * key, and the file sits in the app's files directory. No KeyStore is created here, so
	 * initKeystore or the other constructor must run before any key is set.
	 */
	public DefaultKeyStore(Context context) {
		super(context);
		mIsSavePending = false;
		mKeyStoreType = KeyStore.getDefaultType();
		mKeyStorePassword = getKeyStorePassword();
		mKeyStoreLocation = mContext.getFilesDir().getAbsolutePath();
	}

	/**
	 * Moves keys from another keystore object into a new, empty in-memory store. The old file is
	 * not read. mIsSavePending ends up true, so the next save call writes the copied keys under
	 * this class's file and aliases.
	 */
	public DefaultKeyStore(Context context, HPKeystore oldKeystore) {
		this(context);
		try {
			mKeyStore = KeyStore.getInstance(mKeyStoreType);
			// Loading with null creates an empty store, which setKeyEntry needs before the setters
			// below can add entries.
			mKeyStore.load(null);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setPrivateKey(oldKeystore.mPrivateKey);
		setPublicKey(oldKeystore.mPublicKey);
		if (oldKeystore.mServerPublicKey != null) {
			// The setter already ignores null, so this check only makes the optional server key
			// explicit.
			setServerPublicKey(oldKeystore.mServerPublicKey);
		}
		// The pair is built from the old object's fields even if one of them is null.
		mKeyPair = new KeyPair(oldKeystore.mPublicKey, oldKeystore.mPrivateKey);
		mIsSavePending = true;
	}

	@Override
	public void save() {
		// this should be stored only if its pending
		if (mIsSavePending) {
			FileOutputStream os = null;
			try {
				// The permission calls first clear read, write and execute for everyone, then give
				// read and write back to the owner only, so the file ends up readable and writable
				// by the app alone.
				File keyStoreFile = new File(mKeyStoreLocation + "/" + KEYSTORE_FILENAME);
				keyStoreFile.setExecutable(false, false);
				keyStoreFile.setReadable(false, false);
				keyStoreFile.setReadable(true, true);
				keyStoreFile.setWritable(false, false);
				keyStoreFile.setWritable(true, true);
				os = new FileOutputStream(keyStoreFile);
				// The same password protects the file and each entry; it must match the one used
				// in initKeystore, or the next load fails and an empty store is started.
				mKeyStore.store(os, mKeyStorePassword.toCharArray());
				os.flush();
				LogUtil.d(TAG, "Keystore saved to file successfully.");
				// The flag is cleared only after a successful store, so a failed write is tried
				// again on the next save.
				mIsSavePending = false;
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						// ignore this error
					}
				}
				// Runs on success and on failure and logs every file under the app's files
				// directory.
				File appDirectory = mContext.getFilesDir();
				LogUtil.d(TAG, "appDirectory: " + appDirectory);
				printFiles(appDirectory);
			}
		}
	}

	/**
	 * Walks the directory tree depth first and logs only plain files, not directories.
	 */
	public void printFiles(File dir) {
		if (dir.isDirectory()) {
			for (File child : dir.listFiles())
				printFiles(child);
		} else {
			LogUtil.d(TAG, "file: " + dir.toString());
		}
	}

	@Override
	public final void setKeyEntry(byte[] keyBytes, String keyAlias) {
		try {
			// Any encoded key, public or private, is wrapped as raw bytes in a SecretKeySpec so it
			// can be kept as a secret-key entry. readKeyStore turns it back into a key through
			// getEncoded and Base64.
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "RSA");
			// Throws NullPointerException if mKeyStore has not been created yet, because only
			// KeyStoreException is caught.
			mKeyStore.setKeyEntry(keyAlias, secretKey, mKeyStorePassword.toCharArray(), null);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void generateNewKeyPair() {
		try {
			long t1 = System.currentTimeMillis();
			LogUtil.d(TAG, "Keypair Generation # Start at # " + t1);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			// A 2048-bit RSA key takes noticeable time to generate, which is why the timing is
			// logged.
			keyGen.initialize(2048);
			mKeyPair = keyGen.genKeyPair();
			mPublicKey = mKeyPair.getPublic();
			mPrivateKey = mKeyPair.getPrivate();
			// The setters write both keys into the store, but nothing reaches disk until save is
			// called.
			setPrivateKey(mPrivateKey);
			setPublicKey(mPublicKey);
			LogUtil.d(TAG, "Keys generated # " + "\n" + " Public Key # " + mKeyPair.getPublic().toString());
			LogUtil.d(TAG, "Keypair Generation # " + "Total time taken # " + (System.currentTimeMillis() - t1));
			mIsSavePending = true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the device keys and the server public key from the keystore.
	 * The current aliases are tried first; if no key is found, the old aliases are used.
	 */
	private void readKeyStore() {
		if (mKeyStore != null) {
			Key key;

			key = getKey(mPrivateKeyAlias, mKeyStorePassword.toCharArray());
			if (key == null) {
				key = getKey(PRIVATE_KEY_OLD_ALIAS, mKeyStorePassword.toCharArray());
			}
			// A field that is already set is left alone, so keys set before loading win over the
			// stored ones.
			if (mPrivateKey == null) {
				if ((key != null) && key instanceof SecretKeySpec) {
					SecretKeySpec keyBytes = (SecretKeySpec) key;
					mPrivateKey = MDMUtils.generatePrivateKey(Base64.encodeToString(
						keyBytes.getEncoded(), Base64.NO_WRAP));
				}
			}

			key = getKey(mPublicKeyAlias, mKeyStorePassword.toCharArray());
			if (key == null) {
				key = getKey(PUBLIC_KEY_OLD_ALIAS, mKeyStorePassword.toCharArray());
			}
			if (mPublicKey == null) {
				if ((key != null) && key instanceof SecretKeySpec) {
					SecretKeySpec keyBytes = (SecretKeySpec) key;
					mPublicKey = MDMUtils.generatePublicKey(Base64.encodeToString(
						keyBytes.getEncoded(), Base64.NO_WRAP));
				}
			}

			// mKeyPair is only built when both halves were found; otherwise it keeps its earlier
			// value.
			if ((mPublicKey != null) && (mPrivateKey != null)) {
				mKeyPair = new KeyPair(mPublicKey, mPrivateKey);
				LogUtil.d(TAG, "Device Public Key #" + mPublicKey);
			}

			key = getKey(mServerPublicKeyAlias, mKeyStorePassword.toCharArray());
			// The prefs value is handed to KeyStoreUtils and then removed from prefs. In this
			// call, key stays null, so mServerPublicKey is not filled from that value here.
			if (key == null) { // this is required to migrate server public key from shared prefs
				SecurePreferences prefs = SecurePreferences.getInstance(mContext);
				String serverPubKeyBytes = prefs.getString("server_public_key", null);
				if (!TextUtils.isEmpty(serverPubKeyBytes)) {
					KeyStoreUtils instance = KeyStoreUtils.getInstance(mContext);
					instance.setServerPublicKey(serverPubKeyBytes);
					instance.save();
					prefs.edit().remove("server_public_key").commit();
				}
			}

			if (mServerPublicKey == null) {
				if ((key != null) && key instanceof SecretKeySpec) {
					SecretKeySpec keyBytes = (SecretKeySpec) key;
					mServerPublicKey = MDMUtils.generatePublicKey(Base64.encodeToString(
						keyBytes.getEncoded(), Base64.NO_WRAP));
					LogUtil.d(TAG, "Server Public Key #" + mServerPublicKey);
				}
			}
		}
	}

	@Override
	public void initKeystore() {
		LogUtil.d(TAG, "[initKeystore]");
		// A second call does nothing, so a fresh load needs mKeyStore to be null first, as clear
		// leaves it when no file exists.
		if (mKeyStore != null) {
			LogUtil.d(TAG, "[initKeystore] keystore is already initialised");
			return;
		} else {
			try {
				mKeyStore = KeyStore.getInstance(mKeyStoreType);
				FileInputStream is = null;
				try {
					File keyStoreFile = new File(mKeyStoreLocation + "/" + KEYSTORE_FILENAME);
					keyStoreFile.setExecutable(false, false);
					keyStoreFile.setReadable(false, false);
					keyStoreFile.setReadable(true, true);
					keyStoreFile.setWritable(false, false);
					keyStoreFile.setWritable(true, true);

					is = new FileInputStream(keyStoreFile);
					mKeyStore.load(is, mKeyStorePassword.toCharArray());
					LogUtil.d(TAG, "Keystore found at # " + mKeyStoreLocation);
					// Keys are read only after a successful load; on the empty-store path the key
					// fields stay as they were.
					readKeyStore();
				} catch (IOException e) {
					// A missing, corrupt or unreadable file starts an empty keystore.
					e.printStackTrace();
					// A missing, corrupt or unreadable file, or a wrong password, all end here.
					// The empty store is written to the file on the next save, if one is pending.
					mKeyStore.load(null);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							// ignore this error
						}
					}
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void setPrivateKey(PrivateKey privateKey) {
		// A null key is ignored, leaving the existing entry, the field and the save flag
		// unchanged.
		if (privateKey != null) {
			setKeyEntry(privateKey.getEncoded(), mPrivateKeyAlias);
			mPrivateKey = privateKey;
			mIsSavePending = true;
		}
	}

	@Override
	public final void setPublicKey(PublicKey publicKey) {
		if (publicKey != null) {
			setKeyEntry(publicKey.getEncoded(), mPublicKeyAlias);
			mPublicKey = publicKey;
			mIsSavePending = true;
		}
	}

	@Override
	public void setServerPublicKey(PublicKey publicKey) {
		if (publicKey != null) {
			setKeyEntry(publicKey.getEncoded(), mServerPublicKeyAlias);
			mServerPublicKey = publicKey;
			mIsSavePending = true;
		}
	}

	@Override
	public boolean clear() {
		LogUtil.d(TAG, "[clear]");
		boolean result = false;
		File keyStoreFile = new File(mKeyStoreLocation + "/" + KEYSTORE_FILENAME);
		LogUtil.d(TAG, "does file exist? " + keyStoreFile.exists());
		try {
			// When the file exists, only the file is deleted and the result is what delete
			// returned; the in-memory store and keys stay usable.
			if (keyStoreFile.exists()) {
				result = keyStoreFile.delete();
			} else {
				// no file on disk: just drop the in-memory keystore and key pair
				mKeyPair = null;
				mKeyStore = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
