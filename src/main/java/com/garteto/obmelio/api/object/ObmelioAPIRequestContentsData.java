/*
 * Fetches one of four shop XML feeds and caches its items in a private file, then turns that file
 * back into string tables by column index. writeObmelioDirectContentsData picks a feed by
 * category, builds one ObmelioAPISerializData per Anchor tag and hands the list to
 * ObmelioAPIObjectFileManager.writeObjectFile under fileName. The four get methods read that same
 * file back through readObjectFile and copy chosen getters into a table with one row per item and
 * rowNum columns. A write for a file name must therefore come before any read of it, and reader
 * and writer must agree on the name.
 */
package com.garteto.obmelio.api.object;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import unnamed.nolog;

/**
 * Downloads the shop XML feeds into a serialized list of ObmelioAPISerializData, then reads that
 * list back as string tables.
 */
public class ObmelioAPIRequestContentsData{

	/**
	 * Fixed feed addresses, one per category; only writeObmelioDirectContentsData reads them.
	 */
	private static final String COLLABORATION_URL = "http://shop.example/app_rank/collabo.xml";
	private static final String OUTLET_RANKING_URL = "http://shop.example/app_rank/outlet.xml";
	private static final String PICKUP_URL = "http://shop.example/app_rank/pickup.xml";
	private static final String PICKUP_WIDGET_URL = "http://shop.example/app_rank/pickup_widget.xml";

	/**
	 * Switch keys for writeObmelioDirectContentsData; the category argument must equal one of
	 * these exactly, because a string switch is case-sensitive.
	 */
	private static final String CATEGORY_COLLABORATION = "Collaboration";
	private static final String CATEGORY_OUTLET = "OutletRanking";
	private static final String CATEGORY_PICKUP = "Pickup";
	private static final String CATEGORY_PICKUP_WIDGET = "PickupWidget";

	private static final String TAG = "ObmelioAPIRequestContentsData";

	/**
	 * Columns are filled by index: 0 link URL, 1 image URL, 2 model name, 3 product name; any
	 * column from 4 up stays null. With rowNum 2 only link and image are copied, and a negative
	 * rowNum throws NegativeArraySizeException.
	 */
	public String[][] getObmelioDirectCollaborationData(Context context,String fileName,int rowNum){
		ObmelioAPIObjectFileManager omanager = new ObmelioAPIObjectFileManager();
		ArrayList<ObmelioAPISerializData> oDataList;
		String[][] collaborationData;

		Object object = omanager.readObjectFile(context,fileName);

		// readObjectFile logs its own errors and returns null, so a missing or unreadable file
		// ends here.
		if(object == null){
			return null;
		}
		// The file must hold the ArrayList written by writeObmelioDirectContentsData. Any other
		// object type throws ClassCastException here.
		oDataList = (ArrayList<ObmelioAPISerializData>)object;
		// An empty cached list, such as one written for a feed with no Anchor tags, also gives
		// null, the same as a missing file.
		if(oDataList.isEmpty()){
			return null;
		}else{
			collaborationData = new String[oDataList.size()][rowNum];
			// Equals rowNum; indexing row 0 is safe because the list has at least one item here.
			int collaborationSize = collaborationData[0].length;
			for(int i=0;i<collaborationData.length;i++){
				for(int j=0;j<collaborationSize;j++){
					switch (j) {
					case 0:
						collaborationData[i][j] = oDataList.get(i).getLinkUrl();
						break;
					case 1:
						collaborationData[i][j] = oDataList.get(i).getImageUrl();
						break;
					case 2:
						collaborationData[i][j] = oDataList.get(i).getModelName();
						break;
					case 3:
						collaborationData[i][j] = oDataList.get(i).getProductName();
						break;
					}
				}
			}
		}
		return collaborationData;
	}

	/**
	 * Column layout differs from the collaboration table: 0 link, 1 image, 2 product name, 3
	 * genre, 4 brand, 5 rank. For example, rowNum 6 fills all six columns and rowNum 4 drops brand
	 * and rank.
	 */
	public String[][] getObmelioDirectOutletRankingData(Context context,String fileName,int rowNum){
		ObmelioAPIObjectFileManager omanager = new ObmelioAPIObjectFileManager();
		ArrayList<ObmelioAPISerializData> oDataList;
		String[][] outletRankingData;

		Object object = omanager.readObjectFile(context, fileName);

		if(object == null){
			return null;
		}
		oDataList = (ArrayList<ObmelioAPISerializData>)object;
		if(oDataList.isEmpty()){
			return null;
		}else{
			outletRankingData = new String[oDataList.size()][rowNum];
			int outletRankingSize = outletRankingData[0].length;
			for(int i=0;i<outletRankingData.length;i++){
				for(int j=0;j<outletRankingSize;j++){
					switch (j) {
					case 0:
						outletRankingData[i][j] = oDataList.get(i).getLinkUrl();
						break;
					case 1:
						outletRankingData[i][j] = oDataList.get(i).getImageUrl();
						break;
					case 2:
						outletRankingData[i][j] = oDataList.get(i).getProductName();
						break;
					case 3:
						outletRankingData[i][j] = oDataList.get(i).getGenreName();
						break;
					case 4:
						outletRankingData[i][j] = oDataList.get(i).getBrandName();
						break;
					case 5:
						outletRankingData[i][j] = oDataList.get(i).getRank();
						break;
					}
				}
			}
		}
		return outletRankingData;
	}

	/**
	 * Pickup items carry only link and image, so columns 0 and 1 are the only ones filled and any
	 * further columns stay null.
	 */
	public String[][] getObmelioDirectPickupData(Context context,String fileName,int rowNum){
		ObmelioAPIObjectFileManager omanager = new ObmelioAPIObjectFileManager();
		ArrayList<ObmelioAPISerializData> oDataList;
		String[][] outletRankingData;

		Object object = omanager.readObjectFile(context, fileName);

		if(object == null){
			return null;
		}
		oDataList = (ArrayList<ObmelioAPISerializData>)object;
		if(oDataList.isEmpty()){
			return null;
		}else{
			outletRankingData = new String[oDataList.size()][rowNum];
			int outletRankingSize = outletRankingData[0].length;
			for(int i=0;i<outletRankingData.length;i++){
				for(int j=0;j<outletRankingSize;j++){
					switch (j) {
					case 0:
						outletRankingData[i][j] = oDataList.get(i).getLinkUrl();
						break;
					case 1:
						outletRankingData[i][j] = oDataList.get(i).getImageUrl();
						break;
					}
				}
			}
		}
		return outletRankingData;
	}

	/**
	 * Same two-column layout as the pickup table, but read from whichever file the widget feed was
	 * cached under.
	 */
	public String[][] getObmelioDirectPickupWidgetData(Context context,String fileName,int rowNum){
		ObmelioAPIObjectFileManager omanager = new ObmelioAPIObjectFileManager();
		ArrayList<ObmelioAPISerializData> oDataList;
		String[][] outletRankingData;

		Object object = omanager.readObjectFile(context, fileName);

		if(object == null){
			return null;
		}
		oDataList = (ArrayList<ObmelioAPISerializData>)object;
		if(oDataList.isEmpty()){
			return null;
		}else{
			outletRankingData = new String[oDataList.size()][rowNum];
			int outletRankingSize = outletRankingData[0].length;
			for(int i=0;i<outletRankingData.length;i++){
				for(int j=0;j<outletRankingSize;j++){
					switch (j) {
					case 0:
						outletRankingData[i][j] = oDataList.get(i).getLinkUrl();
						break;
					case 1:
						outletRankingData[i][j] = oDataList.get(i).getImageUrl();
						break;
					}
				}
			}
		}
		return outletRankingData;
	}

	/**
	 * Blocks the calling thread on the network fetch. Each feed item becomes one list entry, and
	 * the list replaces the file only when the whole switch finishes; on a caught I/O error
	 * nothing is written and any earlier file is kept.
	 */
	public void writeObmelioDirectContentsData(Context context,String category,String fileName){
		ObmelioAPIObjectFileManager omanager = new ObmelioAPIObjectFileManager();
		ObmelioAPISerializData oData;

		ArrayList<ObmelioAPISerializData> oDataList = new ArrayList<ObmelioAPISerializData>();


		try{
			switch (category) {
			case CATEGORY_COLLABORATION:
				// Every feed is parsed with the XML parser: jsoup's HTML parser turns <Image>
				// into <img>, which leaves no Image tags to read.
				Document doc =
					Jsoup.connect(COLLABORATION_URL).parser(Parser.xmlParser()).get();
				Elements elements = doc.select("Collaboration");
				Elements elementsItem = elements.select("Item");
				for(Element element:elements){
					// Anchor tags set the item count; the i-th Image, ModelName and ProductName
					// tags are paired with the i-th Anchor. If any of those tags has fewer matches
					// than Anchor, get(i) throws IndexOutOfBoundsException, which none of the
					// catch clauses below handles.
					int loopnum = element.getElementsByTag("Anchor").size();
					for(int i=0;i<loopnum;i++){
						oData = new ObmelioAPISerializData();
						oData.setLinkUrl(element.getElementsByTag("Anchor").get(i).text());
						oData.setImageUrl(element.getElementsByTag("Image").get(i).text());
						oData.setModelName(element.getElementsByTag("ModelName").get(i).text());
						oData.setProductName(element.getElementsByTag("ProductName").get(i).text());
						oDataList.add(oData);
					}
				}

				break;
			case CATEGORY_OUTLET:
				Document odoc = 
					Jsoup.connect(OUTLET_RANKING_URL).parser(Parser.xmlParser()).get();
				Elements oelements = odoc.select("OutletRanking");
				Elements oelementsItem = oelements.select("Item");
				for(Element element:oelements){
					int loopnum = element.getElementsByTag("Anchor").size();
					for(int i=0;i<loopnum;i++){
						oData = new ObmelioAPISerializData();
						oData.setLinkUrl(element.getElementsByTag("Anchor").get(i).text());
						oData.setImageUrl(element.getElementsByTag("Image").get(i).text());
						// Outlet items also take rank, brand and genre, which the outlet table
						// reads back as columns 5, 4 and 3.
						oData.setRank(element.getElementsByTag("Rank").get(i).text());
						oData.setBrandName(element.getElementsByTag("BrandName").get(i).text());
						oData.setProductName(element.getElementsByTag("ProductName").get(i).text());
						oData.setGenreName(element.getElementsByTag("GenreName").get(i).text());
						oDataList.add(oData);
					}
				}
				break;
			case CATEGORY_PICKUP:
				Document pdoc =
					Jsoup.connect(PICKUP_URL).parser(Parser.xmlParser()).get();
				// Pickup items hold only Anchor and Image, so only link and image URLs are stored.
				Elements pelements = pdoc.select("Pickup");
				Elements pelementsItem = pelements.select("Item");
				for(Element element:pelements){
					int loopnum = element.getElementsByTag("Anchor").size();
					for(int i=0;i<loopnum;i++){
						oData = new ObmelioAPISerializData();
						oData.setLinkUrl(element.getElementsByTag("Anchor").get(i).text());
						oData.setImageUrl(element.getElementsByTag("Image").get(i).text());
						oDataList.add(oData);
					}
				}
				break;
			case CATEGORY_PICKUP_WIDGET:
				Document pwdoc =
					Jsoup.connect(PICKUP_WIDGET_URL).parser(Parser.xmlParser()).get();
				// The widget feed is read by the same "Pickup" tag name, not by its category name.
				Elements pwelements = pwdoc.select("Pickup");
				Elements pwelementsItem = pwelements.select("Item");
				for(Element element:pwelements){
					int loopnum = element.getElementsByTag("Anchor").size();
					for(int i=0;i<loopnum;i++){
						oData = new ObmelioAPISerializData();
						oData.setLinkUrl(element.getElementsByTag("Anchor").get(i).text());
						oData.setImageUrl(element.getElementsByTag("Image").get(i).text());
						oDataList.add(oData);
					}
				}
				break;
			}
			// An unmatched category reaches here with an empty list, which replaces the file and
			// makes the readers return null.
			omanager.writeObjectFile(context, oDataList, fileName);
		}catch(MalformedURLException e){
			e.printStackTrace();
			String logStr= "MalformedURLException: "+e;nolog.isLoggingEnabled();
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			String logStr= "SocketTimeoutException: "+e;nolog.isLoggingEnabled();
		}catch(IOException e){
			e.printStackTrace();
			String logStr= "IOException: "+e;nolog.isLoggingEnabled();
		}

	}

}
