/*
 * Holds one device position (latitude, longitude, altitude, precision and a timestamp string) that
 * Gson reads and writes under the JSON key on each field. Equality is by closeness, not by field
 * values: equals builds two Android Location objects from latitude and longitude only. It treats
 * the two positions as equal when they lie less than LOCATION_UPDATES_DISTANCE_THRESHOLD meters
 * apart, so altitude, precision and timestamp never affect the result.
 */
package com.hp.apmagent.model;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.dmapplib.utils.LogUtil;

public class LocationProperties
{
    @Expose
    @SerializedName("latitude")
    private double mLatitude;
    @Expose
    @SerializedName("longitude")
    private double mLongitude;
    @Expose
    @SerializedName("altitude")
    private double mAltitude;
    @Expose
    @SerializedName("precision")
    private float mPrecision;
    @Expose
    @SerializedName("timestamp")
    private String mTimeStamp;


    public double getLatitude()
    {
        return mLatitude;
    }

    public void setLatitude(double latitude)
    {
        mLatitude = latitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude(double longitude)
    {
        mLongitude = longitude;
    }

    public double getAltitude()
    {
        return mAltitude;
    }

    public void setAltitude(double altitude)
    {
        mAltitude = altitude;
    }

    public void setPrecision(float precision)
    {
        mPrecision = precision;
    }

    public float getPrecision()
    {
        return mPrecision;
    }

    public void setTimeStamp(String mTimeStamp)
    {
        this.mTimeStamp = mTimeStamp;
    }

    public String getTimeStamp()
    {
        return mTimeStamp;
    }
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        // A null argument or any other type fails instanceof, so the result stays false.
        if(obj instanceof LocationProperties)
        {
            LocationProperties objToCheck = (LocationProperties)obj;
            // The provider strings "A" and "B" only label the two temporary Location objects; the
            // distance depends on the coordinates set on them.
            Location oldLoc = new Location("A");
            oldLoc.setLatitude(mLatitude);
            oldLoc.setLongitude(mLongitude);
            Location newLoc = new Location("B");
            newLoc.setLatitude(objToCheck.mLatitude);
            newLoc.setLongitude(objToCheck.mLongitude);
            float distance = oldLoc.distanceTo(newLoc);
            LogUtil.d("DISTANCE", "distance coverred : ------------------------------------------------- " + distance);
            // The comparison is strict. For example, points 300 m apart are equal, while points
            // exactly 500 m apart are not.
            if(distance < LOCATION_UPDATES_DISTANCE_THRESHOLD)
            {
                result = true;
            }
        }
        return result;
    }


    static public final int LOCATION_UPDATES_TIME_THRESHOLD = 5 * 60 * 1000; //-- milliseconds 5 mins.
    static public final int LOCATION_UPDATES_DISTANCE_THRESHOLD = 500; //-- meters
}
