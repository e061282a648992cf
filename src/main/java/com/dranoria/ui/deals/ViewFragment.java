/*
 * Wraps an already built View as a fragment. newInstance stores the view, and onCreateView hands
 * it back instead of inflating one. A view can have only one parent, so it is first detached from
 * any previous parent, which lets the same view be shown again when the fragment's view is
 * recreated.
 */
package com.dranoria.ui.deals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.util.Logger;

public class ViewFragment extends Fragment {
	
	public static ViewFragment newInstance(View view) {
		ViewFragment fragment = new ViewFragment();
		fragment.view = view;
		return fragment;
	}
	
	public View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logDebug("OUTPUT", "viewfragment onCreateview entered");
		// With no view set, null is returned and the fragment has no UI.
		if(view == null) {
			return view;
		}
		
		// detach the view from its previous parent before handing it out again
		if( view.getParent() != null) {
			Logger.logDebug("OUTPUT", "viewfragment removing parent");
			((ViewGroup)view.getParent()).removeView(view);
			Logger.logDebug("OUTPUT", "viewfragment parent removed");
		}
        return view;
    }
    
    
}
