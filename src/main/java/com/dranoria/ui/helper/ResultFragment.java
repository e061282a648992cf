/*
 * Shows one scanned code's decoded fields and the actions offered for its type. setResult turns a
 * ParsedResult into a list of entry maps and a QrType, and fills the menu labels. onCreateView
 * reads both of those, so setResult must run first; it binds the list to an adapter and the click
 * listeners, and for location results it reads the coordinates and shows a map instead of the
 * list. A chosen menu label comes back through onTitleChanged, which branches on the type and then
 * on the exact label text. The helper listeners in this package read resultList and resultType,
 * and write copyText and copyDialog.
 */
package com.dranoria.ui.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.EmailShare;
import com.dranoria.commons.util.IntentHelper;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.VCardWriter;
import com.dranoria.parsed.ParsedResult;
import com.dranoria.parsed.QrResultParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultFragment extends BaseFragment {
	private ResultAdapter resultAdapter;
	private TextView titleView;
	private ListView resultListView;
	private View rootView;
	private MapView mapView;
	/**
	 * Decides the menu, the click behaviour and whether the map shows; the click listeners read it
	 * directly.
	 */
	QrType resultType;
	/**
	 * Instance state from onCreateView, passed to mapView.onCreate both there and when a location
	 * action is chosen.
	 */
	private Bundle savedState;
	/**
	 * Holds the map; it is hidden for every type except location, and shown only when mapView
	 * exists.
	 */
	RelativeLayout mapWrapper;
	/**
	 * Labels returned by getMenuItems for any index; null until populateSubMenu matches a type.
	 */
	private String[] subMenuItems;
	private int subMenuCount = 0;
	public boolean needsRefresh = true;
	
	/**
	 * Each entry is a Map whose "keyname" value names the key that holds that row's data, e.g.
	 * {keyname=tel, tel=...}; the code across these files reads rows this way.
	 */
	ArrayList resultList = null;
	
	/**
	 * Row text chosen by a long press, which CopyItemClickListener puts on the clipboard.
	 */
	String copyText = null;
	/**
	 * Long-press pop-up; it is dismissed after a copy and on refreshUi.
	 */
	Dialog copyDialog = null;
	/**
	 * Leaves mapView null when Play services are missing or the lookup throws, so every later map
	 * call checks for null first.
	 */
	private void initMapView()
	{
		if (!ScannerUtils.isGooglePlayServicesInstalled()) {
			mapView = null;
		} else {
			try {
				mapView = (MapView) rootView.findViewById(R.id.map_view);
			} 
			catch (Exception e) {
				mapView = null;
			}
		}
	}

	@Override
	public String getPageName() {
		return "QR Code Details";
	}

	/**
	 * Must run before the view is created; it also rebuilds the menu labels for the new type.
	 */
	public void setResult(ParsedResult result) {
		resultList = result.buildEntries();
		resultType = result.barcodeType;
		populateSubMenu();
	}

	@Override
	public void onSearch(
			String newText) {

	}

	@Override
	public String[] getMenuItems(int index)
	{
		// Returns the same array whatever index is asked for.
		return this.subMenuItems;
	}

	@Override
	public void onTitleChanged(
			String changedTitle)
	{
		Log.d("DDD", "The sub menu content is " + changedTitle);
		// Each branch compares against the label strings set in populateSubMenu; an unknown label
		// or type does nothing.
		if (resultType == QrType.QR_EMAIL) {

			// Copy puts every entry on the clipboard as one key/value string, not just a single
			// row.
			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			} else if (changedTitle.equals("Create New Contact")) {
				IntentHelper.createContactEmail(resultList);
			} else if (changedTitle.equals("Add to Existing Contact")) {
				IntentHelper.editContactEmail(resultList);
			} else if (changedTitle.equals("Send Email")) {
				EmailShare.shareEmailFields(resultList);
			}
		} else if (resultType == QrType.QR_MESSAGE) {
			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			} else if (changedTitle.equals("Send Email")) {
				// Shares the raw scanned text held by the activity rather than the parsed entries.
				EmailShare.shareText(((MainActivity) getActivity()).qr_source_code);
			} else if(changedTitle.equals("Create New Contact")){
				IntentHelper.createContactPhone(resultList);
			}else if(changedTitle.equals("Add to Existing Contact")){
				IntentHelper.editContactPhone(resultList);
			}else if(changedTitle.equals("Send SMS")){
				IntentHelper.composeSms(resultList);
			}

		} else if (resultType == QrType.QR_PHONENUMBER) {
			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			} else if (changedTitle.equals("Send SMS")) {
				
				// Scans all rows and keeps the last non-null "tel" value; with rows tel=A, name=X,
				// tel=B it ends as B.
				String tel = null;
				for(int i=0;i<resultList.size();i++){
					tel = ((Map)resultList.get(i)).get("tel") != null ? (String)((Map)resultList.get(i)).get("tel") : tel;
				}
				
				// No SMS is composed when no row carries a number.
				if(tel != null)
				{
					// Wraps the number as a single entry in the same keyname shape, keyed "to",
					// for composeSms.
					ArrayList tellist = new ArrayList();
					Map telmap = new HashMap();
					telmap.put("keyname", "to");
					telmap.put("to",tel);
					tellist.add(telmap);
					IntentHelper.composeSms(tellist);		
				}
			} else if(changedTitle.equals("Create New Contact")){
				IntentHelper.createContactPhone(resultList);
			}else if(changedTitle.equals("Add to Existing Contact")){
				IntentHelper.editContactPhone(resultList);
			}else if(changedTitle.equals("Call")){
				IntentHelper.dialPhone(resultList);
			}

		} else if (resultType == QrType.QR_EMAILADDRESS) {

			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			} else if(changedTitle.equals("Create New Contact")){
				IntentHelper.createContactEmail(resultList);
			}else if(changedTitle.equals("Add to Existing Contact")){
				IntentHelper.editContactEmail(resultList);
			}else if (changedTitle.equals("Send Email")) {
				
				// Same last-match scan as for tel, here over "email".
				String email = null;
				for(int i=0;i<resultList.size();i++){
					email = ((Map)resultList.get(i)).get("email") != null ? (String)((Map)resultList.get(i)).get("email") : email; 
				}
				
				EmailShare.shareEmail(email);
			}

		} else if (resultType == QrType.QR_URL) {

			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			}else if (changedTitle.equals("Send Email")) {
				EmailShare.shareText(((MainActivity) getActivity()).qr_source_code);
			}else if(changedTitle.equals("Send SMS")){
				
				// Takes the last row with a "url" value; nothing is sent if there is none.
				String url = null;
				for(int i=0;i<resultList.size();i++){
					url = ((Map)resultList.get(i)).get("url") != null ? (String)((Map)resultList.get(i)).get("url") : url; 
				}
				
				if(url != null)
					IntentHelper.shareViaSms(url);
				
			}else if(changedTitle.equals("Open")){
				
				String url = null;
				for(int i=0;i<resultList.size();i++){
					url = ((Map)resultList.get(i)).get("url") != null ? (String)((Map)resultList.get(i)).get("url") : url; 
				}
				
				if(url != null)
				{
					// Opening a link moves to another fragment through the activity's jump manager
					// instead of starting an external intent.
					FragmentJumpTarget target = new FragmentJumpTarget();
					target.url = url;
					((MainActivity) getActivity()).fragJumpMgr.jumpTo(target);
				}
			}
		}  else if (resultType == QrType.QR_CONTACT) {
			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			}
			else if (changedTitle.equals("Send Email")) {
				// Writes the raw scanned contact text to a file on external storage, then shares
				// that file as an attachment.
				String path = Environment.getExternalStorageDirectory() + "/BarcodeScanner/contact.vcard";
				VCardWriter.writeToFile(path, ((MainActivity) getActivity()).qr_source_code);
				EmailShare.shareFile(path, "contact.vcard");
				
			}
			else if(changedTitle.equals("Add New Contact")){
				IntentHelper.createContactDetails(resultList);
			}else if(changedTitle.equals("Add to Existing Contact")){
				IntentHelper.editContactDetails(resultList);
			}
		} else if (resultType == QrType.QR_VCALENDAR) {
			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			}
			else if (changedTitle.equals("Send Email")) {
				EmailShare.shareText(((MainActivity) getActivity()).qr_source_code);
			}else if(changedTitle.equals("Add to Calendar")){
				IntentHelper.editCalendarEvent(resultList);
			}
		}
		else if (resultType == QrType.QR_TEXT) {

			if (changedTitle.equals("Send Email")) {

				// Text results keep their content in the first row under "Text"; both actions are
				// skipped when the list is empty or that key is absent.
				if(resultList.size() > 0 && ((Map)resultList.get(0)).get("Text") != null)
					EmailShare.shareText((String)((Map)resultList.get(0)).get("Text"));
			}
			else if (changedTitle.equals("Send SMS")) {
				if(resultList.size() > 0 && ((Map)resultList.get(0)).get("Text") != null)
					IntentHelper.shareViaSms((String)((Map)resultList.get(0)).get("Text"));
			}else if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Returns before the clipboard is touched when there are no rows; a copy still
				// includes every row, not only the first.
				if(resultList.size() == 0)
					return;
				if(((Map)resultList.get(0)).get("Text") != null)
					clipboard.setText(ScannerUtils.buildKeyValueString(resultList));
			}
		}
		else if (resultType == QrType.QR_EVENT) {
			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			}
			else if (changedTitle.equals("Send Email")) {
				EmailShare.shareText(((MainActivity) getActivity()).qr_source_code);
			}else if(changedTitle.equals("Add to Calendar")){
				IntentHelper.editCalendarEvent(resultList);
			}
		}
		else if(resultType == QrType.QR_LOCATION){
			if (changedTitle.equals("Copy")) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard
						.setText(ScannerUtils.buildKeyValueString(resultList));
			}else if (changedTitle.equals("Send Email")) {
				// Parses the raw source again to get numeric coordinates, so latitude 51.5 and
				// longitude -0.12 give geo:51.5,-0.12.
				QrResultParser parser = new QrResultParser();
				parser.parse(((MainActivity) getActivity()).qr_source_code);
				EmailShare.shareText("geo:"+parser.result.latitude+","+parser.result.longitude);
			}else if (changedTitle.equals("Send SMS")) {
				QrResultParser parser = new QrResultParser();
				parser.parse(((MainActivity) getActivity()).qr_source_code);
				IntentHelper.shareViaSms("geo:"+parser.result.latitude+","+parser.result.longitude);
			}
			
			// Runs for any label on a location result: the list is hidden and, if a map exists, it
			// is shown and started again with the saved state.
			resultListView.setVisibility(View.GONE);
			if(mapView != null)
			{
				mapWrapper.setVisibility(View.VISIBLE);
				mapView.setVisibility(View.VISIBLE);
				mapView.onCreate(savedState);
				mapView.onResume();
			}			
		}
	}

	@Override
	public int getMenuId() {
		return 0;
	}

	@Override
	public String[] getActions() {
		return null;
	}

	@Override
	public int[] getIconIds() {
		return null;
	}

	@Override
	public int getTitleRes() {
		return 1;
	}

	/**
	 * One action-bar icon, the more button, for this page.
	 */
	@Override
	public int[] getIds() {
		return new int[] { R.drawable.navigationbar_more_button };
	}

	/**
	 * Going back from this page closes the side menu, marks the history fragment to restore its
	 * state, and jumps to it as the home fragment; it goes through AppUtils.currentActivity rather
	 * than getActivity().
	 */
	@Override
	public void popFragment() {
		((MainActivity) AppUtils.currentActivity).slidingMenuFragment.closeMenu();
		((MainActivity) AppUtils.currentActivity).history_fragment.restoreRequested = true;
		((MainActivity) AppUtils.currentActivity).fragJumpMgr
				.jumpTo(((MainActivity) AppUtils.currentActivity).history_fragment,
						FragmentType.HomeFragment);

	}

	@Override
	public void onPrepare() {
		// Only location results show the map again when the page is prepared.
		if (resultType == QrType.QR_LOCATION){
			if(mapView != null)
			{
				mapWrapper.setVisibility(View.VISIBLE);
				mapView.setVisibility(View.VISIBLE);
			}
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.logDebug("OUTPUT", "enter qrresultFragment onCreateView");
		resultAdapter = new ResultAdapter(this);
		
		savedState = savedInstanceState;
		
		rootView = inflater.inflate(R.layout.qrcoderesult, container, false);
		resultListView = (ListView) rootView.findViewById(R.id.qrcode_result_listview);
		titleView = (TextView) rootView.findViewById(R.id.qr_result_titleview);
		// Needs resultType already set by setResult.
		titleView.setText(ScannerUtils.toDisplayName(resultType));
		titleView.setTypeface(ScannerUtils.tertiaryTypeface);
		resultListView.setAdapter(resultAdapter);

		// Short taps run a type-specific action; long presses open the copy pop-up.
		resultListView.setOnItemClickListener(new ResultItemClickListener(this));
		resultListView.setOnItemLongClickListener(new ResultItemLongClickListener(this));
		
		mapWrapper = (RelativeLayout) rootView.findViewById(R.id.mapViewWrapper);

		// Location results try to show a map; every other type hides the map and shows the list.
		if(resultType == QrType.QR_LOCATION)
		{
			this.initMapView();
			if(mapView != null)
			{				
				// extract latitude and longitude from the result entries
				double lat = 0;
				// Both coordinates start at 0, so a missing lat or lng row leaves that coordinate
				// at 0.
				double lng = 0;
				// Every row is parsed, but only rows whose keyname is lat or lng change a
				// coordinate.
				Iterator it = resultList.iterator();
				while(it.hasNext()){
					Map entry = (Map)it.next();
					String keyName = (String)entry.get("keyname");
					// Looks up the row's value through its keyname.
					String location = (String) entry.get(keyName);
					Logger.logDebug("OUTPUT", "location:"+location);
					//try to locate latitude and longitude
				      Pattern pattern = 
				    		   Pattern.compile("([+-]?(\\d+\\.)?\\d+)");
				      Matcher matcher = pattern.matcher(location);	
				      // When the text holds no number, 360.0 is kept; that fails the range check
				      // below, so the error dialog shows instead of a marker.
				      String data = "360.0";
				      // Takes the first signed decimal in the text: "lat: -33.86 S" gives -33.86,
				      // and "12.34.56" gives 12.34.
				      if (matcher.find())
				       {
				    	  data = matcher.group();
				    	  Logger.logDebug("OUTPUT", "found location data:"+data);
				       }
				      
				      if(keyName.equals("lat"))//latitude
				     	 lat = Double.valueOf(data);
				      else if(keyName.equals("lng"))//longitude
				         lng = Double.valueOf(data);
				}
				
				// The map replaces the list, and its lifecycle then runs onCreate before onResume,
				// the order MapView requires.
				mapWrapper.setVisibility(View.VISIBLE);
				resultListView.setVisibility(View.GONE);
				mapView.onCreate(savedState);
				mapView.onResume();
				
				try{
					// The maps library is initialised before any marker or camera call; if it
					// throws, the stack trace is printed and no marker is added.
					MapsInitializer.initialize(getActivity());
				
					// Both coordinates are checked against ±180, so a value of 200 in either one
					// shows the error dialog, whose OK button does nothing.
					if(lat > 180 || lat < -180 || lng > 180 || lng < -180)
					{
						new AlertDialog.Builder(getActivity())
						.setTitle("Location Error")
						.setMessage("QR code contains an invalid geo-location, which cannot be shown on the map").setPositiveButton("OK", new NoOpDialogClickListener(this))
                        .show();
					}else{
						// Adds one marker and centres the camera on it at zoom 12.
						mapView.getMap().addMarker(new MarkerOptions().position(new LatLng(lat,lng)).title("position: lat:"+lat+",lng:"+lng));
						mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 12f));
					}
				}catch(GooglePlayServicesNotAvailableException e)
				{
					e.printStackTrace();
				}
			}
		}
		else {
			Logger.logDebug("OUTPUT", "setting mapview visiblity");
			// mapView is looked up only on the location path, hence the null check that follows.
			mapWrapper.setVisibility(View.GONE);
			
			if(mapView != null)
			{
				Logger.logDebug("OUTPUT", "mapview gone");
				mapView.setVisibility(View.GONE);
			}
			
			resultListView.setVisibility(View.VISIBLE);
		}
		
		return rootView;
	}

	@Override
	public void onResume() {
		// Shows the action bar every time the page resumes.
		super.onResume();
		
		((MainActivity)getActivity()).getSupportActionBar().show();
	}

	@Override
	public void refreshUi() {
		super.refreshUi();
		// Closes a copy pop-up that is still open when the UI is refreshed.
		if(copyDialog != null)
			copyDialog.dismiss();
	}


	public void populateSubMenu() {

		// The label text here must match the comparisons in onTitleChanged; a type not listed
		// leaves the previous labels in place.
		if (resultType == QrType.QR_EMAIL) {
			subMenuCount = 4;
			subMenuItems = new String[4];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Create New Contact";
			subMenuItems[2] = "Add to Existing Contact";
			subMenuItems[3] = "Send Email";
		} else if (resultType == QrType.QR_MESSAGE) {
			subMenuCount = 5;
			subMenuItems = new String[5];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Send SMS";
			subMenuItems[2] = "Send Email";
			subMenuItems[3] = "Create New Contact";
			subMenuItems[4] = "Add to Existing Contact";
		} else if (resultType == QrType.QR_PHONENUMBER) {
			subMenuCount = 5;
			subMenuItems = new String[5];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Call";
			subMenuItems[2] = "Send SMS";
			subMenuItems[3] = "Create New Contact";
			subMenuItems[4] = "Add to Existing Contact";

		} else if (resultType == QrType.QR_EMAILADDRESS) {
			subMenuCount = 4;
			subMenuItems = new String[4];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Send Email";
			subMenuItems[2] = "Create New Contact";
			subMenuItems[3] = "Add to Existing Contact";
		} else if (resultType == QrType.QR_URL) {
			subMenuCount = 4;
			subMenuItems = new String[4];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Open";
			subMenuItems[2] = "Send Email";
			subMenuItems[3] = "Send SMS";
		} else if (resultType == QrType.QR_CONTACT) {
			subMenuCount = 4;
			subMenuItems = new String[4];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Add New Contact";
			subMenuItems[2] = "Add to Existing Contact";
			subMenuItems[3] = "Send Email";

		} else if(resultType == QrType.QR_VCALENDAR) {
			subMenuCount = 3;
			subMenuItems = new String[3];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Add to Calendar";
			subMenuItems[2] = "Send Email";
		}else if (resultType == QrType.QR_TEXT) {
			subMenuCount = 3;
			subMenuItems = new String[3];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Send Email";
			subMenuItems[2] = "Send SMS";
		}
		else if (resultType == QrType.QR_EVENT) {
			subMenuCount = 3;
			subMenuItems = new String[3];
			subMenuItems[0] = "Copy";
			subMenuItems[1] = "Add to Calendar";
			subMenuItems[2] = "Send Email";
		}
		else if (resultType == QrType.QR_LOCATION) {
			subMenuCount = 2;
			subMenuItems = new String[3];
			subMenuItems[0] = "Copy";			
			subMenuItems[1] = "Send Email";
			subMenuItems[2] = "Send SMS";
		}
	}

	public void resetRefreshFlag() {
		needsRefresh = true;
	}
	
	/**
	 * Hides the map container, and the map itself when one exists, without showing the list again.
	 */
	public void hideMap()
	{
		mapWrapper.setVisibility(View.GONE);
		if(mapView != null)
		{
			Logger.logDebug("OUTPUT", "mapview gone");
			mapView.setVisibility(View.GONE);
		}
	}
	
}
