package com.dranoria.history2;

import android.graphics.Bitmap;

import com.tormerio.util.AppUtils;
import com.dranoria.parsed.ParsedResult;
import com.dranoria.parsed.QrResultParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class HistoryItem {
	
	public String text = null;
	public String filePath = null;
	
	public ParsedResult parsed = null;

	
	public HistoryItem(String text, Bitmap image) {
		this.text = text;
		
		QrResultParser parser = new QrResultParser();
		parser.parse(text);
		parsed = parser.result;
		
		// Only the second of the minute, 0 to 59, so the same text saved in the same second maps
		// to the same file.
		int second = Calendar.getInstance().get(Calendar.SECOND);
		
		// The name holds the text's hash, since a text of up to 500 characters passes the file-name
		// limit. Example: text "a/b" at second 7 gives the files dir plus "/717234.png".
		filePath = AppUtils.appContext.getFilesDir() + "/" + second + Integer.toHexString(text.hashCode()) + ".png";
		File file = new File(filePath);
        // Write failures are only logged; filePath stays set even when no image was written.
        try {
        	file.createNewFile();        	
        	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
    		image.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Wraps an image already stored at filePath; nothing is written to disk.
	 */
	public HistoryItem(String text, String filePath) {
		this.text = text;
		this.filePath = filePath;
		
		QrResultParser parser = new QrResultParser();
		parser.parse(text);
		parsed = parser.result;
	}

}
