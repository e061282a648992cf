/*
 * Handles a tap on the local store button by checking two conditions in order. First location must
 * be enabled, then the device's country code must be supported for local search. Only when both
 * pass does it open a local store fragment, handing it both the local results map and the online
 * results map. Otherwise it shows a warning dialog whose ok button only dismisses it.
 */
package com.dranoria.ui.detail;

import android.app.AlertDialog;
import android.view.View;

import com.dranoria.MainActivity;
import com.dranoria.barcode.LocalStoreFormatter.LocalStoreFormatter;
import com.dranoria.commons.util.ScannerUtils;

class LocalStoreClickListener implements View.OnClickListener {
final ProductDetailFragment fragment;

	LocalStoreClickListener(ProductDetailFragment productDetailFragment) {
		this.fragment = productDetailFragment;
	}
	
	@Override
	public void onClick(View arg0) {
	if(ScannerUtils.locationEnabled){
		if(LocalStoreFormatter.isLocalStoreSupported(ScannerUtils.getCountryCode())){
			LocalStoreFragment localResultFragment = new LocalStoreFragment();
			localResultFragment.resultsBySource = fragment.scanResult.localResults;
			localResultFragment.productsBySource = fragment.scanResult.onlineResults;
			((MainActivity) fragment.getActivity()).fragJumpMgr.jumpTo(localResultFragment);
		}
		else{
			// Reached only when location is enabled but the country code is not supported.
			new AlertDialog.Builder(fragment.getActivity()).setTitle("warn").setMessage("Local search in your region is not supported yet. More countries will be added soon.").setPositiveButton("ok", null).show();
		}
	}
	else
	{
		//location service popup
		new AlertDialog.Builder(fragment.getActivity()).setTitle("warn").setMessage("Location service must be enabled in order to perform local store search. Please go to Settings > Location Service, and enable location service for this app.").setPositiveButton("ok", null).show();
	}
}

	
}
