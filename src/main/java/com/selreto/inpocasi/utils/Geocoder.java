/*
 * Thin wrapper that forwards reverse-geocoding requests to a platform geocoder created for the
 * given context.
 */
package com.selreto.inpocasi.utils;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocoding through the platform's geocoder.
 */
public class Geocoder {

	private final android.location.Geocoder geocoder;

	public Geocoder(Context context) {
		geocoder = new android.location.Geocoder(context);
	}

	/**
	 * Passes the call through unchanged, so a failure of the platform service reaches the caller
	 * as an IOException.
	 */
	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		return geocoder.getFromLocation(latitude, longitude, maxResults);
	}
}
