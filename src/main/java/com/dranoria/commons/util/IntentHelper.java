/*
 * Static helpers that turn field lists into system intents for texting, dialing, creating or
 * editing contacts, and calendar events, then launch them from the current activity, which must be
 * a MainActivity. Most take an ArrayList of Maps and look each field up by its key name;
 * composeSms reads a "keyname" entry instead. Request codes group the targets: 30 for SMS, 25 for
 * the dialer, 35 for every contact intent and 40 for the calendar. Because putExtra overwrites
 * single-value extras, a later map for the same field replaces an earlier one.
 */
package com.dranoria.commons.util;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;

import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class IntentHelper {

	/**
	 * Opens the messaging app with the body filled in through the "sms_body" extra; no recipient
	 * is set.
	 */
	public static void shareViaSms(String smsBody) {
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.putExtra("sms_body", smsBody); 
		smsIntent.setType("vnd.android-dir/mms-sms");
		MainActivity act = (MainActivity) AppUtils.currentActivity;
		act.startActivityForResult(smsIntent, 30);
	}

	/**
	 * Uses the last map with a non-null "tel" value; with none, nothing is launched. ACTION_DIAL
	 * only fills in the dialer and doesn't place the call.
	 */
	public static void dialPhone(ArrayList array){
		String tel = null ;
		for(int i = 0; i < array.size(); i++){
			if(((Map) array.get(i)).get("tel") != null )
				tel = (String) ((Map) array.get(i)).get("tel");
		}
		if (tel != null){
			Uri uri = Uri.parse("tel:" + tel);
			Intent  intent = new Intent(Intent.ACTION_DIAL, uri);
			MainActivity act = (MainActivity) AppUtils.currentActivity;
			act.startActivityForResult(intent, 25);
		}
		
	}

	/**
	 * Reads each map through its "keyname" entry, as EmailShare does, and skips maps without one.
	 * The composer opens only when a "to" number was found, and the body is added only if present;
	 * for example, {keyname=to, to=X} plus {keyname=body, body=Hi} opens smsto:X with Hi filled
	 * in.
	 */
	public static void composeSms(ArrayList array){
		
		String phone_number = null;
		String sms = null;
		for(int i = 0; i < array.size(); i++){
			String key = (String) ((Map) array.get(i)).get("keyname");
			if (key != null && key.equals("to")){
				phone_number = (String) ((Map) array.get(i)).get(key);
			}else if (key != null && key.equals("body")){
				sms = (String) ((Map) array.get(i)).get(key);
			}
		}
		if (phone_number != null){
			Uri uri = Uri.parse( "smsto:" + phone_number );   
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);  
			if (sms != null){
				intent.putExtra("sms_body", sms);   
			}
			MainActivity act = (MainActivity) AppUtils.currentActivity;
			act.startActivityForResult(intent, 30);  
		}
	}
	
	/**
	 * ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact or
	 * start a new one, filled in with the phone number.
	 */
	public static void editContactPhone(ArrayList array){
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(Contacts.CONTENT_ITEM_TYPE);
		for(int i = 0; i < array.size(); i++){
			Map map = (Map) array.get(i);
			// Within one map "tel" wins over "to"; across maps the last number found is kept,
			// always typed main.
			if (map.get("tel") != null) {
				intent.putExtra(Intents.Insert.PHONE, (String) map.get("tel"));
				intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MAIN);
			}else if (map.get("to") != null){
				intent.putExtra(Intents.Insert.PHONE, (String) map.get("to"));
				intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MAIN);
			}
		}
		MainActivity act = (MainActivity) AppUtils.currentActivity;
		act.startActivityForResult(intent, 35);
	}
	
	/**
	 * Same shape as editContactPhone, but for an email address typed home; "email" wins over "to"
	 * within a map.
	 */
	public static void editContactEmail(ArrayList array){
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(Contacts.CONTENT_ITEM_TYPE);
		for(int i = 0; i < array.size(); i++){
			Map map = (Map) array.get(i);
			if (map.get("email") != null) {
				intent.putExtra(Intents.Insert.EMAIL, (String) map.get("email"));
				intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_HOME);
			}else if (map.get("to") != null){
				intent.putExtra(Intents.Insert.EMAIL, (String) map.get("to"));
				intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_HOME);
			}
		}
		MainActivity act = (MainActivity) AppUtils.currentActivity;
		act.startActivityForResult(intent, 35);
	}
	
	/**
	 * Maps each entry onto the insert-or-edit contact screen. The else-if chain lets a map
	 * contribute at most one field, the first key that matches in chain order, so a map holding
	 * both "name" and "title" sets only the name.
	 */
	public static void editContactDetails(ArrayList array){
		
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		
		 Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		 intent.setType(Contacts.CONTENT_ITEM_TYPE);
		 // The keys "home" and "work" are shared by phone, email, url and postal entries; the
		 // entry's "Type" (tel, email, url, address) tells which one a key means.
		 boolean takeMainPhone = true; 
		 // These flags drop later entries once a work entry has been taken: after a work phone,
		 // "main" maps are skipped, and after a work email, plain "email" maps are skipped.
		 // Example: {main=A}, {Type=tel, work=B}, {main=C} leaves phone B typed work, because the
		 // third map then matches no branch.
		 boolean takeEmail = true; 
		 for(int i = 0; i < array.size(); i++){
				Map map = (Map) array.get(i);
				if (map.get("name") != null) {
					intent.putExtra(Intents.Insert.NAME, (String) map.get("name"));
				}else if (map.get("title") != null) {
					intent.putExtra(Intents.Insert.JOB_TITLE, (String) map.get("title"));
				}else if (map.get("company") != null) {
					intent.putExtra(Intents.Insert.COMPANY, (String) map.get("company"));
				}else if (map.get("main") != null && takeMainPhone) {
					intent.putExtra(Intents.Insert.PHONE, (String) map.get("main"));
					intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MAIN);
				}else if (map.get("home") != null && "tel".equals(map.get("Type"))){
					intent.putExtra(Intents.Insert.PHONE, (String) map.get("home"));
					intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_HOME);
				}else if (map.get("work") != null && "tel".equals(map.get("Type"))){
					intent.putExtra(Intents.Insert.PHONE, (String) map.get("work"));
					intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_WORK);
					takeMainPhone = false;
				}else if (map.get("email") != null && takeEmail){
					intent.putExtra(Intents.Insert.EMAIL, (String) map.get("email"));
					intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_CUSTOM);
				}else if (map.get("home") != null && "email".equals(map.get("Type"))){
					intent.putExtra(Intents.Insert.EMAIL, (String) map.get("home"));
					intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_HOME);
				}else if (map.get("work") != null && "email".equals(map.get("Type"))){
					intent.putExtra(Intents.Insert.EMAIL, (String) map.get("work"));
					intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_WORK);
					takeEmail = false;
				}else if (map.get("url") != null) {
					ContentValues values = new ContentValues();
			        values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
			        values.put(Website.URL, (String) map.get("url"));
			        data.add(values);
				}else if (map.get("address") != null) {
					ContentValues values = new ContentValues();
					values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			        values.put(StructuredPostal.FORMATTED_ADDRESS, (String) map.get("address"));
			        data.add(values);
				}else if (map.get("home") != null && "address".equals(map.get("Type"))) {
					intent.putExtra(Intents.Insert.POSTAL, (String) map.get("home"));
					intent.putExtra(Intents.Insert.POSTAL_TYPE, CommonDataKinds.StructuredPostal.TYPE_HOME);
				}else if (map.get("work") != null && "address".equals(map.get("Type"))){
					intent.putExtra(Intents.Insert.POSTAL, (String) map.get("work"));
					intent.putExtra(Intents.Insert.POSTAL_TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK);
				}else if (map.get("birthday") != null){
					// The birthday string is passed as-is under the event start-date column name;
					// it isn't parsed.
					intent.putExtra(ContactsContract.CommonDataKinds.Event.START_DATE, (String) map.get("birthday"));
				}else if (map.get("notes") != null){
					intent.putExtra(Intents.Insert.NOTES, (String) map.get("notes"));
				}
			}
		// The DATA list is attached even when it is empty.
		intent.putParcelableArrayListExtra(Intents.Insert.DATA, data);
		MainActivity act = (MainActivity) AppUtils.currentActivity;
		act.startActivityForResult(intent, 35);
	}

	/**
	 * Insert.ACTION on the contacts URI always opens a new-contact editor, unlike the
	 * insert-or-edit helpers; field handling matches editContactEmail.
	 */
	public static void createContactEmail(ArrayList array){
		Intent intent = new Intent(Intents.Insert.ACTION, Contacts.CONTENT_URI);
		for(int i = 0; i < array.size(); i++){
			Map map = (Map) array.get(i);
			if (map.get("email") != null) {
				intent.putExtra(Intents.Insert.EMAIL, (String) map.get("email"));
				intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_HOME);
			}else if (map.get("to") != null){
				intent.putExtra(Intents.Insert.EMAIL, (String) map.get("to"));
				intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_HOME);
			}
		}
		MainActivity act = (MainActivity) AppUtils.currentActivity;
		act.startActivityForResult(intent, 35);
	}
	
	
	/**
	 * New-contact counterpart of editContactPhone, with the same choice of "tel" over "to" and the
	 * main type.
	 */
	public static void createContactPhone(ArrayList array){
		Intent intent = new Intent(Intents.Insert.ACTION, Contacts.CONTENT_URI);
		for(int i = 0; i < array.size(); i++){
			Map map = (Map) array.get(i);
			if (map.get("tel") != null) {
				intent.putExtra(Intents.Insert.PHONE, (String) map.get("tel"));
				intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MAIN);
			}else if (map.get("to") != null){
				intent.putExtra(Intents.Insert.PHONE, (String) map.get("to"));
				intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MAIN);
			}
		}
		MainActivity act = (MainActivity) AppUtils.currentActivity;
		act.startActivityForResult(intent, 35);
	}
	
	/**
	 * Uses the same field mapping as editContactDetails but always creates a new
	 * contact. Keep both methods in step.
	 */
	public static void createContactDetails(ArrayList array){
		Intent intent = new Intent(Intents.Insert.ACTION, Contacts.CONTENT_URI);
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		boolean takeMainPhone = true; 
		boolean takeEmail = true; 
		for(int i = 0; i < array.size(); i++){
			Map map = (Map) array.get(i);
			if (map.get("name") != null) {
				intent.putExtra(Intents.Insert.NAME, (String) map.get("name"));
			}else if (map.get("title") != null) {
				intent.putExtra(Intents.Insert.JOB_TITLE, (String) map.get("title"));
			}else if (map.get("company") != null) {
				intent.putExtra(Intents.Insert.COMPANY, (String) map.get("company"));
			}else if (map.get("main") != null && takeMainPhone) {
				intent.putExtra(Intents.Insert.PHONE, (String) map.get("main"));
				intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MAIN);
			}else if (map.get("home") != null && "tel".equals(map.get("Type"))){
				intent.putExtra(Intents.Insert.PHONE, (String) map.get("home"));
				intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_HOME);
			}else if (map.get("work") != null && "tel".equals(map.get("Type"))){
				intent.putExtra(Intents.Insert.PHONE, (String) map.get("work"));
				intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_WORK);
				takeMainPhone = false;
			}else if (map.get("email") != null && takeEmail){
				intent.putExtra(Intents.Insert.EMAIL, (String) map.get("email"));
				intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_CUSTOM);
			}else if (map.get("home") != null && "email".equals(map.get("Type"))){
				intent.putExtra(Intents.Insert.EMAIL, (String) map.get("home"));
				intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_HOME);
			}else if (map.get("work") != null && "email".equals(map.get("Type"))){
				intent.putExtra(Intents.Insert.EMAIL, (String) map.get("work"));
				intent.putExtra(Intents.Insert.EMAIL_TYPE, Email.TYPE_WORK);
				takeEmail = false;
			}else if (map.get("url") != null) {
				ContentValues values = new ContentValues();
		        values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
		        values.put(Website.URL, (String) map.get("url"));
		        data.add(values);
			}else if (map.get("address") != null) {
				ContentValues values = new ContentValues();
				values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		        values.put(StructuredPostal.FORMATTED_ADDRESS, (String) map.get("address"));
		        data.add(values);
			}else if (map.get("home") != null && "address".equals(map.get("Type"))) {
				intent.putExtra(Intents.Insert.POSTAL, (String) map.get("home"));
				intent.putExtra(Intents.Insert.POSTAL_TYPE, CommonDataKinds.StructuredPostal.TYPE_HOME);
			}else if (map.get("work") != null && "address".equals(map.get("Type"))){
				intent.putExtra(Intents.Insert.POSTAL, (String) map.get("work"));
				intent.putExtra(Intents.Insert.POSTAL_TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK);
			}else if (map.get("birthday") != null){
				intent.putExtra(ContactsContract.CommonDataKinds.Event.START_DATE, (String) map.get("birthday"));
			}else if (map.get("notes") != null){
				intent.putExtra(Intents.Insert.NOTES, (String) map.get("notes"));
			}
			
		}
		intent.putParcelableArrayListExtra(Intents.Insert.DATA, data);
		MainActivity act = (MainActivity) AppUtils.currentActivity;
		act.startActivityForResult(intent, 35);
	}
	
	/**
	 * Opens the calendar's event editor filled in from maps keyed "summary", "location", "starts"
	 * and "ends"; each map sets at most one of them, checked in that order.
	 */
	public static void editCalendarEvent(ArrayList array){
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		
		for(int i = 0; i < array.size(); i++){
			if (((Map) array.get(i)).get("summary") != null ){
				intent.putExtra(Events.TITLE, (String) ((Map) array.get(i)).get("summary")); 
			}else if (((Map) array.get(i)).get("location") != null ){
				intent.putExtra(Events.EVENT_LOCATION, (String) ((Map) array.get(i)).get("location")); 
			}else if (((Map) array.get(i)).get("starts") != null ){	
				String date = "" + (String) ((Map) array.get(i)).get("starts");
				Date dt = null;
				// Dates must read month/day/four-digit-year followed by a 12-hour time and an
				// AM/PM marker, and they are read as GMT; a time part of "12:30 AM" is 30 minutes,
				// or 1,800,000 ms, past midnight GMT. With no locale given, the marker must match
				// the device's default locale.
				DateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				try {
					dt = format.parse(date);
					// Wrapping in Timestamp returns the same millisecond count as dt.getTime().
					long startTime = new Timestamp(dt.getTime()).getTime();
					// "beginTime" and "endTime" are the calendar's event time extras, in epoch
					// milliseconds; a date that doesn't parse leaves its extra out.
					intent.putExtra("beginTime", startTime); 
				} catch (ParseException e) {
					e.printStackTrace();
				}
				 
			 } else if (((Map) array.get(i)).get("ends") != null ){
				// Parsed the same way as the start time and stored as the end time.
				String date = "" + (String) ((Map) array.get(i)).get("ends");
				Date dt = null;
				DateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				try {
					dt = format.parse(date);
					long endTime = new Timestamp(dt.getTime()).getTime();
					intent.putExtra("endTime", endTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		MainActivity act = (MainActivity) AppUtils.currentActivity;
		act.startActivityForResult(intent, 40);
	}
}
