// Stand-in for ADAL's (Azure AD sign-in) AuthenticationCallback: the answer to acquireToken.
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
