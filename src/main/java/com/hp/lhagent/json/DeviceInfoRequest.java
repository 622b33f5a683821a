/*
 * Builds the JSON body of a device info request, with the certificate list and device info map
 * held in DeviceInfoDetails and set as the request's data before toJson serializes it.
 */
package com.hp.lhagent.json;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class holds the device info request. Sample request format of DeviceInfoDetails
 * {
 * "certificateList":["cer1","cer2"],
 * "deviceInfo":{"key":"value"}
 * }
 */
public class DeviceInfoRequest extends JsonRequest<DeviceInfoRequest.DeviceInfoDetails>
{

    @Override
    public String toJson(JsonRequest<DeviceInfoDetails> req) {

        Gson gson = new Gson();
        String json = gson.toJson(req);
        return json;
    }

    /**
     * This class holds the device info details and certificate list.
     */
    public class DeviceInfoDetails {
        @Expose
        @SerializedName("certificateList")
        private List<String> mCertificatesList;

        @Expose
        @SerializedName("deviceInfo")
        private HashMap<String, String> mDeviceInfo;

        public HashMap<String, String> getDeviceInfo() {
            return this.mDeviceInfo;
        }

        public void setDeviceInfo(HashMap<String, String> aDeviceInfo) {
            // A null or empty map leaves the current value unchanged, so this setter cannot clear
            // it; otherwise a copy is stored, so later changes to the caller's map are not seen.
            if ( (aDeviceInfo != null) && (!aDeviceInfo.isEmpty()) ) {
                this.mDeviceInfo = new HashMap<String, String>(aDeviceInfo);
            }
        }

        public  List<String> getCertificateList() {
            return this.mCertificatesList;
        }

        /**
         * Create certificate list.
         *
         * @param aCertificatesList the certificate list.
         */
        public void setCertificateList(List<String> aCertificatesList) {
            // As with setDeviceInfo, null or empty input is ignored and a non-empty list is
            // copied.
            if( (aCertificatesList != null) && (!aCertificatesList.isEmpty()) ) {
                this.mCertificatesList = new ArrayList<String>(aCertificatesList);
            }
        }
    }
}
