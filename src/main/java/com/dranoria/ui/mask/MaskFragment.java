/*
 * An overlay page with an empty page name: it inflates the mask layout, and a tap anywhere on its
 * root view finishes the hosting activity, which closes the mask.
 */
package com.dranoria.ui.mask;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;

public class MaskFragment extends BaseFragment {
	@Override
	public String getPageName() {
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mask_activity_ui, container,
				false);
    	((RelativeLayout)rootView.findViewById(R.id.maskRoot)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity() is called at tap time, so the fragment must still be attached.
				getActivity().finish();
			}
    		
    	});
		
    	return rootView;
	}

}
