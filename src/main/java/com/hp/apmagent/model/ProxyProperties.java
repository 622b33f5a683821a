/*
 * Proxy settings for a network: enabled flag, proxy URI, authentication flag, user, password and
 * an exceptions string, each serialized by Gson, plus a transient encrypted-password slot. isValid
 * checks that the settings are complete enough to use. equals checks the fields in a fixed order
 * and returns false at the first mismatch. hashCode mixes the same six serialized fields.
 */
package com.hp.apmagent.model;

import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.lpolicy.WiFiCatalogItem;

public class ProxyProperties
{

    @Expose
    @SerializedName("enabled")
    public boolean mIsEnabled;

    @Expose
    @SerializedName("http_proxy_uri")
    public String mHttpProxyUri;

    @Expose
    @SerializedName("authenticated")
    public boolean mIsAuthenticated;

    @Expose
    @SerializedName("proxy_user")
    public String mProxyUser;

    @Expose
    @SerializedName("proxy_password")
    public String mProxyPassword;

    @Expose
    @SerializedName("exceptions")
    public String mExceptions;    

    /**
     * Marked transient, so Gson and Java serialization both skip it and it never appears in the
     * JSON.
     */
    public transient String mEncryptedPassword;   


    /**
     * Worked cases: disabled gives true whatever the other fields hold, and enabled with an empty
     * URI gives false. Enabled with a URI and no authentication gives true. Enabled and
     * authenticated with user "u" but an empty password gives false.
     */
    public boolean isValid()
    {
        boolean result = true;

        if(!mIsEnabled)
        {
            result = true;
        }
        else
        {
            result = (!TextUtils.isEmpty(mHttpProxyUri));
            if (true == result)
            {
                if(true == mIsAuthenticated)
                {
                    result = (!TextUtils.isEmpty(mProxyUser)&& !TextUtils
                            .isEmpty(mProxyPassword));
                }
                else
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the given configuration unchanged.
     * @param wiFiCatalogItem
     * @param config
     * @return WifiConfiguration
     */
    public WifiConfiguration getConfigDifference(WiFiCatalogItem wiFiCatalogItem, 
            WifiConfiguration config)
    {
        return config;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Same instance returns true at once; null or a different runtime class, including a
        // subclass, returns false.
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ProxyProperties other = (ProxyProperties) obj;

        boolean result = true;

        // Each string pair follows one rule. If this side is null or empty while the other is not,
        // the result is false. If both are non-empty, they must match exactly and case-sensitively
        // through TextUtils.equals. If both are empty, or only the other side is empty, the check
        // passes and comparison moves on. For example, "*.local" here against null there passes
        // this step.
        boolean initalProxyExceptionsEmpty = TextUtils.isEmpty(this.mExceptions);
        boolean toCompareProxyExceptionsEmpty = TextUtils.isEmpty(other.mExceptions);

        if ((initalProxyExceptionsEmpty && !toCompareProxyExceptionsEmpty))
        {
            result = false;
            return result;
        }
        else if(!initalProxyExceptionsEmpty && !toCompareProxyExceptionsEmpty)
        {
            result = (TextUtils.equals(this.mExceptions, other.mExceptions));
            if (!result)
            {
                return result;
            }
        }


        boolean initalExceptionUriEmpty = TextUtils.isEmpty(this.mHttpProxyUri);
        boolean toCompareExceptionUriEmpty = TextUtils.isEmpty(other.mHttpProxyUri);

        if ((initalExceptionUriEmpty && !toCompareExceptionUriEmpty))
        {
            result = false;
            return result;
        }
        else if (!initalExceptionUriEmpty && !toCompareExceptionUriEmpty)
        {
            result = (TextUtils.equals(this.mHttpProxyUri, other.mHttpProxyUri));
            if (!result)
            {
                return result;
            }
        }

        // The authentication flags are compared before the credentials, so a flag mismatch returns
        // false without looking at user or password.
        if (this.mIsAuthenticated != other.mIsAuthenticated)
        {
            result = false;
            return result;
        }    

        boolean initalPwdEmpty = TextUtils.isEmpty(this.mProxyPassword);
        boolean initalUserEmpty = TextUtils.isEmpty(this.mProxyUser);
        boolean toComparePwdEmpty = TextUtils.isEmpty(other.mProxyPassword);
        boolean toCompareUserEmpty = TextUtils.isEmpty(other.mProxyUser);

        // Password and user follow the same empty and non-empty rule as the exceptions and URI
        // above.
        if ((initalPwdEmpty && !toComparePwdEmpty))
        {
            result = false;
            return result;
        }
        else if (!initalPwdEmpty && !toComparePwdEmpty)
        {
            result = (TextUtils.equals(this.mProxyPassword, other.mProxyPassword));
            if (!result)
            {
                return result;
            }
        }

        if ((initalUserEmpty && !toCompareUserEmpty))
        {
            result = false;
            return result;
        }
        else if (!initalUserEmpty && !toCompareUserEmpty)
        {
            result = (TextUtils.equals(this.mProxyUser, other.mProxyUser));
            if (!result)
            {
                return result;
            }
        }

        // The enabled flag is checked last, so two proxies that differ only in this flag are
        // caught here.
        if (other.mIsEnabled != this.mIsEnabled)
        {
            result = false;
            return result;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Combines the six fields as result = 31 * result + term, where null strings add 0 and
        // each boolean adds one of two fixed constants. Example with all strings null and both
        // flags false: 31, then 961, then 961*31+1267 = 31058, then 31058*31+1456 = 964254, then
        // 29891874 and finally 926648094.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mExceptions == null) ? 0 : mExceptions.hashCode());
        result = prime * result + ((mHttpProxyUri == null) ? 0 : mHttpProxyUri.hashCode());
        result = prime * result + (mIsAuthenticated ? 1234 : 1267);
        result = prime * result + (mIsEnabled ? 1345 : 1456);
        result = prime * result + ((mProxyPassword == null) ? 0 : mProxyPassword.hashCode());
        result = prime * result + ((mProxyUser == null) ? 0 : mProxyUser.hashCode());
        return result;
    }
}
