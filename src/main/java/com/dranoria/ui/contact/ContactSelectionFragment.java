/*
 * Loads one contact from the contacts provider and lets the user pick one of its phone numbers,
 * e-mail addresses or web addresses as a QR input value. setInputType sets the wanted type and the
 * helper that receives the choice. loadContact fills pairs with header groups (name, organization)
 * and items with the selectable values for that type. onCreateView builds the screen from them.
 * Every entry is a Map whose "keyname" names the key holding its value. Tapping a row hands that
 * value to the helper and pops this fragment.
 */
package com.dranoria.ui.contact;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.helper.QrInputHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ContactSelectionFragment extends BaseFragment {
	public View rootView;
	private ListView listView;
	/**
	 * Header groups in the order they are added: the name group, then the organization group. Each
	 * is a Pair of a label and a list of key maps.
	 */
	public Vector pairs = new Vector();
	/**
	 * These are the selectable entries for the current type. ContactItemAdapter and the click
	 * listener index it by row position.
	 */
	public ArrayList items = new ArrayList();
	/**
	 * Decides which data loadContact collects and which heading is shown. Any other value,
	 * including null, collects no selectable items.
	 */
	public QrType type = null;
	public LayoutInflater inflater = null;
	public QrInputHelper helper = null;
	private LinearLayout infoLayout;
	private TextView typeText;
	private ContactItemAdapter adapter;
	
	@Override
	public String getPageName() {
		return "ContactSelection";
	}	
	
	/**
	 * Reads the contact row behind uri, then queries its name, organization and type-specific data
	 * rows by that contact's _ID. Both lists are cleared first, so a second call replaces the
	 * previous contact rather than adding to it.
	 */
	public void loadContact(Uri uri) { 

		Cursor cursor = AppUtils.appContext.getContentResolver().query(uri, null, null, null, null);	
		String id;
		// Only the first row of the contact query is used. Its _ID and HAS_PHONE_NUMBER drive
		// everything below.
		cursor.moveToFirst();
		
		items.clear();
		pairs.clear();
		
		id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		
		// Selects only the structured-name data rows that belong to this contact.
		String where = ContactsContract.Data.MIMETYPE + " = ?" + " AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
        String whereParameters[] = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id};
        Cursor name = AppUtils.appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

        // With the "" defaults, a contact with no name row still yields three entries with empty
        // values. Only a row whose column is null sets a field to null, and that field is then
        // skipped below.
        String firstName = "";
        String lastName = "";
        String middleName = "";
        // The rows come sorted by given name, and each pass overwrites the fields. So with several
        // name rows, the last one in ascending given-name order wins.
        while (name.moveToNext()) {
          middleName = name.getString(name.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
          lastName = name.getString(name.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
          firstName = name.getString(name.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        }
        name.close();
        
        ArrayList nameFields = new ArrayList();
        HashMap map;
            
        if (firstName != null) {
            map = new HashMap();
            map.put("keyname", "firstName");
            map.put("firstName", firstName);
            nameFields.add(map);
        }
        
        if (middleName != null) {
            map = new HashMap();
            map.put("keyname", "middleName");
            map.put("middleName", middleName);
            nameFields.add(map);
        }
        
        if (lastName != null) {
            map = new HashMap();
            map.put("keyname", "lastName");
            map.put("lastName", lastName);
            nameFields.add(map);
        }
        
        // The name group is added only if at least one field survived the null checks.
        if (nameFields.size() > 0) {
        	pairs.add(new Pair("Name", nameFields));
        }
		
		// Fetches company and title for each organization data row of this contact.
		Cursor cur = AppUtils.appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Organization.COMPANY,          
	            ContactsContract.CommonDataKinds.Organization.TITLE },
	            ContactsContract.Data.CONTACT_ID + "=?" + " AND "
	            + ContactsContract.Data.MIMETYPE + "='"
	            + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
	            + "'", new String[] { String.valueOf(id) }, null);
		
	    if (cur.moveToFirst()) {
	       	ArrayList hashList  = new ArrayList();
	        
	        // Every organization row adds two entries, "org" and "title", even when the column is
	        // null. For example, company "X" with no title gives rows "org: X" and "title" with an
	        // empty value.
	        do {
	                String company = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
	                String title = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
	                HashMap hashMap = new HashMap();
	            	hashMap.put("keyname", "org");
	            	hashMap.put("org", company);
	            	hashList.add(hashMap);
	            	hashMap = new HashMap();
	            	hashMap.put("keyname", "title");
	            	hashMap.put("title", title);
	            	hashList.add(hashMap);	                
	        } while (cur.moveToNext());
	        if (hashList.size() > 0) {
	        	pairs.add(new Pair("Org", hashList));
	        }
	    }
		
		if (type == QrType.QR_PHONENUMBER || type == QrType.QR_MESSAGE) {
			
			// The contact row's flag is checked first, so contacts without numbers skip the phone
			// query.
			if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
				
				cur = AppUtils.appContext.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);

			   	if (cur.moveToFirst()) {
			        do {
			        	Integer phoneType = cur.getInt(cur.getColumnIndex(Phone.TYPE));            //获得电话号码的类型代码
			        	String phNum = cur.getString(cur.getColumnIndex(Phone.NUMBER));             //获得电话号码
			        	String label = cur.getString(cur.getColumnIndex(Phone.LABEL));
			            // getTypeLabel returns the standard name for a known type, or the row's
			            // own label for a custom type.
			            String phTypeName = (String) Phone.getTypeLabel(AppUtils.appContext.getResources(), phoneType, label);  //获得电话号码类型

			    		HashMap hashMap = new HashMap();
			    		// The label is lower-cased and used as both keyname and key, so "Mobile"
			    		// shows as "mobile". Two numbers of the same type become two separate
			    		// maps, so both stay selectable.
			    		hashMap.put("keyname", phTypeName.toLowerCase());
			    		hashMap.put(phTypeName.toLowerCase(), phNum);
			    		items.add(hashMap);
			        } while (cur.moveToNext());
			    }
			}	
		} else if (type == QrType.QR_EMAILADDRESS || type == QrType.QR_EMAIL) {
		
		
			cur = AppUtils.appContext.getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + id, null, null);
		
			if (cur.moveToFirst()) {
		        do {
		        	Integer eType = cur.getInt(cur.getColumnIndex(Email.TYPE));
		        	String label = cur.getString(cur.getColumnIndex(Email.LABEL));
		        	String email = cur.getString(cur.getColumnIndex(Email.DATA));  
		        
		            String emTypeName = (String) Email.getTypeLabel(AppUtils.appContext.getResources(), eType, label);                        //获得Email类型名

		    		HashMap hashMap = new HashMap();
		    		// Unlike phone labels, e-mail labels keep their original case.
		    		hashMap.put("keyname", emTypeName);
		    		hashMap.put(emTypeName, email);
		    		items.add(hashMap);		
		        } while (cur.moveToNext());
		    }
			
		} else if (type == QrType.QR_URL) {
			// Only the URL column is fetched, restricted to this contact's website rows.
			cur = AppUtils.appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Website.URL},
					ContactsContract.CommonDataKinds.Website.CONTACT_ID + " = " + id + " AND " + ContactsContract.Data.MIMETYPE + "='" +
					ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'", null, null);
			if (cur.moveToFirst()) {
				 do {
					String url = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
					HashMap hashMap = new HashMap();
					hashMap.put("keyname", "url");
					hashMap.put("url",  url);
					items.add(hashMap);
				 } while (cur.moveToNext());
			}
			cur.close();
		}
	 	
	}	
	/**
	 * The helper is used by the row click listener, so it must be set before the user can tap a
	 * row.
	 */
	public void setInputType(QrType type, QrInputHelper helper) {
		this.type = type;
		this.helper = helper;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept because setupViews inflates header rows after this method returns.
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.qrinput_selection, container, false);
		listView = (ListView) rootView.findViewById(R.id.qrgen_addfromcontact_listview);
		infoLayout = (LinearLayout) rootView.findViewById(R.id.qrgen_addfromcontact_layout);
		typeText = (TextView) rootView.findViewById(R.id.contact_type_string); 
		setupViews();
		return rootView;
	}
	
	/**
	 * Attaches the adapter, renders at most the first two groups of pairs as header blocks in
	 * infoLayout, installs the row click handler and sets the heading. pairs and type are read
	 * only here, so groups added later are not drawn until the view is rebuilt.
	 */
	public void setupViews() {
		adapter = new ContactItemAdapter(this);
		listView.setAdapter(adapter);
		if (pairs.size() > 0) {
			View itemLayout = inflater.inflate(R.layout.qrinput_select_item, null);
			TextView textTitle = (TextView) itemLayout.findViewById(R.id.contact_name_string);
			textTitle.setTypeface(ScannerUtils.tertiaryTypeface);
			LinearLayout subLayout = (LinearLayout) itemLayout.findViewById(R.id.qr_contact_sub_info);
			// The Pair's second element is the list of key maps; each one becomes one label/value
			// sub-row.
			ArrayList arrays = (ArrayList) ((Pair) pairs.get(0)).second;
			for (int i = 0; i < arrays.size(); i++) {
				RelativeLayout subItem = (RelativeLayout) inflater.inflate(R.layout.qrgen_contactinput, null);
				TextView textType = (TextView) subItem.findViewById(R.id.qr_info_type);
				TextView textContent = (TextView) subItem.findViewById(R.id.qr_info_content);
				textType.setTypeface(ScannerUtils.tertiaryTypeface);
				textContent.setTypeface(ScannerUtils.tertiaryTypeface);
				String key = (String) ((Map) arrays.get(i)).get("keyname");
				String value = (String) ((Map) arrays.get(i)).get(key);				
				textType.setText(key);
				textContent.setText(value);
				subLayout.addView(subItem);
			}
			
			// The title is fixed text rather than the Pair's own label.
			textTitle.setText("Name");
			infoLayout.addView(itemLayout);
		} 
		
		if (pairs.size() > 1) {
			View itemLayout = inflater.inflate(R.layout.qrinput_select_item, null);
			TextView textTitle = (TextView) itemLayout.findViewById(R.id.contact_name_string);
			textTitle.setTypeface(ScannerUtils.tertiaryTypeface);
			LinearLayout subLayout = (LinearLayout) itemLayout.findViewById(R.id.qr_contact_sub_info);

			ArrayList arrays = (ArrayList) ((Pair) pairs.get(1)).second;
			for (int i = 0; i < arrays.size(); i++) {
				RelativeLayout subItem = (RelativeLayout) inflater.inflate(R.layout.qrgen_contactinput, null);
				TextView textType = (TextView) subItem.findViewById(R.id.qr_info_type);
				TextView textContent = (TextView) subItem.findViewById(R.id.qr_info_content);
				textType.setTypeface(ScannerUtils.tertiaryTypeface);
				textContent.setTypeface(ScannerUtils.tertiaryTypeface);
				String key = (String) ((Map) arrays.get(i)).get("keyname");
				String value = (String) ((Map) arrays.get(i)).get(key);				
				textType.setText(key);
				textContent.setText(value);
				subLayout.addView(subItem);
			}
			textTitle.setText("Org");
			infoLayout.addView(itemLayout);
		}
		
		// The list holds only items, with no header rows, so position indexes items directly.
		// After the value reaches the helper, popping the fragment returns to the previous screen.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				String key = (String) ((Map) items.get(position)).get("keyname");
				String value = (String) ((Map) items.get(position)).get(key);
				helper.setInputValue(value);
				MainActivity activity = (MainActivity) getActivity();
				activity.fragJumpMgr.popFragment();
			}
		});
		// Types outside these three leave the heading text from the layout.
		if (type == QrType.QR_PHONENUMBER || type == QrType.QR_MESSAGE) {
			typeText.setText("Phone Number");
		} else if (type == QrType.QR_EMAIL || type == QrType.QR_EMAILADDRESS) {
			typeText.setText("Email Address");
		} else if (type == QrType.QR_URL) {
			typeText.setText("Url");
		}
	
	}	
	
}
