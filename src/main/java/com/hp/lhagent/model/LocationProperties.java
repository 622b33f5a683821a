package com.hp.lhagent.model;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.dmapplib.utils.LogUtil;

/**
 * Represents location property
 *
 */
public class LocationProperties {

	/**
	 * The default minimum time interval between location updates
	 */
	public static final int LOCATION_UPDATES_TIME_THRESHOLD = 1000 * 60 * 5;

	/**
	 * Distance in meters under which two locations are considered equal
	 */
	public static final int LOCATION_UPDATES_DISTANCE_THRESHOLD = 500;

    /**
     * Represents Latitude
     */
    @SerializedName("latitude")
    @Expose
    private double mLatitude;

    /**
     * Represents Longitude
     */
    @SerializedName("longitude")
    @Expose
    private double mLongitude;

    /**
     * Represents Altitude
     */
    @SerializedName("altitude")
    @Expose
    private double mAltitude;

    /**
     * Represents accuracy of location
     */
    @SerializedName("precision")
    @Expose
    private float mPrecision;

    /**
     * Time stamp at which location updated
     */
    @SerializedName("timestamp")
    @Expose
    private String mTimeStamp;

    /**
     * Sets Latitude
     *
     * @param latitude
     */
    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    /**
     * Returns Latitude
     *
     * @return
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Sets Longitude
     * @param longitude
     */
    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    /**
     * Returns Longitude
     * @return
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Sets Altitude
     *
     * @param altitude
     */
    public void setAltitude(double altitude) {
        this.mAltitude = altitude;
    }

    /**
     * Returns Altitude
     * @return
     */
    public double getAltitude() {
        return mAltitude;
    }

    /**
     * Sets Precision
     *
     * @param precision
     */
    public void setPrecision(float precision) {
        this.mPrecision = precision;
    }

    /**
     * Returns Precision
     * @return
     */
    public float getPrecision() {
        return mPrecision;
    }

    /**
     * Sets time stamp at which location is updated
     *
     * @param timeStamp
     */
    public void setTimeStamp(String timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    /**
     * Returns time stamp at which location is updated
     *
     * @return
     */
    public String getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
    	// Equality uses only latitude and longitude: two points closer than 500 meters are equal.
    	// Altitude, precision and timestamp are ignored. A null or any other type gives false.
    	boolean isDistanceLessThanThreshold = false;
    	if (o instanceof LocationProperties) {
    		LocationProperties lp = (LocationProperties) o;
    		
    		// The provider names are labels only; distanceTo() uses just the coordinates set here.
    		Location locOld = new Location("A");
    		locOld.setLatitude(this.mLatitude);
    		locOld.setLongitude(this.mLongitude);
    		
    		Location locNew = new Location("B");
    		locNew.setLatitude(lp.mLatitude);
    		locNew.setLongitude(lp.mLongitude);
    		
    		// The distance is in meters. Example: a latitude difference of 0.004 degrees is about
    		// 445 m, so the points are equal; 0.005 degrees is about 556 m, so they are not.
    		float distance = locOld.distanceTo(locNew);
    		LogUtil.d("DISTANCE","distance coverred : ------------------------------------------------- "+distance);
    		
    		// The comparison is strict, so two points exactly 500 m apart are not equal.
    		if (distance < LOCATION_UPDATES_DISTANCE_THRESHOLD) {
    			isDistanceLessThanThreshold = true;
    		}
    	}
        return isDistanceLessThanThreshold;
    }

}
