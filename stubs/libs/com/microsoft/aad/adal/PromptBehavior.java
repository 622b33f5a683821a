// Stand-in for ADAL's (Azure AD sign-in) PromptBehavior: when the sign-in asks the user.
package com.microsoft.aad.adal;

public enum PromptBehavior {
    Always
}
