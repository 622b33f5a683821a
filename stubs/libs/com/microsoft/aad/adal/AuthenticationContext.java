// Stand-in for ADAL's (Azure AD sign-in) AuthenticationContext: acquireToken signs in the account
// that the run names in the system property "adal.account" (set by the start or a test), where the
// real service asks the user in a web page. It answers on the main thread after acquireToken has
// returned: onSuccess with a fresh random access token, or onError when no account is named.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthenticationContext {

    /** Names the account that a sign-in signs in. */
    public static final String ACCOUNT_PROPERTY = "adal.account";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Access results by resource. */
    private final Map<String, AuthenticationResult> mTokens = new HashMap<>();

    private final ITokenCacheStore mCache = new ITokenCacheStore() {
        @Override
        public void removeAll() {
            synchronized (mTokens) {
                mTokens.clear();
            }
        }
    };

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
    }

    public void acquireToken(Activity activity, final String resource, String clientId,
            String redirectUri, String loginHint, PromptBehavior prompt,
            String extraQueryParameters, final AuthenticationCallback<AuthenticationResult> callback) {
        final String account = System.getProperty(ACCOUNT_PROPERTY);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(account)) {
                    callback.onError(new Exception(
                            "Sign-in failed: no account named in " + ACCOUNT_PROPERTY));
                    return;
                }
                AuthenticationResult result = new AuthenticationResult(
                        UUID.randomUUID().toString(), new UserInfo(account));
                synchronized (mTokens) {
                    mTokens.put(resource, result);
                }
                callback.onSuccess(result);
            }
        });
    }

    /** No sign-in page is started here, so there is no page result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public ITokenCacheStore getCache() {
        return mCache;
    }
}
