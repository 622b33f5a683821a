// Stand-in for ADAL's (Azure AD sign-in) ITokenCacheStore: the tokens an AuthenticationContext
// has acquired.
package com.microsoft.aad.adal;

public interface ITokenCacheStore {
    void removeAll();
}
