// Stand-in for ADAL's (Azure AD sign-in) AuthenticationResult: the access token and the account
// of a sign-in.
package com.microsoft.aad.adal;

public class AuthenticationResult {

    private final String mAccessToken;
    private final UserInfo mUserInfo;

    AuthenticationResult(String accessToken, UserInfo userInfo) {
        mAccessToken = accessToken;
        mUserInfo = userInfo;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }
}
