/*
 * Opens plain files and assets and builds paths under the app's private files directory and its
 * "pa" subfolder. Each helper returns null or false on null arguments, and opening a missing file
 * or asset also gives null, so callers check results instead of catching exceptions.
 * copyAssetToFile chains openAsset into saveStream and reuses the asset path as the target file
 * name. Streams returned by openFile and openAsset belong to the caller, who must close them.
 */
package com.tormerio.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * Returns null for a null path or a file that does not exist. Otherwise it returns a buffered
	 * stream the caller must close.
	 */
	public static InputStream openFile(String path) {
		InputStream is = null;
		if(path==null)
			return is;
		Logger.logDebug("ihsfilemanager", "read file path is:"+path);
		File file = new File(path);				
		if(file.exists())
		{
			try
			{
				is = new BufferedInputStream(new FileInputStream(file));
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();				
			}			
		}
		return is;
	}
	
	/**
	 * Returns <filesDir>/pa/ with a trailing slash, creating the folder if it is absent. mkdir
	 * makes one level only, which is enough because getFilesDir already exists.
	 */
	public static String getPaDir(Context ctx) {
		StringBuffer sb = new StringBuffer();
		sb.append(ctx.getFilesDir());
		sb.append("/pa/");
		File lFile = new File(sb.toString());
		if (!lFile.exists()) {
			lFile.mkdir();
		}
		return sb.toString();
	}
	
	/**
	 * The asset is written under the same relative name, in filesDir or in its pa folder. No
	 * result is returned, so callers can confirm the copy with fileExists or paFileExists.
	 */
	public static void copyAssetToFile(Context ctx, String assetPath,
			boolean paFolder) {
		if (ctx == null || assetPath == null)
			return;

		InputStream inStream = FileUtils.openAsset(ctx,
				assetPath);
		if (inStream != null) {
			FileUtils.saveStream(ctx, assetPath,
					inStream, paFolder);
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Looks directly in filesDir, not in the pa folder; paFileExists covers that folder.
	 */
	public static boolean fileExists(Context ctx, String fileName) {
		boolean isExisted = false;
		if (ctx == null || fileName == null)
			return isExisted;
		StringBuffer buf = new StringBuffer();
		buf.append(ctx.getFilesDir());
		buf.append("/");
		buf.append(fileName);
		File lFile = new File(buf.toString());
		if (null != lFile && lFile.exists()) {
			isExisted = true;
		}
		return isExisted;
	}
	
	
	/**
	 * Overwrites any existing file of the same name. The input stream is read to its end but not
	 * closed, so the caller still owns it, as copyAssetToFile shows.
	 */
	public static boolean saveStream(Context ctx, String fileName, InputStream is, boolean paFolder) {
		boolean result = false;
		if(ctx==null || fileName==null || is ==null)
			return result;
		
		StringBuffer buf = new StringBuffer();
		FileOutputStream output;
		buf.append(ctx.getFilesDir());
		if(paFolder)
			buf.append("/pa/");
		File lFile = new File(buf.toString());
		if(!lFile.exists()) {
	    	lFile.mkdir();
		}
		File f = new File(buf.toString(),fileName);		
		Logger.logDebug("ihsfilemanager", "create file path is:"+f.getPath());
		try 
        {
			output = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int bytes_read=-1;
			// A failing read is printed and the loop reads again; only a return of -1 ends it. A
			// failing write ends the save with false.
			do {
				try {
					bytes_read = is.read(buffer);
				} 
				catch (Exception e) {
					// read bytes error.
					e.printStackTrace();
					continue;
				} 	
				// A read that returns 0 bytes writes nothing and loops again.
				if ( bytes_read > 0 ) {
					output.write(buffer, 0, bytes_read);
				}
			} while (bytes_read != -1);
			
			output.flush();
			output.close();
        } catch ( Exception e ) {
			e.printStackTrace();
			return result;
		}  
		// Reaching here means every chunk was written and the file was closed, so the method
		// reports true.
		Logger.logDebug("ihsfilemanager", "saved file size is:"+f.length());
		result = true;
		return result;
	}
	
	public static boolean paFileExists(Context ctx, String fileName) {
		boolean isExisted = false;
		if (ctx == null || fileName == null)
			return isExisted;
		StringBuffer buf = new StringBuffer();
		buf.append(ctx.getFilesDir());
		buf.append("/pa/");
		buf.append(fileName);
		File lFile = new File(buf.toString());
		if (null != lFile && lFile.exists()) {
			isExisted = true;
		}
		return isExisted;
	}
	
	/**
	 * The test is case-sensitive and returns true for null. For example, "a.plist" gives false,
	 * while "a.PLIST" and "a.xml" give true.
	 */
	public static boolean isNotPlistFile(String fileName) {
		if (fileName == null || !fileName.endsWith(".plist")) {
			return true;
		}

		return false;
	}
	
	/**
	 * Builds the path only. Unlike getPaDir, it neither checks nor creates the folder.
	 */
	public static String getPaFilePath(Context ctx, String fileName) {
		String path = null;
		if (ctx == null || fileName == null)
			return path;
		StringBuffer buf = new StringBuffer();
		buf.append(ctx.getFilesDir());
		buf.append("/pa/");
		buf.append(fileName);
		path = buf.toString();
		return path;
	}
	
	public static String getFilePath(Context ctx, String fileName) {
		String result = null;
		if (ctx == null || fileName == null)
			return result;

		StringBuffer buf = new StringBuffer();
		buf.append(ctx.getFilesDir());
		buf.append("/");
		buf.append(fileName);
		result = buf.toString();
		return result;
	}
	
	/**
	 * A missing asset raises IOException, which is printed, and the method returns null.
	 */
	public static InputStream openAsset(Context ctx, String assetFile) {
		InputStream is = null;
		if(ctx==null || assetFile==null)
			return is;

		AssetManager am = ctx.getAssets();
		try {
			is = am.open(assetFile);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		return is;
	}
}
