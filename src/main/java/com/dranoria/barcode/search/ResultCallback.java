package com.dranoria.barcode.search;

import java.util.ArrayList;

/**
 * Receives save outcomes and barcode scan, selection, deletion and history-load events.
 */
public interface ResultCallback {
	public void onSaveResult(String message, boolean isSaved);
	public void onBarcodeScanned(BarcodeSearch barcode);
	public void onBarcodeSelected(BarcodeSearch barcode);
	public void onBarcodeDeleted(BarcodeSearch barcode);
	public void onHistoryLoaded(ArrayList result);
}
