/*
 * Reverse-geocodes a Location with the given locale and returns the country name of the first
 * matching address.
 */
package com.garteto.obmelio.api.request;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.garteto.obmelio.api.object.ObmelioAPIReverseGeocode;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import unnamed.nolog;

/**
 * 座標情報を元にその座標の国名を取得します
 */
public class ObmelioAPILocationInfo
{
	/**
	 * ログキャットT付き
	 */
	private static final String TAG = ObmelioAPILocationInfo.class.getSimpleName();


	/**
	 * 座標情報を元にその座標の国名を取得します
	 * <p>
	 * 住所が取得できない場合: nullが返ります
	 * 
	 * @param context
	 *            android.content.Context
	 * @param latitudeLongitude
	 *            Location
	 * @param defaultLocale
	 *            取得に使うLocale
	 * @return 国名
	 * @throws IOException
	 *             サービス不能の場合
	 */
	public static String getLocationCountryName(Context context, Location latitudeLongitude, Locale defaultLocale) throws IOException
	{
		String locationCountryName = null;
		ObmelioAPIReverseGeocode reverseGeocode = new ObmelioAPIReverseGeocode();
		// An IOException from the lookup is not caught here and reaches the caller.
		List<Address> addressList = reverseGeocode.reverseGeocoder(context, latitudeLongitude, defaultLocale);
		// An empty list yields null; otherwise only the first address is used, and its country
		// name may itself be null.
		if (!addressList.isEmpty())
		{
			locationCountryName = addressList.get(0).getCountryName();
			String msg = "LocationCountryName: " + locationCountryName;
			nolog.isLoggingEnabled();
		} //end if
		return locationCountryName;
	}


}
