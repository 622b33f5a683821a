// Stand-in for ADAL's (Azure AD sign-in) UserInfo: the signed-in account.
package com.microsoft.aad.adal;

public class UserInfo {

    private final String mDisplayableId;

    UserInfo(String displayableId) {
        mDisplayableId = displayableId;
    }

    public String getDisplayableId() {
        return mDisplayableId;
    }
}
