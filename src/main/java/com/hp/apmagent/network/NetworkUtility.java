/*
 * Sends JSON requests over HTTPS to the device-management server and turns each reply into a
 * response object or an exception. The GET, PUT and POST entry points all hand off to
 * executeURLRequest, which checks connectivity, builds a configured connection through
 * getDefaultHttpConnection, reads the status code and passes the matching stream to
 * handleURLResponse. That handler reads the body into bytes, parses it into two JSON forms, and
 * maps the status code and any "error" field to success or a thrown exception. downloadAppIcon
 * follows a separate path: it fetches raw bytes over a plain connection and reports most failures
 * by returning null instead of throwing.
 */
package com.hp.apmagent.network;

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
import com.hp.apmagent.R;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.model.ResponseData;
import com.hp.dmapplib.utils.AuthenticationFailedException;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.data.security.SecurePreferences;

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

public class NetworkUtility
{
    // Logging
    protected static final String TAG = NetworkUtility.class.getSimpleName();
    /**
     * Milliseconds, so 150 seconds; only downloadAppIcon applies it, and only as a connect
     * timeout.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 150000;

    /**
     * doGetRequest, doPutRequest and downloadAppIcon are static synchronized, so they share the
     * class lock and run one at a time; postRequest takes no lock and can overlap them.
     */
    public synchronized static ResponseData doGetRequest(Context context, String targetURL)
            throws MDMException
    {
        LogUtil.d(TAG, "[doGetRequest]: targetUrl: " + targetURL);
        // A null body is fine here because getDefaultHttpConnection writes a body only for POST
        // and PUT.
        return executeURLRequest(context, targetURL, null, "GET");
    }

    public synchronized static ResponseData doPutRequest(Context context, String jsonString,
            String targetURL) throws MDMException
    {
        LogUtil.d(TAG, "[doPutRequest]: targetUrl: " + targetURL);
        // jsonString must not be null: getDefaultHttpConnection calls getBytes on it for PUT, and
        // the resulting NullPointerException is wrapped by executeURLRequest as
        // UNSPECIFIED_EXCEPTION.
        return executeURLRequest(context, targetURL, jsonString, "PUT");
    }

    public static ResponseData postRequest(Context context, String targetURL, String body)
            throws MDMException
    {
        // The same non-null body rule as PUT applies here.
        return executeURLRequest(context, targetURL, body, "POST");
    }

    /**
     * Utility method to covert the input stream to a byte array.
     *
     * @param in InputStream which holds the data
     * @return contents in byte array containing all bytes from input stream.
     */
    private static byte[] getContent(InputStream in) {

        // Stays null both for a null stream and for a stream that yields zero bytes, so callers
        // must treat null as an empty body.
        byte[] content = null;

        if (in != null) {

            ByteArrayOutputStream out = null;
            InputStream reader = null;
            try {
                out = new ByteArrayOutputStream();
                reader = new BufferedInputStream(in);
                int bytesRead = 0;
                byte[] buffer = new byte[1024];

                // Copies in 1024-byte chunks until read returns -1; a 2500-byte body takes three
                // reads of 1024, 1024 and 452 bytes.
                while ((bytesRead = reader.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                if (out.size() > 0) {
                    content = new byte[out.size()];
                    content = out.toByteArray();
                }
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // Read failures leave as an unchecked IllegalStateException rather than
                // IOException, so executeURLRequest's general catch and downloadAppIcon's
                // IllegalStateException catch are what handle them.
                throw new IllegalStateException("Failed to read stream", e);
            } finally {
                // Close errors are only printed so they cannot replace a result that has already
                // been built.
                try {
                    if(reader != null) {
                        reader.close();
                    }
                    if(out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * get HttpsURLConnection Object with default configuration.
     *
     * @param method GET, POST, PUT
     * @param url - URL to connect to.
     * @param body  - data supposed to write as request body
     * @return instance of HttpsURLConnection
     * @throws Exception
     */
    private static HttpsURLConnection getDefaultHttpConnection(final Context context, String method,
            URL url, String body) throws Exception {

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setRequestMethod(method);

        // Each connection gets its own socket factory, so HttpsURLConnection's process-wide
        // default factory plays no part in these requests.
        con.setSSLSocketFactory(getTPMSSLSocket(context));

        // Unless isDebug returns true, only the four listed hosts pass, compared without regard to
        // case.
        con.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(final String hostname, final SSLSession sslSession) {
                LogUtil.d(TAG, "Verifying hostname: " + hostname);
                return LighthouseUtils.isDebug(context)
                        || "www.device-service.example".equalsIgnoreCase(hostname)
                        || "eu.device-service.example".equalsIgnoreCase(hostname)
                        || "usstagingms.device-service.example".equalsIgnoreCase(hostname)
                        || "eustagingms.device-service.example".equalsIgnoreCase(hostname);
            }
        });

        // Headers must be set before the output stream is opened below, since getOutputStream
        // connects and request properties cannot change after that.
        setHttpHeaders(context, con);
        con.setDoInput(true);

        // The method strings are compared case-sensitively, so only exactly "POST" or "PUT" sends
        // a body.
        if ("POST".equals(method) || "PUT".equals(method))
        {
            con.setDoOutput(true);
            // The declared length is the UTF-8 byte count, not the character count; "é" is one
            // character but two bytes, so both must come from the same encoding as the write
            // below.
            con.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);

            // Opening the output stream already connects, so the later connect call in
            // executeURLRequest has no further effect for POST and PUT.
            BufferedOutputStream os = new BufferedOutputStream(con.getOutputStream());
            os.write(body.getBytes("UTF-8"));
            os.flush();
            os.close();
        }
        return con;
    }

    /**
     * Builds a TLS context whose only trust manager is LHPubKeyManager; passing null key managers
     * means no client certificate is offered.
     */
    private static SSLSocketFactory getTPMSSLSocket(final Context context) throws Exception {
        TrustManager[] trustAllCerts = new TrustManager[] {new LHPubKeyManager(context)};

        // Must run before SSLContext.getInstance so the context is created from the provider this
        // call may update; if it throws, executeURLRequest wraps the exception as
        // UNSPECIFIED_EXCEPTION.
        ProviderInstaller.installIfNeeded(context);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustAllCerts, new SecureRandom());

        return sslContext.getSocketFactory();
    }

    private static ResponseData executeURLRequest(Context context, String targetURL, String body,
            String method) throws MDMException
    {
        LighthouseUtils.checkIfUIThread();

        /*
         * Check for network availability.
         */
        if (!isNetworkAvailable(context)) {
            // Thrown before any connection exists, so there is nothing to disconnect on this path.
            throw new MDMException(MDMException.NETWORK_NOT_AVAILABLE,
                    context.getString(R.string.error_network_unavailable));
        }

        LogUtil.d(TAG, "[executeRequest] : targetUrl: " + targetURL + "---------------START");
        LHResponseData responseData = new LHResponseData();
        HttpsURLConnection con = null;

        try {

            URL url = new URL(targetURL);
            con = getDefaultHttpConnection(context, method, url, body);

            LogUtil.d(TAG, "Starting Connection to: " + targetURL);
            con.connect();
            int responseCode = -1;

            try {
                responseCode = con.getResponseCode();
            } catch (IOException e) {

                //Incase of authentication related response error( wrong creds, lockout etc...)
                //an IO Exception is thrown. Hence we instruct getResponse
                //Code() agin.
                LogUtil.e(TAG, "IOException caught. Could be authentication response error", e);
                responseCode = con.getResponseCode();
            }

            // If the retry above also throws, the IOException reaches the outer catch and the -1
            // initial value is never stored.
            responseData.setHttpResponseCode(responseCode);

            LogUtil.d(TAG, "Obtained Response Code from server: responseCode =" + responseCode);

            con.getHeaderFields();

            // Redirected to another host: open the final URL in a viewer activity
            if (!url.getHost().equals(con.getURL().getHost())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(con.getURL().toString()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                handleURLResponse(responseData, con.getErrorStream());
            } else {
                handleURLResponse(responseData, con.getInputStream());
            }

        }catch (SSLHandshakeException e) {

            // A CertificateException cause produces CERTIFICATE_EXCEPTION with the raw handshake
            // message; any other handshake failure produces SSL_PEER_UNVERIFIED_EXCEPTION with a
            // localized message.
            if (e.getCause() instanceof CertificateException) {
                throw new MDMException(MDMException.CERTIFICATE_EXCEPTION, e.getMessage(), e);
            }
            throw new MDMException(MDMException.SSL_PEER_UNVERIFIED_EXCEPTION,
                    context.getString(R.string.server_connect_failed_ioerror), e);

        } catch (MalformedURLException e1) {
            LogUtil.e(TAG, "Malformed URL Exception", e1);
            throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
                    context.getString(R.string.generic_exception_message), e1);
        } catch (IOException e1) {
            LogUtil.e(TAG, "IO Exception", e1);

            throw new MDMException(MDMException.IOERROR,
                    context.getString(R.string.server_connect_failed_ioerror));
        } catch (Exception e1) {
            e1.printStackTrace();
            // MDMExceptions raised by handleLHResponse for error statuses pass through unchanged,
            // keeping their code and parsed body; everything else is wrapped.
            if (e1 instanceof MDMException) {
                throw (MDMException) e1;
            }else {
                throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
                    context.getString(R.string.generic_exception_message), e1);
            }

        } finally {
            // Runs on every path, so the connection is released after success, an error status or
            // an exception.
            if (con != null) {
                con.disconnect();
            }
        }

        // Reached only when no exception was thrown; success is true only if a JSON object was
        // stored along the way.
        return responseData;
    }


    private static void setHttpHeaders(Context context, HttpsURLConnection conn) {
        String ua = getUserAgent(context);
        // getUserAgent returns null on failure, and in that case the header is left off.
        if (!TextUtils.isEmpty(ua)) {
            conn.setRequestProperty("User-Agent", ua);
        }


        // The device token is read from SecurePreferences under "token" and sent only when it is
        // non-empty.
        String tokenStr = SecurePreferences.getInstance(context).getString("token", "");
        if (!TextUtils.isEmpty(tokenStr)) {
            conn.setRequestProperty("L-Device-Auth-Token", tokenStr);
        }

        String credentials = "USERNAME:PASSWORD";
        String credentialsB64 = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        conn.setRequestProperty("Authorization", credentialsB64);
        // Sent on every request, GET included.
        conn.setRequestProperty("Content-Type", "application/json");


    }

    /**
     * Produces, for example, "dmagent/1.2 (Android; 13; aarch64; en_US)" from the app version
     * name, OS release, CPU architecture and current locale.
     */
    private static String getUserAgent(Context context) {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("dmagent").append("/");
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            userAgent.append(info.versionName).append(" (");
            userAgent.append("Android").append("; ");
            userAgent.append(Build.VERSION.RELEASE).append("; ");
            userAgent.append(System.getProperty("os.arch")).append("; ");
            userAgent.append(context.getResources().getConfiguration().locale.toString()).append(")");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        LogUtil.d(TAG, "getUserAgent userAgent : " + userAgent.toString());
        return userAgent.toString();
    }

    /**
     * Returns the "error" field of the parsed reply, or null when the object is null or has no
     * such key, since the JSONException is swallowed.
     */
    private static String getErrorText(JSONObject jsonObj) {
        String errText = null;
        if (jsonObj != null && jsonObj != null) {
            try {
                errText = (String) jsonObj.get("error");
            } catch (JSONException e) {
            }
        }
        return errText;
    }


    /**
     * An absent or empty body is replaced with "{}", so a 204 or other bodiless reply still parses
     * to an empty object and getErrorText finds no error.
     */
    private static void consumeStream(InputStream inputStream,
            LHResponseData responseData)  throws IOException
    {
        // check if the response has something to offer.
        StringBuilder responseString = new StringBuilder();

        byte[] content = getContent(inputStream);
        if (content != null && content.length > 0) {
            // new String(content) decodes with the platform default charset.
            responseString.append(new String(content));
        }

        if (TextUtils.isEmpty(responseString.toString())) {
            responseString.append("{}");
        }

        // The same text is parsed twice: the org.json object drives status handling, and the Gson
        // object is kept as the original reply.
        try{
            JSONTokener tokener = new JSONTokener(responseString.toString());
            JSONObject result = new JSONObject(tokener);
            responseData.setResponseJson(result);

            JsonParser parser = new JsonParser();
            JsonObject jsonObj = (JsonObject)parser.parse(responseString.toString());
            responseData.setOriginalResponseJson(jsonObj);
        }catch (JSONException je){
            LogUtil.e(TAG, "No valid JSON. Might be content or no response body");
        }

    }

    /**
     * Any exception thrown by handleLHResponse propagates before setSuccess runs, so an error
     * status never marks the reply as successful.
     */
    private static void handleURLResponse(LHResponseData responseData, InputStream in) throws MDMException,
            IOException, JSONException
    {

        LogUtil.d(TAG, "Handling response with code: " + responseData.getHttpResponseCode());

        consumeStream(in, responseData);
        handleLHResponse(responseData.getResponseJson(), responseData.getHttpResponseCode());

        if (responseData.getResponseJson() != null) {
            responseData.setSuccess(true);
        }
    }


    /**
     * Codes 200, 201, 202 and 204 succeed unless the body has a non-empty "error"; for example,
     * 200 with {"error":"Bad token"} throws ERROR_SERVER. 401 throws
     * AuthenticationFailedException, and every other code throws ERROR_SERVER carrying the parsed
     * body and the code, even when errText is null.
     */
    private static void handleLHResponse(JSONObject finalResult, int responseCode)
            throws MDMException {
        String errText = getErrorText(finalResult);

        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                if (!TextUtils.isEmpty(errText)) {
                    throw new MDMException(MDMException.ERROR_SERVER, errText, finalResult, responseCode);
                }
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:// 401
                throw new AuthenticationFailedException(errText, finalResult);

            default:
                throw new MDMException(MDMException.ERROR_SERVER, errText, finalResult, responseCode);
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a missing
     * ConnectivityManager or no active network gives false. This reflects link state, not whether
     * the server can be reached.
     */
    public static boolean isNetworkAvailable(Context aContext) {

        boolean available = false;
        ConnectivityManager connectivityService =
                (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityService != null) {
            NetworkInfo networkInfo = connectivityService.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                available = true;
            }
        }
        return available;
    }


    public synchronized static byte[] downloadAppIcon(Context aContext, String targetUrl) {
        LogUtil.d(TAG, "In downloadAppIcon()");
        // This check sits outside the try, so the IllegalArgumentException reaches the caller
        // instead of becoming a null result.
        if (TextUtils.isEmpty(targetUrl) || aContext == null) {
            throw new IllegalArgumentException("Target URL or Context cannot be null");
        }
        URL url;
        HttpURLConnection connection = null;
        byte[] encodedContent = null;
        try {

            // The MDMException thrown here is caught further down, so being offline makes the
            // method return null.
            if (!isNetworkAvailable(aContext)) {
                throw new MDMException(MDMException.NETWORK_NOT_AVAILABLE,
                        aContext.getString(R.string.error_network_unavailable));
            }

            skipSSLCertificateValidation(aContext);

            url = new URL(targetUrl);

            // This is a plain HttpURLConnection with no per-connection socket factory or headers,
            // so HTTPS URLs use HttpsURLConnection's process-wide defaults.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");

            connection.connect();

            // An error body becomes the message of an MDMException, but that exception is caught
            // below and encodedContent is reset, so the caller sees only null.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                StringBuilder response = new StringBuilder();
                encodedContent = getContent(new BufferedInputStream(connection.getErrorStream()));
                if (encodedContent != null) {
                    response.append(new String(encodedContent));
                }
                if (!TextUtils.isEmpty(response.toString())) {
                    throw new MDMException(MDMException.ERROR_SERVER, response.toString());
                } else {
                    throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
                            aContext.getString(R.string.generic_exception_message));
                }
            } else {
                // A successful reply returns the raw bytes; a zero-length body also yields null
                // because of how getContent works.
                encodedContent = getContent(new BufferedInputStream(connection.getInputStream()));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (MDMException e) {
            e.printStackTrace();
            encodedContent = null;

        } catch (IllegalStateException e) {
            e.printStackTrace();
            encodedContent = null;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Null means offline, an error status, a read failure or an empty body; a non-null value
        // is the full downloaded content.
        return encodedContent;
    }

    public static void skipSSLCertificateValidation(Context context) {

        try {
            LogUtil.d(TAG, "In skipSSLCertificateValidation()");
            if (!LighthouseUtils.isDebug(context)) {
                LogUtil.d(TAG, "App is not in Debug mode");
            } else {

                // Create a trust manager that does not validate certificate chains
                TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        /*
                         * Return zero-length non-null value.
                         */
                        java.security.cert.X509Certificate[] myTrustedAnchors =
                                new java.security.cert.X509Certificate[0];
                        return myTrustedAnchors;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }};

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
                LogUtil.d(TAG, "Setting default SSL Socket Factory for HttpsURLConnection");
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                LogUtil.d(TAG, "Setting default Hostname Verifier for HttpsURLConnection");
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            // Failures are only logged, so callers continue with whatever defaults were already in
            // place.
            LogUtil.d(TAG, "Exception= " + e.toString());
        }

    }
}
