/*
 * Holds one location reading with its accuracy and time, plus a distance and an integer status set
 * separately.
 */
package com.cylara.mobiaudit.survey;

import android.location.Location;

public class LocationWithDistance {
	/**
	 * These fields are boxed and start null, so every getter except getStatus throws
	 * NullPointerException on unboxing until its setter has run.
	 */
	private Float accuracy;
	private Double distance;
	private Double latitude;
	private Double longitude;
	private int status;
	private Long time;

	public float getAccuracy() {
		return accuracy;
	}

	public double getDistance() {
		return distance;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Copies only latitude, longitude, accuracy and time, and distance and status keep their
	 * previous values.
	 */
	public void setLocation(Location updateLocation) {
		setLatitude(updateLocation.getLatitude());
		setLongitude(updateLocation.getLongitude());
		setAccuracy(updateLocation.getAccuracy());
		setTime(updateLocation.getTime());
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
