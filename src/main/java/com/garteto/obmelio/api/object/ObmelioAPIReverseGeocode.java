/*
 * Looks up at most one address for a location's latitude and longitude through the platform
 * Geocoder in the given locale; an IOException from the lookup reaches the caller.
 */
package com.garteto.obmelio.api.object;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ObmelioAPIReverseGeocode{

	private static final String TAG = "ObmelioAPIReverseGeocode";

	public static List<Address> reverseGeocoder(Context context,Location location,Locale locale) throws IOException{

		double lat = location.getLatitude();
		double lng = location.getLongitude();

		Geocoder geocoder = new Geocoder(context, locale);
		List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
		return addresses;
	}
}
