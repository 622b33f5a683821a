/*
 * Wraps device details, a list of certificate strings and a string-to-string map, in the "data"
 * field that JsonRequest holds, and turns a whole request into JSON. DeviceInfoDetails is a
 * non-static inner class, so each instance needs an enclosing DeviceInfoRequest. Both setters
 * ignore null or empty input and otherwise store a copy of what they are given.
 */
package com.hp.apmagent.json;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceInfoRequest extends JsonRequest<DeviceInfoRequest.DeviceInfoDetails> {

    @Override
    public String toJson(JsonRequest<DeviceInfoDetails> deviceInfoRequest) {
        Gson gson = new Gson();
        // Serializes the argument rather than this instance, using @SerializedName keys; a plain
        // Gson has no Expose filter, so @Expose does not limit the output here.
        String deviceInfoJson = gson.toJson(deviceInfoRequest);
        return deviceInfoJson;
    }

    public class DeviceInfoDetails {
        @Expose
        @SerializedName("certificateList")
        private List<String> mCertificatesList;

        @Expose
        @SerializedName("deviceInfo")
        private HashMap<String, String> mDeviceInfo;

        public HashMap<String, String> getDeviceInfo() {
            return mDeviceInfo;
        }

        public void setDeviceInfo(HashMap<String, String> deviceInfo) {
            // Null or empty input leaves the field as it was, null at first, so getDeviceInfo can
            // still return null.
            if(deviceInfo == null || deviceInfo.isEmpty()) {
                //Care not to pass null
                return;
            }

            mDeviceInfo = new HashMap<String, String>(deviceInfo);
        }

        public List<String> getCertificateList() {
            return mCertificatesList;
        }

        public void setCertificateList(List<String> certificateList) {
            if(certificateList == null || certificateList.isEmpty()) {
                //Care not to pass null
                return;
            }

            mCertificatesList = new ArrayList<>(certificateList);
        }
    }
}
