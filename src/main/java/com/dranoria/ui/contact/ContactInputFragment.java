/*
 * Shows a contact's details as titled sections and turns them into a QR code that is saved to
 * history. The data comes from one of two places. loadContact reads the device contacts provider
 * and fills both contactFields, which is used to format the QR text, and infoSections, which is
 * used for display. setQrItem takes an already parsed scan result and fills only infoSections.
 * showInfoSections draws the sections and needs the layout, inflater and generate button bound
 * first by setupViews or onCreateView. The generate click builds content, draws the bitmap, adds a
 * history item, pops two pages and opens the detail page for the last history entry.
 */
package com.dranoria.ui.contact;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.QrCodeBitmap;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.history2.HistoryItem;
import com.dranoria.history2.HistoryManager;
import com.dranoria.history2.QrContentFormatter;
import com.dranoria.parsed.ParsedResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ContactInputFragment extends BaseFragment {

    /**
     * Keys are "name" (a nested map of firstName, middleName, lastName and displayName), "org",
     * "title", "photo", "phone" and "email" (maps from a lower-cased type label to a list of
     * values), and "url" (a map holding one "url" list). Only loadContact fills this map, and
     * generateContent passes the whole map to QrContentFormatter.
     */
    private HashMap contactFields = new HashMap();
	/**
	 * Parsed scan result set by setQrItem or logQrItem; generateContent falls back to its
	 * rawContent.
	 */
	private ParsedResult item = null;
	/**
	 * History key that the generate click removes before adding the new item, then clears so that
	 * it is removed only once.
	 */
	String tempFile = null;
	private LinearLayout contactInfoLayout =null;
	/**
	 * Ordered Pair(heading, ArrayList of row maps) entries; showInfoSections draws them in this
	 * order.
	 */
	private Vector infoSections = new Vector();
	private LayoutInflater inflater;
    Button generateButton = null;
    private String content;
    public ScrollView infoScrollView = null;

	Bitmap photo = null ;

	@Override
    public String getPageName() {
        return null;
    }
	
	/**
	 * Reads the first row of the given contact URI, takes its _ID, then runs separate Data, Phone,
	 * Email and Website queries keyed by that id.
	 */
	public void loadContact(Uri uri) {
		Log.d("DDD","The uri is "+uri.toString());
	    ContentResolver cr = AppUtils.appContext.getContentResolver();
	    Cursor main = cr.query(uri, null, null, null, null);
	    
	    // A cursor with no rows is taken to mean no contact access. The method returns before the
	    // clears below, so sections loaded by an earlier call stay in place, and the dialog's Ok
	    // pops this page.
	    if (main.getCount() == 0) {
	      // no access to the contact: warn and go back
	      AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.currentActivity);
	      builder.setTitle("Warning")
	      .setMessage("This app does not have access to your contacts. You can enable access in settings")
	      .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
                  ((MainActivity)AppUtils.currentActivity).fragJumpMgr.popFragment();
	          }
	      });
	      AlertDialog dialog = builder.create();
	      dialog.show();
	      return;
	    }else {
	        Log.d("DDD","The count is" + main.getCount());
        }
        // Only the first row is used; HAS_PHONE_NUMBER is read from this same row further down.
        main.moveToFirst();

	    // Clearing first makes a repeat call replace the earlier contact instead of appending to
	    // it.
	    contactFields.clear();
	    infoSections.clear();
	    
	    String contactId = main
	    .getString(main.getColumnIndex(ContactsContract.Contacts._ID));
		// Binds the mime type and the contact id to the two ? placeholders, in that order.
		String[] nameWhereParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
		        contactId};
	
		Cursor nameCursor = AppUtils.appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
	                null,
	                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID
                        + " = ?",
	                nameWhereParams,
	                StructuredName.GIVEN_NAME);

	    // The names start as "", but getString may return null for an absent column, which is why
	    // the checks below test for null. When there are several name rows, the last one in
	    // given-name order wins.
	    String middleName = "";
	    String familyName = "";
	    String name = "";
	    String nickName = "";
	    while (nameCursor.moveToNext()) {
            // 中间名
            middleName = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.MIDDLE_NAME));
	        // 姓
	        familyName = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.FAMILY_NAME));
	        // 名
	        name = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.GIVEN_NAME));
	        // 全名
	        nickName = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.DISPLAY_NAME));
	    }
	    
	    nameCursor.close();
	    HashMap nameHashMap = new HashMap();
	    nameHashMap.put("firstName", name);
	    nameHashMap.put("middleName", middleName);
	    nameHashMap.put("lastName", familyName);
	    nameHashMap.put("displayName", nickName);
	    contactFields.put("name", nameHashMap);
	    
	    // The display name goes only into contactFields and is not shown as a row.
	    ArrayList nameInfo = new ArrayList();
		if (name != null) {
			HashMap keyNameInfo = new HashMap();
			keyNameInfo.put("keyname", "firstName");
			keyNameInfo.put("firstName", name);
			nameInfo.add(keyNameInfo);
		}
		if (middleName != null) {
			HashMap keyNameInfo = new HashMap();
			keyNameInfo.put("keyname", "middleName");
			keyNameInfo.put("middleName", middleName);
			nameInfo.add(keyNameInfo);
		}
		if (familyName != null) {
			HashMap keyNameInfo = new HashMap();
			keyNameInfo.put("keyname", "lastName");
			keyNameInfo.put("lastName", familyName);
			nameInfo.add(keyNameInfo);
		}
		if(nameInfo.size()>0){
	    	infoSections.add(new Pair("Name",nameInfo));	
		}
		
	    String organization = null;
		ContentResolver cr1 = AppUtils.appContext.getContentResolver();
		// The Organization mime type is inlined as a quoted literal; only the contact id is bound.
		Cursor cur = cr1.query(
				Data.CONTENT_URI,
				new String[] { Data._ID,
						CommonDataKinds.Organization.COMPANY,
						CommonDataKinds.Organization.TITLE },
				Data.CONTACT_ID + "=?"
						+ " AND "
						+ Data.MIMETYPE + "='"
						+ CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
				new String[] { contactId }, null);
		// Each organization row adds both an org row and a title row to the section, while
		// contactFields keeps only the last row's values because put overwrites.
		if (cur.moveToFirst()) {
			ArrayList orgInfo = new ArrayList();
			do {
				organization = cur
						.getString(cur
								.getColumnIndex(CommonDataKinds.Organization.COMPANY));
				String title = cur
						.getString(cur
								.getColumnIndex(CommonDataKinds.Organization.TITLE));
				contactFields.put("org", organization);
				contactFields.put("title", title);

				HashMap orgKeyNameInfo = new HashMap();
				orgKeyNameInfo.put("keyname", "org");
				orgKeyNameInfo.put("org", organization);
				orgInfo.add(orgKeyNameInfo);

				HashMap titleKeyNameInfo = new HashMap();
				titleKeyNameInfo.put("keyname", "title");
				titleKeyNameInfo.put("title", title);
				orgInfo.add(titleKeyNameInfo);
			} while (cur.moveToNext());
			if (orgInfo.size()>0) {
				infoSections.add(new Pair("Org",orgInfo));
			}
		}
	    
	    // "photo" is set only when the bytes decode, since decodeByteArray returns null for data
	    // it cannot read.
	    byte[] contactIcon=loadContactPhoto(contactId);
	    if (contactIcon != null) {
	        Bitmap bitmap = BitmapFactory.decodeByteArray(contactIcon, 0,
	        		contactIcon.length);
	        if (bitmap != null) {
				contactFields.put("photo", bitmap);
			}
	      }
	    
	    // HAS_PHONE_NUMBER from the main row decides whether the phone query runs; "phone" is
	    // stored as an empty map when it is 0.
	    int phoneCount = main.getInt(main.getColumnIndex(Contacts.HAS_PHONE_NUMBER));	    
	    HashMap phoneNumberList = new HashMap();
	    if (phoneCount > 0) {    
	        Cursor phones=AppUtils.appContext.getContentResolver().query(Phone.CONTENT_URI, null,Phone.CONTACT_ID + " = " + contactId, null, null);
			if (phones.moveToFirst()) {    
				ArrayList phoneNumber = new ArrayList();
			    do {  
			    	int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
					String num = phones.getString(phones.getColumnIndex(Phone.NUMBER));
	                String cursorLabel=phones.getString(phones.getColumnIndex(Phone.LABEL));
			    	// getTypeLabel turns the numeric type into a label, using the cursor's LABEL
			    	// for custom types. The grouping key is lower-cased, so "Work" and "work"
			    	// share one list, while the displayed row keeps the label's own case.
			    	String label = (String) Phone.getTypeLabel(AppUtils.appContext.getResources(), type, cursorLabel);
					if (phoneNumberList.get(label.toLowerCase()) == null) {
						ArrayList numbers = new ArrayList();
			        	phoneNumberList.put(label.toLowerCase(), numbers);
			        }
					((ArrayList) phoneNumberList.get(label.toLowerCase())).add(num);
					
					// The label serves as both the keyname value and the key, so showInfoSections
					// finds the number through it, e.g. {keyname:"Mobile", Mobile:num}.
					HashMap phoneHashMap = new HashMap();
					phoneHashMap.put("keyname", label);
					phoneHashMap.put(label, num);
					phoneNumber.add(phoneHashMap);

			        } while (phones.moveToNext());    
				   if(phoneNumber.size()>0){
					infoSections.add(new Pair("Phone",phoneNumber));
				   }
			    } 
		}
	    contactFields.put("phone", phoneNumberList);
	    HashMap emailAddressList = new HashMap();

		    //每个联系人有多个email，获取集合
		    Cursor emails = AppUtils.appContext.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
		    // Unlike phones, emails are queried without checking a has-email flag; "email" stays
		    // an empty map when there are no rows.
		    if(emails.moveToFirst()){
		    	ArrayList emailInfo = new ArrayList();
		    do {
		    	int type = emails.getInt(emails.getColumnIndex(Email.TYPE));
		    	String emailType = emails.getString(emails.getColumnIndex(Email.LABEL));
				//获取邮件地址       
		        String emailAddress = emails.getString(emails.getColumnIndex(Email.DATA));
		        String label = (String) Email.getTypeLabel(AppUtils.appContext .getResources(), type, emailType);
				if (emailAddressList.get(label.toLowerCase()) == null) {
					ArrayList emailNumbers = new ArrayList();
					emailAddressList.put(label.toLowerCase(), emailNumbers);
				}
				((ArrayList) emailAddressList.get(label.toLowerCase())).add(emailAddress);
				
				HashMap emailHashMap = new HashMap();
				emailHashMap.put("keyname", label);
				emailHashMap.put(label, emailAddress);
				emailInfo.add(emailHashMap);
		        } while (emails.moveToNext());   
		        if(emailInfo.size()>0){
		        infoSections.add(new Pair("Email",emailInfo));
		        }
		    }
	    contactFields.put("email", emailAddressList);

	    // Every website row is appended to the single "url" list.
	    HashMap url = new HashMap();
	   	url.put("url",new ArrayList());
	    Cursor phoneUrl = AppUtils.appContext.getContentResolver().query(
                Data.CONTENT_URI,
                new String[] { Data.DATA1 },
                Data.CONTACT_ID+ " = "+contactId+" AND " + Data.MIMETYPE + "='"
                        + Website.CONTENT_ITEM_TYPE + "'", null,
                null);

		if (phoneUrl.moveToFirst()) {
			ArrayList urlInfo = new ArrayList();
			do {
				String website = phoneUrl.getString(phoneUrl.getColumnIndex(Data.DATA1));
		        ((ArrayList)url.get("url")).add(website);
		        
		        HashMap urlHashMap = new HashMap();
		        urlHashMap.put("keyname", "url");
				urlHashMap.put("url", website);
				urlInfo.add(urlHashMap);
			}
			while (phoneUrl.moveToNext());
			if(urlInfo.size()>0){
			    infoSections.add(new Pair("Url",urlInfo));
		}
        }	    
	    phoneUrl.close();
	    contactFields.put("url", url);


	    Log.d("FFF", "The size of contact_listview_source is " + infoSections.size());
	}

    /**
     * Binds only the layout and scroll view. showInfoSections also uses inflater and
     * generateButton, which come from onCreateView and setupViews.
     */
    public void bindViews(View view){
        contactInfoLayout = (LinearLayout) view.findViewById(R.id.contact_info_scroll);
        infoScrollView = (ScrollView) view.findViewById(R.id.contact_info_scroll_view);
    }

	public void setupViews(View view,LayoutInflater inflater){
		this.inflater = inflater;
		contactInfoLayout = (LinearLayout) view.findViewById(R.id.contact_info_scroll);
        infoScrollView = (ScrollView) view.findViewById(R.id.contact_info_scroll_view);
        generateButton = (Button) view.findViewById(R.id.qr_contact_generator);


        generateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Drops the earlier temporary history entry so that only the newly generated one
				// remains.
				if (tempFile!=null) {
					HistoryManager.removeItem(tempFile);
					tempFile = null;
				}
                // Must run before getContent; content is cached, so later clicks reuse the same
                // text.
                generateContent();

                // Disabled with red text right away to block a second tap while the page changes.
                generateButton.setEnabled(false);
                generateButton.setTextColor(Color.RED);
                QrCodeBitmap qrCodeBitmap=new QrCodeBitmap(getContent());

                // generate() fills qrCodeBitmap.bitmap, which is read on the next step.
                qrCodeBitmap.generate();

                photo = qrCodeBitmap.bitmap;
                HistoryManager.addItem(
					new HistoryItem(getContent(), photo)
					);

                ((MainActivity)AppUtils.currentActivity).fragJumpMgr.popFragment();
               ((MainActivity)AppUtils.currentActivity).fragJumpMgr.popFragment();

               // Opens the last history item, which is expected to be the one just added. The two
               // popFragment calls before this leave two pages first.
               QrDetailFragment detailFragment = QrDetailFragment.newInstance(HistoryManager.items.size() - 1);
               ((MainActivity)AppUtils.currentActivity).fragJumpMgr.jumpTo(detailFragment);
            }

		});
	}
	
    /**
     * Replaces the sections from the parsed result but leaves contactFields untouched. Unless a
     * contact was loaded earlier, generateContent will therefore use item.rawContent.
     */
    public void setQrItem(ParsedResult item){
    	this.item = item;
        infoSections = buildInfoSections(item);
	}
    
    /**
     * Stores the item without rebuilding the sections.
     */
    public void logQrItem(ParsedResult item){
    	this.item = item;
		Log.d("FFF", "The qr item content is"+item.rawContent);	
	}
	/**
	 * Returns a new Vector and does not touch the infoSections field. Sections come in the order
	 * Name, Org, Tel, Email, Url, each only when it has rows. Every string field checked here must
	 * be non-null, because equals("") is called on it.
	 */
	public Vector buildInfoSections(ParsedResult item) {
		Vector contactListView = new Vector();
		ArrayList name_list = new ArrayList();
		HashMap keyNameInfo;

        if (!item.nameSuffix.equals("")) {
            keyNameInfo = new HashMap();
			keyNameInfo.put("keyname", "firstName");
            keyNameInfo.put("firstName", item.nameSuffix);
			name_list.add(keyNameInfo);
		}
        if (!item.namePrefix.equals("")) {
            keyNameInfo = new HashMap();
			keyNameInfo.put("keyname", "middleName");
            keyNameInfo.put("middleName", item.namePrefix);
			name_list.add(keyNameInfo);
		}
        if (!item.organizationUnit.equals("")) {
            keyNameInfo = new HashMap();
			keyNameInfo.put("keyname", "lastName");
            keyNameInfo.put("lastName", item.organizationUnit);
			name_list.add(keyNameInfo);
		}
		// The plain name row is used only when no other name row was added; e.g. name "Ann" with
		// the other three empty gives one row {keyname:"name", name:"Ann"}.
		if (name_list.size()==0 && !item.name.equals("")){
			keyNameInfo = new HashMap();
			keyNameInfo.put("keyname", "name");
			keyNameInfo.put("name", item.name);
			name_list.add(keyNameInfo);
		}
		if (name_list.size()>0) {
			contactListView.add(new Pair("Name",name_list));
		}

		ArrayList org_list = new ArrayList();
		if(!item.company.equals("")){
			HashMap orgKeyNameInfo;
			orgKeyNameInfo = new HashMap();
			// The key here is "Org", while loadContact uses "org"; the row label shows this text
			// as it stands.
			orgKeyNameInfo.put("keyname", "Org");
			orgKeyNameInfo.put("Org", item.company);
			org_list.add(orgKeyNameInfo);
		}
		if (org_list.size()>0) {
			contactListView.add(new Pair("Org", org_list));
		}
				
		ArrayList phone_list = new ArrayList();
		HashMap phoneKeyNameInfo;
		// Phone rows keep their source order inside each group and go home, then work, then main,
		// all under the heading "Tel".
		if(item.homePhones.size()>0){
			for (int i = 0; i < item.homePhones.size(); i++) {
				phoneKeyNameInfo = new HashMap();
				phoneKeyNameInfo.put("keyname", "home");
				phoneKeyNameInfo.put("home", item.homePhones.get(i));
				phone_list.add(phoneKeyNameInfo);
			}
		}
		if(item.workPhones.size()>0){
			for (int i = 0; i < item.workPhones.size(); i++) {
				phoneKeyNameInfo = new HashMap();
				phoneKeyNameInfo.put("keyname", "work");
				phoneKeyNameInfo.put("work", item.workPhones.get(i));
				phone_list.add(phoneKeyNameInfo);
			}
		}	
		if(item.mainPhones.size()>0){
			for (int i = 0; i < item.mainPhones.size(); i++) {
				phoneKeyNameInfo = new HashMap();
				phoneKeyNameInfo.put("keyname", "main");
				phoneKeyNameInfo.put("main", item.mainPhones.get(i));
				phone_list.add(phoneKeyNameInfo);
			}
		}	   	    
		if (phone_list.size()>0) {
			contactListView.add(new Pair("Tel",phone_list));
		}

		ArrayList email_list = new ArrayList();
		HashMap emailKeyNameInfo;
		// Email rows go untyped, then home, then work.
		if(item.emails.size()>0){
			for (int i = 0; i < item.emails.size(); i++) {
				emailKeyNameInfo = new HashMap();
				emailKeyNameInfo.put("keyname", "email");
				emailKeyNameInfo.put("email", item.emails.get(i));
				email_list.add(emailKeyNameInfo);
			}
		}
		if(item.homeEmails.size()>0){
			for (int i = 0; i < item.homeEmails.size(); i++) {
				emailKeyNameInfo = new HashMap();
				emailKeyNameInfo.put("keyname", "home");
				emailKeyNameInfo.put("home", item.homeEmails.get(i));
				email_list.add(emailKeyNameInfo);
			}
		}
		if(item.workEmails.size()>0){
			for (int i = 0; i < item.workEmails.size(); i++) {
				emailKeyNameInfo = new HashMap();
				emailKeyNameInfo.put("keyname", "work");
				emailKeyNameInfo.put("work", item.workEmails.get(i));
				email_list.add(emailKeyNameInfo);
			}
		}	   	    
		if (email_list.size()>0) {
			contactListView.add(new Pair("Email",email_list));
		}

		ArrayList url_list = new ArrayList();
		HashMap urlKeyNameInfo;
		// URL rows go untyped, then home, then work.
		if(item.urls.size()>0){
			for (int i = 0; i < item.urls.size(); i++) {
				urlKeyNameInfo = new HashMap();
				urlKeyNameInfo.put("keyname", "url");
				urlKeyNameInfo.put("url", item.urls.get(i));
				url_list.add(urlKeyNameInfo);
			}
		}
		if(item.homeUrls.size()>0){
			for (int i = 0; i < item.homeUrls.size(); i++) {
				urlKeyNameInfo = new HashMap();
				urlKeyNameInfo.put("keyname", "home");
				urlKeyNameInfo.put("home", item.homeUrls.get(i));
				url_list.add(urlKeyNameInfo);
			}
		}
		if(item.workUrls.size()>0){
			for (int i = 0; i < item.workUrls.size(); i++) {
				urlKeyNameInfo = new HashMap();
				urlKeyNameInfo.put("keyname", "work");
				urlKeyNameInfo.put("work", item.workUrls.get(i));
				url_list.add(urlKeyNameInfo);
			}
		}	   	    
		if (url_list.size()>0) {
			contactListView.add(new Pair("Url",url_list));
		}
		
		return contactListView;
	}
	
	public void setTempFile(String temp){
		this.tempFile = temp;
	}
	
	/**
	 * Two lookups: the contact's PHOTO_ID from Contacts, then the PHOTO blob of the Data row with
	 * that _ID. Returns null when there is no contact row, no photo id, no matching Data row or a
	 * null blob.
	 */
	public byte[] loadContactPhoto(String contactid) {
		// 根据联系人的ID，获取contactid联系人的照片  
        Object photoObj = null;  
        String photo_id = null;  
		ContentResolver cr = AppUtils.appContext.getContentResolver();
        
        
        // 根据对应的contact ID查询sqlite,获取到对应的联系人头像的ID
         String where = Contacts._ID + " = " + contactid;  
         Cursor cur = cr.query(Contacts.CONTENT_URI,  null, where, null, null);  
         if(cur.getCount() > 0){  
         cur.moveToFirst();  
         photo_id = cur.getString(cur.getColumnIndex(Contacts.PHOTO_ID));  
         Log.i("DDD", "photo_id:" + photo_id);  
         }
        
        
        // 根据头像的ID，获取头像数据
        byte[] conTactIcon = null;  
         if (photo_id != null) {  
          String photo_where = Data._ID + " = " + photo_id;  
           String[] photo_projection = new String[] {Photo.PHOTO};  
           Cursor photo_cur = cr.query(Data.CONTENT_URI, photo_projection, photo_where, null, null);  
           // The result of moveToFirst is ignored; the count check on the next line keeps getBlob
           // from running on an empty cursor.
           photo_cur.moveToFirst();
           if(photo_cur.getColumnCount()!=0 && photo_cur.getCount()!=0){  
            
              // Index 0 is PHOTO, the only projected column.
              photoObj = photo_cur.getBlob(0);
              Log.i("DDD", "conTactIcon:" + photoObj); 
              if(photoObj!=null){
            	  conTactIcon = (byte[])photoObj;
              }
           }  
         }
		return conTactIcon;
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for showInfoSections, which inflates every row with it.
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void generateContent(){
        // The text is formatted only while content is null or empty and contactFields has entries.
        // After setQrItem alone the map is empty, so content becomes item.rawContent.
        if ((content == null || content.equals("")) && contactFields != null
                && contactFields.size() > 0) {
            this.content = QrContentFormatter.formatContent(QrType.QR_CONTACT,
                    contactFields);
        }
        // The fallback tests only for null, so an empty formatted string is kept, and item must be
        // non-null when this branch runs.
        if (content == null) {
            this.content = item.rawContent;
            Log.d("FFF", "The input_content is" + content);
        }
    }

    public void showInfoSections() {
        // With no sections nothing is drawn and the views keep their current visibility.
        if (infoSections.size() != 0) {
                infoScrollView.setVisibility(View.VISIBLE);
                contactInfoLayout.setVisibility(View.VISIBLE);
                // Removing everything first stops repeat calls from stacking duplicate sections.
                contactInfoLayout.removeAllViews();

                Iterator iterator = infoSections.iterator();
                while (iterator.hasNext()) {
                    Pair pair = (Pair) iterator.next();
                    String name = (String) pair.first;

                    View infoView = inflater.inflate(R.layout.qrinput_select_item, null);
                    TextView nameTextView = (TextView) infoView.findViewById(R.id.contact_name_string);
                nameTextView.setTypeface(ScannerUtils.tertiaryTypeface);
                    LinearLayout subInfoLayout=(LinearLayout)infoView.findViewById(R.id.qr_contact_sub_info);
                    ArrayList infoList= (ArrayList) pair.second;
                    for(int i=0;i<infoList.size();i++){
                        // This local RelativeLayout shadows the contactInfoLayout field only
                        // inside the loop; the field is used again at the section and button adds.
                        RelativeLayout contactInfoLayout = (RelativeLayout) inflater.inflate(R.layout.qrgen_contactinput,null);
                        TextView infoType = (TextView) contactInfoLayout.findViewById(R.id.qr_info_type);
                        TextView infoContent = (TextView) contactInfoLayout.findViewById(R.id.qr_info_content);
                    infoType.setTypeface(ScannerUtils.tertiaryTypeface);
                    infoContent.setTypeface(ScannerUtils.tertiaryTypeface);
                        // The row text is looked up through keyname, e.g. {keyname:"home",
                        // home:"555"} shows type "home" with content "555".
                        String key= (String) ((Map)infoList.get(i)).get("keyname");
                        String content= (String) ((Map)infoList.get(i)).get(key);
                        infoType.setText(key);
                        infoContent.setText(content);
                        subInfoLayout.addView(contactInfoLayout);
                    }
                    nameTextView.setText(name);
                    contactInfoLayout.addView(infoView);
                }
            // Added after all the sections so the button sits at the end of the scrolled content.
            contactInfoLayout.addView(generateButton);
            }
	}

    public boolean isInfoEmpty() {
        return infoSections.size() == 0;
    }

    public String getContent(){
        return content;
    }

}
