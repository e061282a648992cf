package com.dranoria.barcode.search;

import com.dranoria.commons.enums.AvailabilityStatus;

/**
 * Holds one store result. String fields start empty, numeric fields start at 0, and availability
 * is null until set.
 */
public class StoreInfo {

	/** The source name. */
	String source = "";

	/** The address of store. */
	String address = "";

	/** The phone of store. */
	String phone = "";

	/** The distance to this store. */
	float distance;

	/** Longitude of store. */
	float lng;

	/** Latitude of store. */
	float lat;

	/** Availability of product in this store. */
	AvailabilityStatus availability;

	/** The Google place reference of this store. */
	String googlePlaceReference = "";

	/** The store title for online store. */
	String onlineTitle = "";

	/** The store count. */
	int storeCount;

	/**
	 * Gets the address.
	 * 
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Gets the availability.
	 * 
	 * @return the availability
	 */
	public AvailabilityStatus getAvailability() {
		// Null unless setAvailability was called.
		return availability;
	}

	/**
	 * Gets the distance.
	 * 
	 * @return the distance
	 */
	public float getDistance() {
		// 0 until set; the unit is whatever the producer stores.
		return distance;
	}

	/**
	 * Gets the google place reference.
	 * 
	 * @return the google place reference
	 */
	public String getGooglePlaceReference() {
		return googlePlaceReference;
	}

	/**
	 * Gets the lat.
	 * 
	 * @return the lat
	 */
	public float getLat() {
		return lat;
	}

	/**
	 * Gets the lng.
	 * 
	 * @return the lng
	 */
	public float getLng() {
		return lng;
	}

	/**
	 * Gets the online title.
	 * 
	 * @return the online title
	 */
	public String getOnlineTitle() {
		// SuccessRunnable stores each whole store list in localResults under the first store's
		// online title. Lists that share a title therefore replace each other.
		return onlineTitle;
	}

	/**
	 * Gets the phone.
	 * 
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * Gets the source.
	 * 
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Gets the store count.
	 * 
	 * @return the store count
	 */
	public int getStoreCount() {
		return storeCount;
	}

	/**
	 * Sets the address.
	 * 
	 * @param address
	 *            the new address
	 */
	public void setAddress(String address) {
		// Setters store the value as given, null included, so a field that starts empty can later
		// return null.
		this.address = address;
	}

	/**
	 * Sets the availability.
	 * 
	 * @param availability
	 *            the new availability
	 */
	public void setAvailability(AvailabilityStatus availability) {
		this.availability = availability;
	}

	/**
	 * Sets the distance.
	 * 
	 * @param distance
	 *            the new distance
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * Sets the google place reference.
	 * 
	 * @param googlePlaceReference
	 *            the new google place reference
	 */
	public void setGooglePlaceReference(String googlePlaceReference) {
		this.googlePlaceReference = googlePlaceReference;
	}

	/**
	 * Sets the lat.
	 * 
	 * @param lat
	 *            the new lat
	 */
	public void setLat(float lat) {
		this.lat = lat;
	}

	/**
	 * Sets the lng.
	 * 
	 * @param lng
	 *            the new lng
	 */
	public void setLng(float lng) {
		this.lng = lng;
	}

	/**
	 * Sets the online title.
	 * 
	 * @param onlineTitle
	 *            the new online title
	 */
	public void setOnlineTitle(String onlineTitle) {
		this.onlineTitle = onlineTitle;
	}

	/**
	 * Sets the phone.
	 * 
	 * @param phone
	 *            the new phone
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Sets the source.
	 * 
	 * @param source
	 *            the new source
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Sets the store count.
	 * 
	 * @param storeCount
	 *            the new store count
	 */
	public void setStoreCount(int storeCount) {
		this.storeCount = storeCount;
	}
}
