package com.garteto.obmelio.api.object;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.nolog;

public class ObmelioAPIRequestWebServiceAPI{

	private final String TAG = getClass().getSimpleName();

	/**
	 * Also prefixes the SOAP action built in writeItemList.
	 */
	private final String NAMESPACE = "http://music.example/";
	private final String URL = "http://music.example/api/ViewDataWebService.asmx";
	private final String REQUEST_PARAM = "enumgenre";

	public ObmelioAPIRequestWebServiceAPI(){}

	/**
	 * Returns null on a missing file, an I/O error or any runtime error; an empty file makes
	 * readLine return null and replaceAll throw, which also ends in null.
	 */
	public String[][] readItemList(Context context,String fileName,int rowNum){

		FileInputStream fis = null;
		BufferedReader br;
		String resultStr;
		String replaceResult;
		String[] brsplit;
		String[] replaceSplit;
		String[][] resultData = null;
		try{
			fis = context.openFileInput(fileName);
			br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			resultStr = br.readLine();

			// Turn every "; key=" separator into ";;" so the fields can be split
			replaceResult = resultStr.replaceAll("; [a-zA-Z]*=", ";;");
			br.close();

			String logStr= "replaceResult="+replaceResult;nolog.isLoggingEnabled();

			brsplit = replaceResult.split("; \\}");
			replaceSplit = new String[rowNum];
			String[][] itemData = new String[brsplit.length][rowNum];

			for(int i=0;i<brsplit.length;i++){
				int n = brsplit[i].indexOf("https://");
				if(n != -1){
					replaceSplit = brsplit[i].substring(n).split(";;");
				}else{
					replaceSplit = new String[0];
				}
				// A row with more fields than rowNum throws ArrayIndexOutOfBoundsException, caught
				// below as RuntimeException, so the whole table becomes null.
				for(int j=0;j<replaceSplit.length;j++){
					itemData[i][j] = replaceSplit[j];
				}
			}
			return itemData;

		}catch(FileNotFoundException e){
			e.printStackTrace();
			String logStr= TAG+": FileNotFoundException: "+e;nolog.isLoggingEnabled();
			return resultData;
		}catch(IOException e){
			e.printStackTrace();
			String logStr= TAG+": IOException: "+e;nolog.isLoggingEnabled();
			return resultData;
		}catch(RuntimeException e){
			e.printStackTrace();
			String logStr= TAG+": RuntimeException: "+e;nolog.isLoggingEnabled();
			return resultData;
		}finally{
			// Covers paths that throw before br.close runs.
			if(fis != null){
				try{
					fis.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * requestNum is sent as the value of the enumgenre parameter, and connectTime goes to
	 * HttpTransportSE as its timeout.
	 */
	public void writeItemList(Context context,String methodName,String requestNum,int connectTime,String filename){

		FileOutputStream fos;
		BufferedWriter bw;
		final String SOAP_ACTION = NAMESPACE + methodName;


		try{
			SoapObject soapObject = new SoapObject(NAMESPACE, methodName);

			PropertyInfo propInfo = new PropertyInfo();
			propInfo.setName(REQUEST_PARAM);
			propInfo.setValue(requestNum);
			propInfo.setNamespace(NAMESPACE);
			soapObject.addProperty(propInfo);

			SoapSerializationEnvelope envelope = 
				new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(soapObject);

			HttpTransportSE httpTransport = new HttpTransportSE(URL,connectTime);
			httpTransport.call(SOAP_ACTION, envelope);

			// readItemList depends on the layout of this string form: fields separated by "; key="
			// and items closed by "; }".
			String resultStr = envelope.getResponse().toString();

			// Written beside the list and renamed over it, so a reader never opens a list that
			// another writer of the same list has just emptied.
			File tmp = File.createTempFile(filename, null, context.getFilesDir());
			fos = new FileOutputStream(tmp);
			try{
				bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
				bw.write(resultStr);

				bw.flush();
				bw.close();
			}finally{
				fos.close();
			}
			tmp.renameTo(context.getFileStreamPath(filename));

		}catch(SoapFault e ){
			e.printStackTrace();
			String logStr= TAG+": SoapFault: "+e;nolog.isLoggingEnabled();
		}catch(XmlPullParserException e){
			e.printStackTrace();
			String logStr= TAG+": XmlPullParserException: "+e;nolog.isLoggingEnabled();
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			String logStr= TAG+": SocketTimeoutException: "+e;nolog.isLoggingEnabled();
		}catch(FileNotFoundException e){
			e.printStackTrace();
			String logStr= TAG+": FileNotFoundException: "+e;nolog.isLoggingEnabled();
		}catch(IOException e){
			e.printStackTrace();
			String logStr= TAG+": IOException: "+e;nolog.isLoggingEnabled();
		}catch(Exception e){
			e.printStackTrace();
			String logStr= TAG+": Exception: "+e;nolog.isLoggingEnabled();
		}
	}

}
