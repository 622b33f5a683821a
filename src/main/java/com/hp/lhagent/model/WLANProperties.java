/*
 * Gson model of a Wi-Fi network: SSID, password, security type and detail, and the auto-join flag.
 * isValid only requires an SSID, and equals and hashCode compare the JSON fields but not the
 * encrypted password.
 */
package com.hp.lhagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WLANProperties {

	@Expose
	@SerializedName("auto-join")
	public boolean mAutoJoin;

	@Expose
	@SerializedName("password")
	public String mPassword;

	@Expose
	@SerializedName("SSID")
	public String mSSID;

	@Expose
	@SerializedName("security")
	public String mSecurity;
	
	@Expose
	@SerializedName("security_detail")
	public String mSecurityDetail;

	public transient String mEncryptedPassword;

	public boolean isValid() {
		boolean valid = false;
		if (!TextUtils.isEmpty(mSSID)) {
			valid = true;
		}
		return valid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the hash codes Boolean uses for true and false.
		result = prime * result + (mAutoJoin ? 1231 : 1237);
		result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
		result = prime * result + ((mSSID == null) ? 0 : mSSID.hashCode());
		result = prime * result + ((mSecurity == null) ? 0 : mSecurity.hashCode());
		result = prime * result + ((mSecurityDetail == null) ? 0 : mSecurityDetail.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WLANProperties other = (WLANProperties) obj;
		if (mAutoJoin != other.mAutoJoin) {
			return false;
		}
		// Each text field is compared one way: empty here and set there fails, both set must be
		// equal with case counted, and set here but empty there passes. So an object with password
		// "abc" equals one with no password if the rest match, though not the reverse.
		if (TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(other.mPassword)) {
			return false;
		} else if (!TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(other.mPassword)) {
			if (!TextUtils.equals(mPassword, other.mPassword)) {
				return false;
			}
		}

		if (TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(other.mSSID)) {
			return false;
		} else if (!TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(other.mSSID)) {
			if (!TextUtils.equals(mSSID, other.mSSID)) {
				return false;
			}
		}

		if (TextUtils.isEmpty(mSecurity) && !TextUtils.isEmpty(other.mSecurity)) {
			return false;
		} else if (!TextUtils.isEmpty(mSecurity) && !TextUtils.isEmpty(other.mSecurity)) {
			if (!TextUtils.equals(mSecurity, other.mSecurity)) {
				return false;
			}
		}
       if (TextUtils.isEmpty(mSecurityDetail) && !TextUtils.isEmpty(other.mSecurityDetail)) {
            return false;
        } else if (!TextUtils.isEmpty(mSecurityDetail) && !TextUtils.isEmpty(other.mSecurityDetail)) {
            if (!TextUtils.equals(mSecurityDetail, other.mSecurityDetail)) {
                return false;
            }
        }

		return true;
	}
}
