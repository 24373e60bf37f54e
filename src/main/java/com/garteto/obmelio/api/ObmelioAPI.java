/*
 * Gives callers one object through which they reach the obmelio request helpers. Each factory
 * method builds a new wrapper object. Each wrapper method passes its arguments, in the same order,
 * to the static method of the same name on a class in the request package, and returns that
 * method's result untouched. Nothing here validates, converts, caches or catches, so null
 * arguments, empty results and declared exceptions all travel straight through to the caller. The
 * wrappers declare no fields, so anything linking a write method to its matching get method lives
 * in the request classes.
 */
package com.garteto.obmelio.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.garteto.obmelio.api.request.ObmelioAPIBuildInformation;
import com.garteto.obmelio.api.request.ObmelioAPIDebugTools;
import com.garteto.obmelio.api.request.ObmelioAPIDownloadImageFile;
import com.garteto.obmelio.api.request.ObmelioAPIInstallAppList;
import com.garteto.obmelio.api.request.ObmelioAPILocationInfo;
import com.garteto.obmelio.api.request.ObmelioAPIObmelioDirectContentsList;
import com.garteto.obmelio.api.request.ObmelioAPISupportCountryList;
import com.garteto.obmelio.api.request.ObmelioAPIeonkyoMusicItemList;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;

/**
 * Every factory below returns a new instance on each call. The inner classes declare no fields, so
 * repeated calls give interchangeable objects, and keeping one around only saves the allocation.
 */
public class ObmelioAPI {
	
	public BuildInformation buildInformation(){
    	return new BuildInformation();
    }

	public DebugTools debugTools(){
    	return new DebugTools();
    }
	
	public DownloadImageFile downloadImageFile(){
		return new DownloadImageFile();
	}
	
	public InstallAppList installAppList(){
		return new InstallAppList();
	}
	
	public ParseContentsList parseContentsList(){
    	return new ParseContentsList();
    }
	
	public LocationInfo locationInfo(){
		return new LocationInfo();
	}
	
	public SupportCountryList supportCountryList(){
		return new SupportCountryList();
	}
	
	public ViewDataWebService viewDataWebService(){
    	return new ViewDataWebService();
    }
	
	private final String TAG = ObmelioAPI.class.getSimpleName();
	
	/**
	 * The inner classes are non-static, so they are created through an ObmelioAPI instance, for
	 * example new ObmelioAPI().debugTools().
	 */
	public class DebugTools{
		
		/**
		 * Timer and interval pass through unchanged to ObmelioAPIDebugTools.
		 */
		public void nativeMemoryInfo(Timer timer, int interval){
			ObmelioAPIDebugTools.nativeMemoryInfo(timer, interval);
		}
		
		public void dalvikMemoryInfo(Timer timer, int interval){
			ObmelioAPIDebugTools.dalvikMemoryInfo(timer, interval);
		}
	}
	
	/**
	 * Covers the five list kinds handled by ObmelioAPIeonkyoMusicItemList. Each kind has a write
	 * method that takes a country code and a count, and a get method that takes only the country
	 * code. Neither the code's format nor the count's sign is checked before forwarding.
	 */
	public class ViewDataWebService {

    	public void writeNewReleases(Context context,String country_code_iso3166,int get_count){
    		ObmelioAPIeonkyoMusicItemList.writeNewReleases(context, country_code_iso3166, get_count);
    	}
    	
    	public void writeBanner(Context context,String country_code_iso3166,int get_count){
    		ObmelioAPIeonkyoMusicItemList.writeBanner(context,country_code_iso3166,get_count);
    	}

    	public void writeAlbumBanner(Context context,String country_code_iso3166,int get_count){
    		ObmelioAPIeonkyoMusicItemList.writeAlbumBanner(context,country_code_iso3166,get_count);
    	}

    	public void writeSingleRanking(Context context,String country_code_iso3166,int get_count){
    		ObmelioAPIeonkyoMusicItemList.writeSingleRanking(context, country_code_iso3166, get_count);
    	}

    	public void writeAlbumRanking(Context context,String country_code_iso3166,int get_count){
    		ObmelioAPIeonkyoMusicItemList.writeAlbumRanking(context, country_code_iso3166, get_count);
    	}
    	
    	/**
    	 * The getters return the helper's two-dimensional String array as is, so a null or empty
    	 * result reaches the caller unchanged. No count is passed to the getters, so the number of
    	 * rows is decided by the helper.
    	 */
    	public String[][] getNewReleases(Context context,String country_code_iso3166){
    		return ObmelioAPIeonkyoMusicItemList.getNewReleases(context,country_code_iso3166);
    	}

    	public String[][] getBanner(Context context,String country_code_iso3166){
    		return ObmelioAPIeonkyoMusicItemList.getBanner(context,country_code_iso3166);
    	}

    	public String[][] getAlbumBanner(Context context,String country_code_iso3166){
    		return ObmelioAPIeonkyoMusicItemList.getAlbumBanner(context,country_code_iso3166);
    	}
    	public String[][] getSingleRanking(Context context,String country_code_iso3166){
    		return ObmelioAPIeonkyoMusicItemList.getSingleRanking(context,country_code_iso3166);
    	}

    	public String[][] getAlbumRanking(Context context,String country_code_iso3166){
    		return ObmelioAPIeonkyoMusicItemList.getAlbumRanking(context,country_code_iso3166);
    	}
    }
	
	/**
	 * Uses the same write and get pairing as ViewDataWebService, but forwards to
	 * ObmelioAPIObmelioDirectContentsList and takes no country code or count, so the Context is
	 * the only input.
	 */
	public class ParseContentsList{

    	public void writePickup(Context context){
    		ObmelioAPIObmelioDirectContentsList.writePickup(context);
    	}
    	
    	public void writeCollaboration(Context context){
    		ObmelioAPIObmelioDirectContentsList.writeCollaboration(context);
    	}
    	
    	public void writePickupWidget(Context context){
    		ObmelioAPIObmelioDirectContentsList.writePickupWidget(context);
    	}
    	
    	public void writeOutletRanking(Context context){
    		ObmelioAPIObmelioDirectContentsList.writeOutletRanking(context);
    	}

    	public String[][] getPickup(Context context){
    		return ObmelioAPIObmelioDirectContentsList.getPickup(context);
    	}

    	public String[][] getCollaboration(Context context){
    		return ObmelioAPIObmelioDirectContentsList.getCollaboration(context);
    	}

    	public String[][] getPickupWidget(Context context){
    		return ObmelioAPIObmelioDirectContentsList.getPickupWidget(context);
    	}
    	
    	public String[][] getOutletRanking(Context context){
    		return ObmelioAPIObmelioDirectContentsList.getOutletRanking(context);
    	}
    }
	
	/**
	 * The short overload passes only the path and checkNumber. The long overload also passes
	 * target width and height, rotation and bRoundCode. Both return the helper's Bitmap, null
	 * included, without scaling or recycling it here.
	 */
	public class DownloadImageFile{
    	
    	public Bitmap getBitmapImage(String imgPath,int checkNumber){
    		return ObmelioAPIDownloadImageFile.getBitmapImage(imgPath,checkNumber);
    	}
    	
    	public Bitmap getBitmapImage(String imgPath,int msize_w,int msize_h,int rotate,int checkNumber,boolean bRoundCode){
    		return ObmelioAPIDownloadImageFile.getBitmapImage(imgPath, msize_w, msize_h, rotate, checkNumber,bRoundCode);
    	}
    }
	
	/**
	 * These methods also forward plf_app_id, and the write method takes a housekeeping int as
	 * well. Both the write and the get declare Exception, so callers must catch it or rethrow it.
	 */
	public class InstallAppList{
    	
    	/**
    	 * Any exception from ObmelioAPIInstallAppList reaches the caller unwrapped.
    	 */
    	public void writeInstallAppList(Context context,String country_code_iso3166,String plf_app_id,int housekeeping) throws Exception {
    		ObmelioAPIInstallAppList.writeInstallAppList(context, country_code_iso3166, plf_app_id,housekeeping);
    	}
    	
    	public String[][] getInstallAppList(Context context,String plf_app_id) throws Exception {
    		return ObmelioAPIInstallAppList.getInstallAppList(context,plf_app_id);
    	}
    	
    	/**
    	 * Needs no Context: the app id and type are forwarded, and the helper's String is returned
    	 * as is.
    	 */
    	public String getAppListReleaseVersion(String plf_app_id,int type){
    		return ObmelioAPIInstallAppList.getAppListReleaseVersion(plf_app_id,type);
    	}
    }
	
	/**
	 * Follows the InstallAppList pattern: the write method takes an app id, a search word and a
	 * housekeeping int, the get method takes only the app id, and both declare Exception.
	 */
	public class SupportCountryList{
		
		/**
		 * Any exception from ObmelioAPISupportCountryList reaches the caller unwrapped.
		 */
		public void writeSupportCountryList(Context context,String plf_app_id,String searchWord,int housekeeping) throws Exception{
			ObmelioAPISupportCountryList.writeSupportCountryList(context, plf_app_id, searchWord, housekeeping);
		}

		public String[][] getSupportCountryList(Context context,String plf_app_id) throws Exception{
			return ObmelioAPISupportCountryList.getSupportCountryList(context,plf_app_id);
		}
	}
	
	/**
	 * The only method forwards the Context, Location and Locale to ObmelioAPILocationInfo
	 * unchanged.
	 */
	public class LocationInfo{
		
		/**
		 * IOException from ObmelioAPILocationInfo reaches the caller unchanged.
		 */
		public String getLocationCountryName(Context mContext,Location mLocation,Locale l) throws IOException{
			return ObmelioAPILocationInfo.getLocationCountryName(mContext,mLocation,l);
		}
	}
	
	/**
	 * Both checks pass the model string on as given, with no trimming or case folding done here,
	 * and return the helper's boolean.
	 */
	public class BuildInformation{
		
		public boolean checkModelTypeReborn(String mModel){
			return ObmelioAPIBuildInformation.checkModelTypeReborn(mModel);
		}

		public boolean checkModelTypeGemini(String mModel){
			return ObmelioAPIBuildInformation.checkModelTypeGemini(mModel);
		}
	}
}
