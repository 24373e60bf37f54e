package com.garteto.obmelio.api.object;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.nolog;

public class ObmelioAPIObjectFileManager {

	private static final String TAG = "ObmelioAPIOFManager";

	/**
	 * Reads one Java-serialized object from the app's private file. Returns null when the file is
	 * missing or cannot be deserialized, so every caller must check for null.
	 */
	public static Object readObjectFile(Context context,String filename){
		Object obj = null;

		try{
			FileInputStream fis = context.openFileInput(filename);
			try{
				ObjectInputStream ois = new ObjectInputStream(fis);
				obj = ois.readObject();
				ois.close();
			}finally{
				fis.close();
			}

		}catch(FileNotFoundException e){
			String logStr= "FileNotFoundException: "+e;nolog.isLoggingEnabled();
			e.printStackTrace();
		} catch (Exception e) {
			String logStr= "Read Exception Error :"+e;nolog.isLoggingEnabled();
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Replaces the whole private file. Errors are only logged, so the caller gets no sign of
	 * failure.
	 */
	public static void writeObjectFile(Context context,Serializable obj,String filename){
		try{
			// Written beside the file and renamed over it, so a reader never opens a file that
			// another writer of it has just emptied.
			File tmp = File.createTempFile(filename, null, context.getFilesDir());
			FileOutputStream fos = new FileOutputStream(tmp);
			try{
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(obj);
				oos.close();
			}finally{
				fos.close();
			}
			tmp.renameTo(context.getFileStreamPath(filename));
		}catch(Exception e){
			String logStr= "Write Exception Error :"+e;nolog.isLoggingEnabled();
			e.printStackTrace();
		}
	}

}
