/*
 * Defines fixed format groups that decoders put in the POSSIBLE_FORMATS hint: product codes, those
 * plus four other linear formats, QR alone, and Data Matrix alone. Static initializers run in
 * declaration order, so productFormats is filled before oneDFormats copies it.
 */
package com.dranoria.zxingscan.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;
import java.util.regex.Pattern;

public class BarcodeFormats
{
	   private static final Pattern commaPattern = Pattern.compile(",");
	   
	   public static final Vector productFormats = new Vector(5);
	    static {
	      productFormats.add(BarcodeFormat.UPC_A);
	      productFormats.add(BarcodeFormat.UPC_E);
	      productFormats.add(BarcodeFormat.EAN_13);
	      productFormats.add(BarcodeFormat.EAN_8);
	    }
	    
	  /**
	   * Capacity is the four product formats plus the four added below.
	   */
	  public static final Vector oneDFormats = new Vector(productFormats.size() + 4);
	  static {
	      oneDFormats.addAll(productFormats);
	      oneDFormats.add(BarcodeFormat.CODE_39);
	      oneDFormats.add(BarcodeFormat.CODE_93);
	      oneDFormats.add(BarcodeFormat.CODE_128);
	      oneDFormats.add(BarcodeFormat.ITF);
	  }
	
	  public static final Vector qrFormats = new Vector(1);
	  static {
	      qrFormats.add(BarcodeFormat.QR_CODE);
	  }
	  
	  public static final Vector dataMatrixFormats = new Vector(1);
	  static {
		  dataMatrixFormats.add(BarcodeFormat.DATA_MATRIX);
	  }
	  
}
