package com.hp.lhagent.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.dmapplib.model.ResponseData;
import com.hp.dmapplib.utils.AuthenticationFailedException;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.R;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.utils.LighthouseUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility class for getting and posting data on the network.
 */
public class NetworkUtility {
	/** Debug Tag for this class **/
	protected static final String TAG = NetworkUtility.class.getSimpleName();

	/** Connection timeout in milliseconds **/
	private static final int HTTP_CONNECTION_TIMEOUT = 150000; // 150sec

	/** Hostname verifier provided by the platform **/
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();

	/**
	 * Make calls to an HTTP URL by GET method
	 * 
	 * @param context
	 * @param targetUrl
	 * @return ResponseData
	 * @throws MDMException
	 */
	public static synchronized ResponseData doGetRequest(Context context,
			String targetUrl) throws MDMException {
		LogUtil.d(TAG, "[doGetRequest]: targetUrl: " + targetUrl);
		return executeURLRequest(context, targetUrl, null, "GET");
	}

	/**
	 * Makes call to the given HTTP URL by PUT method
	 * 
	 * @param context
	 * @param postData
	 * @param targetUrl
	 * @return
	 * @throws MDMException
	 */
	public static synchronized ResponseData doPutRequest(Context context,
			String postData, String targetUrl) throws MDMException {

		LogUtil.d(TAG, "[doPutRequest]: targetUrl: " + targetUrl);

		return executeURLRequest(context, targetUrl, postData, "PUT");
	}

	/**
	 * Posts the JSON data to the targetURL with appropriate headers.
	 * 
	 * @param context
	 * @param targetURL
	 * @param jsonData
	 * @throws MDMException
	 */
	public static synchronized ResponseData postRequest(Context context, String targetURL,
			String jsonData) throws MDMException {
		return executeURLRequest(context, targetURL, jsonData, "POST");
	}

	/**
	 * Converts stream input to byte array
	 * 
	 * @param is
	 * @return
	 */
	private static byte[] getContent(InputStream is) {
		byte[] data = null;
		if (is != null) {
			ByteArrayOutputStream bos = null;
			BufferedInputStream in = null;
			try {
				bos = new ByteArrayOutputStream();
				in = new BufferedInputStream(is);
				byte[] buf = new byte[1024];
				int rc = 0;
				while ((rc = in.read(buf)) != -1) {
					bos.write(buf, 0, rc);
				}
				if (bos.size() > 0) {
					data = new byte[bos.size()];
					data = bos.toByteArray();
				}
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalStateException("Failed to read stream", e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (bos != null) {
						bos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Provides HttpsUrlConnection object for the given targetURL and method
	 * request
	 * 
	 * @param method
	 *            : HTTP method (GET/POST/PUT)
	 * @param url
	 *            : the target end point URL of the TPM Server
	 * @return HttpsUrlConnection object
	 * @throws Exception
	 */
	private static HttpsURLConnection getDefaultHttpConnection(
			final Context context, String method, URL url, String data)
			throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(getTPMSSLSocket(context));
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(final String hostname, final SSLSession session) {
				LogUtil.d(TAG, "Verifying hostname: " + hostname);
				// Do not verify for debug builds
				if (LighthouseUtils.isDebug(context)) {
					return true;
				}
				return "www.device-manager.example"
						.equalsIgnoreCase(hostname)
						|| "staging.device-manager.example"
								.equalsIgnoreCase(hostname)
						|| "eu.device-manager.example"
								.equalsIgnoreCase(hostname);
			}
		});

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		// Set HTTP request headers
		setHttpHeaders(context, conn);
		// Allow Inputs & Outputs.
		conn.setDoInput(true);
		if ("POST".equals(method)
				|| "PUT".equals(method)) {
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(data.getBytes("UTF-8").length);
			BufferedOutputStream out = new BufferedOutputStream(
					conn.getOutputStream());
			out.write(data.getBytes("UTF-8"));
			out.flush();
			out.close();
		}
		return conn;
	}

	private static SSLSocketFactory getTPMSSLSocket(Context context)
			throws Exception {
		TrustManager[] trustManagers = new TrustManager[] { new LHPubKeyManager(
				context) };

		// Update the security provider if needed
		ProviderInstaller.installIfNeeded(context);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagers, new SecureRandom());
		SSLSocketFactory sf = sslContext.getSocketFactory();
		return sf;
	}

	/**
	 * Executes the HTTP request based on the given targetURL, JSON postdata and
	 * method
	 * 
	 * @param context
	 * @param targetURL
	 * @param postData
	 * @param method
	 * @return
	 * @throws MDMException
	 */
	private static ResponseData executeURLRequest(Context context,
			String targetURL, String postData, String method)
			throws MDMException {
		LighthouseUtils.checkIfUIThread();

		// Check for network connectivity
		if (!isNetworkAvailable(context)) {
			throw new MDMException(12,
					context.getString(R.string.error_network_unavailable));
		}

		LogUtil.d(TAG, "[executeRequest] : targetUrl: " + targetURL
				+ "---------------START");

		HttpsURLConnection conn = null;
		LHResponseData responseData = new LHResponseData();
		try {
			// Open a HTTP connection to the URL
			URL url = new URL(targetURL);
			conn = getDefaultHttpConnection(context, method, url, postData);

			LogUtil.d(TAG, "Starting Connection to: " + targetURL);
			conn.connect();
			int responseCode = -1;
			try {
				responseCode = conn.getResponseCode();
			} catch (IOException e) {
				// Read the response code once more after a failed attempt
				LogUtil.e(TAG,
						"IOException caught. Could be authentication response error",
						e);
				responseCode = conn.getResponseCode();
			}
			// Set the response code
			responseData.setHttpResponseCode(responseCode);
			LogUtil.d(TAG, "Obtained Response Code from server: responseCode ="
					+ responseCode);

			conn.getHeaderFields();

			if (!url.getHost().equals(conn.getURL().getHost())) {
				// The request was redirected to another host: open the new URL
				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(conn.getURL().toString()));
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);
			} else if (responseCode >= 400) {
				handleURLResponse(responseData, conn.getErrorStream());
			} else {
				handleURLResponse(responseData, conn.getInputStream());
			}
		} catch (SSLHandshakeException e) {
			if (e.getCause() instanceof CertificateException) {
				// Handshake failed as certificate validation has failed
				throw new MDMException(5, e.getMessage(), e);
			} else {
				throw new MDMException(11,
						context.getString(R.string.server_connect_failed_ioerror),
						e);
			}
		} catch (MalformedURLException e) {
			LogUtil.e(TAG, "Malformed URL Exception", e);
			throw new MDMException(0,
					context.getString(R.string.generic_exception_message), e);
		} catch (IOException e) {
			LogUtil.e(TAG, "IO Exception", e);
			throw new MDMException(13,
					context.getString(R.string.server_connect_failed_ioerror));
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof MDMException) {
				throw (MDMException) e;
			} else {
				throw new MDMException(0,
						context.getString(R.string.generic_exception_message),
						e);
			}
		} finally {
			// Close the connection
			if (conn != null) {
				conn.disconnect();
			}
		}

		return responseData;
	}

	/**
	 * Adds HTTP Headers to the HTTP connection (for security purpose)
	 * 
	 * @param context
	 * @param conn
	 */
	private static void setHttpHeaders(Context context, HttpsURLConnection conn) {

		// Adding User Agent HTTP header
		String userAgent = getUserAgent(context);
		if (!TextUtils.isEmpty(userAgent)) {
			conn.setRequestProperty("User-Agent", userAgent);
		}

		String mscAuthToken = SecurePreferences.getInstance(context).getString(
				"token", "");
		if (!TextUtils.isEmpty(mscAuthToken)) {
			conn.setRequestProperty("L-Device-Auth-Token", mscAuthToken);
		}

		String credentials = "YOUR_USERNAME:YOUR_PASSWORD";
		String base64 = Base64.encodeToString(credentials.getBytes(),
				Base64.NO_WRAP);
		conn.setRequestProperty("Authorization", base64);		
		
		conn.setRequestProperty("Content-Type", "application/json");

	}

	private static String getUserAgent(Context context) {
		StringBuilder userAgent = new StringBuilder();
		userAgent.append("hpdm").append("/");
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			userAgent.append(info.versionName).append(" (").append("Android")
					.append("; ").append(Build.VERSION.RELEASE)
					.append("; ").append(System.getProperty("os.arch"))
					.append("; ")
					.append(context.getResources().getConfiguration().locale)
					.append(")");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		LogUtil.d(TAG, "getUserAgent userAgent : " + userAgent.toString());
		return userAgent.toString();
	}

	private static String getErrorText(JSONObject responseJson) {
		String errMessage = null;
		if (responseJson != null) {
			try {
				if (responseJson != null) {
					errMessage = (String) responseJson.get("error");
				}
			} catch (JSONException e) {
				// Ignore : No Error key in JSONObject
			}
		}
		return errMessage;
	}

	/**
	 * Consumes the given InputStream and populates the ResponseData
	 * accordingly.
	 * 
	 * @param in
	 * @param responseData
	 * @throws IOException
	 */
	private static void consumeStream(InputStream in,
			LHResponseData responseData) throws IOException {

		StringBuilder sb = new StringBuilder();
		byte[] bytes = getContent(in);
		if (bytes != null && bytes.length > 0) {
			sb.append(new String(bytes));
		}

		// Treat an empty body as an empty JSON object
		if (TextUtils.isEmpty(sb.toString())) {
			sb.append("{}");
		}

		try {
			JSONTokener tokener = new JSONTokener(sb.toString());
			JSONObject finalResult = new JSONObject(tokener);
			responseData.setResponseJson(finalResult);

			JsonParser parser = new JsonParser();
			JsonObject jsonObj = (JsonObject) parser.parse(sb.toString());
			responseData.setOriginalResponseJson(jsonObj);

		} catch (JSONException e) {
			LogUtil.e(TAG,
					"No valid JSON. Might be content or no response body");
		}
	}

	/**
	 * Check the response code returned by a URL Request to ensure that it has
	 * succeeded or not. Throws MDMException in case of failure otherwise
	 * consumes the result.
	 * 
	 * @param responseData
	 * @param in
	 * @throws MDMException
	 * @throws IOException
	 * @throws JSONException
	 */
	private static void handleURLResponse(LHResponseData responseData,
			InputStream in) throws MDMException, IOException, JSONException {

		LogUtil.d(TAG, "Handling response with code: "
				+ responseData.getHttpResponseCode());

		consumeStream(in, responseData);

		// Handling cases like - 200, 401, 403, 500 etc
		handleLHResponse(responseData.getResponseJson(),
				responseData.getHttpResponseCode());

		// We send responseData ONLY if responseJson has any data
		if (responseData.getResponseJson() != null) {
			responseData.setSuccess(true);
		}

	}

	/**
	 * Handles LH response for code 200, 400, 401, 402, 403, 404, 5xx and other
	 * non-standard codes
	 * 
	 * @param finalResult
	 * @param responseCode
	 * @throws MDMException
	 */
	private static void handleLHResponse(JSONObject finalResult,
			int responseCode) throws MDMException {
		String errorMessage = getErrorText(finalResult);
		switch (responseCode) {
		case 200:
		case 201:
		case 202:
		case 204:
			if (!TextUtils.isEmpty(errorMessage)) {
				throw new MDMException(10,
						errorMessage, finalResult, responseCode);
			}
			break;
		case 401: // Login credentials Fail
			throw new AuthenticationFailedException(errorMessage, finalResult);

		case 400: // Client side error: HTTP 400, Bad Request
		case 402: // Client side error: HTTP 402, Payment Required
		case 403: // Client side error: HTTP 403, Forbidden
		case 404: // Client side error: HTTP 404, Not Found
		case 500: // Server side error: HTTP 500, Internal Server Error
		default:
			throw new MDMException(10,
					errorMessage, finalResult, responseCode);
		}
	}

	/**
	 * Checks if the network is available or not.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			isConnected = networkInfo != null && networkInfo.isConnected();
		}
		return isConnected;
	}

	/**
	 * Downloads the App Icon for the given icon URL
	 * 
	 * @param context
	 *            : Current Activity Context not calling getApplicationContext()
	 *            here
	 * @param targetUrl
	 * @return
	 */
	public static synchronized byte[] downloadAppIcon(Context context,
			String targetUrl) {
		LogUtil.d(TAG, "In downloadAppIcon()");
		byte[] content = null;
		if (TextUtils.isEmpty(targetUrl) || context == null) {
			throw new IllegalArgumentException("Target URL or Context cannot be null");
		}

		HttpURLConnection conn = null;
		try {
			// Check for network connectivity
			if (!isNetworkAvailable(context)) {
				throw new MDMException(12,
						context.getString(R.string.error_network_unavailable));
			}

			skipSSLCertificateValidation(context);

			URL url = new URL(targetUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode >= 400) {
				StringBuilder errorMessage = new StringBuilder();
				content = getContent(new BufferedInputStream(
						conn.getErrorStream()));
				if (content != null) {
					errorMessage.append(new String(content));
				}
				if (!TextUtils.isEmpty(errorMessage.toString())) {
					throw new MDMException(10,
							errorMessage.toString());
				}
				throw new MDMException(0,
						context.getString(R.string.generic_exception_message));
			} else {
				content = getContent(new BufferedInputStream(
						conn.getInputStream()));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MDMException e) {
			e.printStackTrace();
			content = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			content = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return content;
	}

	public static void skipSSLCertificateValidation(Context context) {
		try {
			LogUtil.d(TAG, "In skipSSLCertificateValidation()");
			// Certificate validation is kept unless in debug mode
			if (!LighthouseUtils.isDebug(context)) {
				LogUtil.d(TAG, "App is not in Debug mode");
			} else {
				// Use the platform's certificate chain and hostname
				// validation
				LogUtil.d(TAG,
						"Setting default SSL Socket Factory for HttpsURLConnection");
				HttpsURLConnection
						.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory
								.getDefault());
				LogUtil.d(TAG,
						"Setting default Hostname Verifier for HttpsURLConnection");
				HttpsURLConnection
						.setDefaultHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "Exception= " + e.toString());
		}
	}

}
