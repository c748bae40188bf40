/*
 * A mutable holder for an address, a city name and coordinates, with no checks on any value;
 * longtitude is spelled that way in its getter and setter names.
 */
package com.zaldario.app.local;

/**
 * Last known location kept in the "user" preferences by LocalData.
 */
public class UserLocation {
	private String address;
	private String cityName;
	/**
	 * Both coordinates are 0.0 until set.
	 */
	private double latitude;
	private double longtitude;

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getCityName() { return cityName; }
	public void setCityName(String cityName) { this.cityName = cityName; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongtitude() { return longtitude; }
	public void setLongtitude(double longtitude) { this.longtitude = longtitude; }
}
