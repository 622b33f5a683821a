package com.hp.dmapplib.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for time stamps, keys, hashes and signatures. None of them throws a checked
 * exception: a failure gives 0, null or false, as each method says.
 */
public final class MDMUtils {

	private static final String TAG = MDMUtils.class.getSimpleName();

	/**
	 * The form written by convertTimeIntoISO8601Format: UTC with milliseconds, e.g.
	 * "2016-03-01T10:15:30.250Z".
	 */
	private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Extended (2016-03-01T10:15:30.250+01:00) and basic (20160301T101530Z) forms; seconds,
	 * fraction and zone are optional. A time without a zone is taken as UTC.
	 */
	private static final Pattern ISO8601_PATTERN = Pattern.compile(
			"(\\d{4})-?(\\d{2})-?(\\d{2})(?:[T ](\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d+))?)?)?"
					+ "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	private MDMUtils() {
	}

	/**
	 * Turns debug and info logging of LogUtil on or off.
	 */
	public static void enableDebugging(boolean enable) {
		LogUtil.setDebugEnabled(enable);
	}

	/**
	 * Parses an ISO-8601 time stamp.
	 * 
	 * @return milliseconds since the epoch, or 0 when the text is empty or not ISO-8601
	 */
	public static long convertISO8601toTime(String isoTime) {
		if (TextUtils.isEmpty(isoTime)) {
			return 0;
		}
		Matcher m = ISO8601_PATTERN.matcher(isoTime.trim());
		if (!m.matches()) {
			LogUtil.d(TAG, "Not an ISO-8601 time: " + isoTime);
			return 0;
		}
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		calendar.clear();
		calendar.setLenient(false);
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
				Integer.parseInt(m.group(3)),
				m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
				m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
				m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
		String fraction = m.group(7);
		if (fraction != null) {
			// Only the first three digits count: the result is in milliseconds.
			fraction = (fraction + "00").substring(0, 3);
			calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
		}
		long time;
		try {
			time = calendar.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			// A field out of range, such as month 13
			LogUtil.d(TAG, "Not an ISO-8601 time: " + isoTime);
			return 0;
		}
		String zone = m.group(8);
		if (zone != null && !"Z".equals(zone)) {
			String digits = zone.substring(1).replace(":", "");
			int minutes = Integer.parseInt(digits.substring(0, 2)) * 60;
			if (digits.length() > 2) {
				minutes += Integer.parseInt(digits.substring(2));
			}
			// 10:00+02:00 is 08:00 UTC
			time -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60000L;
		}
		return time;
	}

	/**
	 * @return the time in UTC as ISO-8601 with milliseconds, e.g. "1970-01-01T00:00:00.000Z" for 0
	 */
	public static String convertTimeIntoISO8601Format(long timeInMillis) {
		SimpleDateFormat format = new SimpleDateFormat(ISO8601_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeInMillis));
	}

	/**
	 * @param encodedKey
	 *            Base64 of an RSA private key in PKCS#8 form
	 * @return the key, or null when the text is not such a key
	 */
	public static PrivateKey generatePrivateKey(String encodedKey) {
		if (TextUtils.isEmpty(encodedKey)) {
			return null;
		}
		try {
			byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(Constants.KEY_ALGORITHM);
			return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
		} catch (Exception e) {
			LogUtil.e(TAG, "Can not read the private key", e);
			return null;
		}
	}

	/**
	 * @param encodedKey
	 *            Base64 of an RSA public key in X.509 (SubjectPublicKeyInfo) form
	 * @return the key, or null when the text is not such a key
	 */
	public static PublicKey generatePublicKey(String encodedKey) {
		if (TextUtils.isEmpty(encodedKey)) {
			return null;
		}
		try {
			byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(Constants.KEY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
		} catch (Exception e) {
			LogUtil.e(TAG, "Can not read the public key", e);
			return null;
		}
	}

	/**
	 * SHA-256 of the UTF-8 bytes of the text. Null is hashed as the empty text, so the result is
	 * never null.
	 */
	public static byte[] getHash(String data) {
		try {
			MessageDigest digest = MessageDigest.getInstance(Constants.KEY_HASH_ALGORITHM);
			return digest.digest((data != null ? data : "").getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e(TAG, "No " + Constants.KEY_HASH_ALGORITHM, e);
			return new byte[0];
		}
	}

	public static boolean isValidEmail(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Checks a SHA256withRSA signature over the UTF-8 bytes of the data.
	 * 
	 * @param signature
	 *            Base64 of the signature
	 * @return true only when the signature is valid for the data and the key
	 */
	public static boolean verify(PublicKey publicKey, String signature, String data) {
		if (TextUtils.isEmpty(signature) || data == null) {
			return false;
		}
		byte[] signatureBytes;
		try {
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, "Signature is not Base64", e);
			return false;
		}
		return verify(publicKey, signatureBytes, data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Checks a SHA256withRSA signature over the data.
	 * 
	 * @return true only when the signature is valid for the data and the key
	 */
	public static boolean verify(PublicKey publicKey, byte[] signature, byte[] data) {
		if (publicKey == null || signature == null || data == null) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance(Constants.KEY_ALGORITHM_SIGNATURE);
			verifier.initVerify(publicKey);
			verifier.update(data);
			return verifier.verify(signature);
		} catch (Exception e) {
			LogUtil.e(TAG, "Signature check failed", e);
			return false;
		}
	}
}
