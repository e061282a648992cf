/*
 * Holds the fields parsed from one QR code's content and turns them into a list of display entries
 * for the content type in barcodeType. buildEntries picks the branch for that type and hands
 * contacts to fillContactEntries and events to fillEventEntries. Each entry is a HashMap whose
 * "keyname" names the key that holds its value, and contact list entries also carry a "Type" of
 * tel, email, url or address. String fields start as "" and Vectors start empty, so only fields
 * that were set show up.
 */
package com.dranoria.parsed;

import com.dranoria.commons.qrcode.QrType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**用于解析QR码内容*/
public class ParsedResult {
	
	//原始内容
	public String rawContent = null;
	//内容类型
	public QrType barcodeType;
	/**
	 * Holds the content shown for QR_TEXT.
	 */
	public String text = "";

	//和名字相关
	public String name = "";
	public String nameSuffix = "";
	public String namePrefix = "";
	public String organizationUnit = "";
	public String company = "";

	//和电话相关
	public Vector workPhones = new Vector();
	public Vector homePhones = new Vector();
	public Vector mainPhones = new Vector();

	//和邮箱相关
	public Vector homeEmails = new Vector();
	public Vector workEmails = new Vector();
	public Vector emails = new Vector();

	//和url相关
	public Vector workUrls = new Vector();
	public Vector homeUrls = new Vector();
	public Vector urls = new Vector();

	//和单位职位头衔相关
	public String title = "";
	public String birthday = "";

	//和地址相关
	public Vector homeAddresses = new Vector();
	public Vector workAddresses = new Vector();
	public Vector  addresses = new Vector();

	public String notes = "";

	//网址地址
	public String url = "";
	
	//电话号码
	public String tel = "";
	
	// 邮箱地址
	public String email = "";
	
	//和邮件相关
	public String emailTo = "";
	public String emailSubject = "";
	public String emailBody = "";
	public String emailCc = "";
	public String emailBcc = "";
	
	//和短信相关
	public String smsTo = "";
	public String smsBody = "";
	
	//和事件相关
	public String eventSummary = "";
	public String eventLocation = "";
	public String eventStart = "";
	public String eventEnd = "";
	
	//和位置相关
	public String latitude = "";
	public String longitude = "";
	
	//根据内容类型和解析到的字段产生
	public ArrayList entries = new ArrayList();
	
	/**
	 * Fields are public and set from outside, and buildEntries reads them when it is called, so it
	 * must run after they are set.
	 */
	public ParsedResult() {

	}

	/**根据内容类型和解析到的字段构建条目*/
	public ArrayList buildEntries() {
		// Types with no branch below leave the list empty.
		entries.clear();
		
		// A text entry is added even when text is empty.
		if (barcodeType == QrType.QR_TEXT) {
			//QR文本类型
			HashMap textItem = new HashMap();
			textItem.put("keyname","Text");
			textItem.put("Text", text);
			entries.add(textItem);
			
		} else if (barcodeType == QrType.QR_CONTACT) {
			// Contact and event branches append to the same list, after the clear above.
			fillContactEntries(entries);
			
		} else if (barcodeType == QrType.QR_EVENT) {
			fillEventEntries(entries);
			
		} else if (barcodeType == QrType.QR_URL) {
			//URL链接类型
			HashMap urlItem = new HashMap();
			// The URL, phone and email-address types each add exactly one entry, even when the
			// field is empty.
			urlItem.put("keyname","url");
			urlItem.put("url", url);
			entries.add(urlItem);
			
		} else if (barcodeType == QrType.QR_PHONENUMBER) {
			//电话
			HashMap phoneItem = new HashMap();
			phoneItem.put("keyname","tel");
			phoneItem.put("tel", tel);
			entries.add(phoneItem);
			
		} else if (barcodeType == QrType.QR_EMAILADDRESS) {
			//邮箱地址
			HashMap emailItem = new HashMap();
			emailItem.put("keyname","email");
			emailItem.put("email", email);
			entries.add(emailItem);
			
		} else if (barcodeType == QrType.QR_EMAIL) {
			//邮件
			if (emailTo != "") {
				HashMap item = new HashMap();
				item.put("keyname", "to");
				item.put("to", emailTo);
				entries.add(item);
			}
			if (emailCc != "") {
				HashMap item = new HashMap();
				item.put("keyname", "cc");
				item.put("cc", emailCc);
				entries.add(item);
			}
			if (emailBcc != "") {
				HashMap item = new HashMap();
				item.put("keyname", "bcc");
				item.put("bcc", emailBcc);
				entries.add(item);
			}
			if (emailSubject != "") {
				HashMap item = new HashMap();
				item.put("keyname", "subject");
				item.put("subject", emailSubject);
				entries.add(item);
			}
			if (emailBody != "") {
				HashMap item = new HashMap();
				item.put("keyname", "body");
				item.put("body", emailBody);
				entries.add(item);
			}
			
		} else if (barcodeType == QrType.QR_MESSAGE) {
			//短信
			HashMap toItem = new HashMap();
			toItem.put("keyname","to");
			toItem.put("to", smsTo);
			entries.add(toItem);
			
			HashMap bodyItem = new HashMap();
			bodyItem.put("keyname","body");
			bodyItem.put("body", smsBody);
			entries.add(bodyItem);
			
		} else if (barcodeType == QrType.QR_LOCATION) {
			//位置	
			if (latitude != "") {
				HashMap item = new HashMap();
				item.put("keyname", "lat");
				item.put("lat", latitude);
				entries.add(item);
			}
			if (longitude != "") {
				HashMap item = new HashMap();
				item.put("keyname", "lng");
				item.put("lng", longitude);
				entries.add(item);
			}
			
		}
		
		return entries;
		
	}
	
	
	/**由buildEntries()调用, 处理展示类型为联系人类型的条目*/
	public void fillContactEntries(ArrayList entries) {
		//名字
		if (name != "") {
			// name is overwritten with the formatted value; formatting that again keeps it as it is,
			// so entries built twice on one result show the same name.
			HashMap nameItem = new HashMap();
			
			// Splitting on commas gives the parts; split drops trailing empty parts, and the loop
			// below drops any part that is empty after trimming.
			String[] nameParts = name.split(",");
			ArrayList filterSpaceParts = new ArrayList(); //用于格式化name, 去除内容中的空字符串, 且对于每一项组装时添加一个空格
			for (int i = 0; i < nameParts.length; i++) {
				String nameStr = nameParts[i];
				
		        // Whitespace is trimmed from the ends of each part, so "Mary Ann" keeps its space;
		        // parts left empty are dropped.
		        Pattern p = Pattern.compile("^\\s+|\\s+$");//去除空格  回车 换行 这样的一些控制字符
		        Matcher m = p.matcher(nameStr);
		        nameStr= m.replaceAll("");
				if(nameStr.length()>0)
				{
					filterSpaceParts.add(nameStr);
				}
			}
		    // When every part is blank, e.g. name ", ", no name entry is added and name keeps its
		    // old value.
		    if (filterSpaceParts.size()==0) { }
		    else
		    {
				//将姓名交换
				String nameFormat = (String)filterSpaceParts.get(filterSpaceParts.size() - 1);
				nameFormat = new StringBuilder(nameFormat).toString();
				if (filterSpaceParts.size() >= 1){
					for (int i = 0; i < filterSpaceParts.size() - 1; i++)
						nameFormat = new StringBuilder(nameFormat).append(" ").append((String)filterSpaceParts.get(i)).toString();
				}
				
				// Line breaks inside a part survive the end trim, so they are stripped here from
				// the joined name.
				name = nameFormat.replace("\n", "").replace("\r", "");
				
				nameItem.put("keyname","name");
				nameItem.put("name", name);
				entries.add(nameItem);						    	
		    }
		}
	
		//title
		if (title != "") {
			HashMap item = new HashMap();
			item.put("keyname", "title");
			item.put("title", title);
			entries.add(item);
		}
		
		//company
		if (company != "") {
			HashMap item = new HashMap();
			item.put("keyname", "company");
			item.put("company", company);
			entries.add(item);
		}
		
		//main phone
		if (mainPhones.size() > 0) {
			// Phones come in main, home, work order. The keynames home and work repeat for phones,
			// emails, URLs and addresses, so a reader tells them apart by the "Type" value.
			for (int i = 0; i < mainPhones.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "main");
				item.put("main", (String)mainPhones.get(i));
				item.put("Type", "tel");
				entries.add(item);
			}
		}
		
		//home phone
		if (homePhones.size() > 0) {
			for (int i = 0; i < homePhones.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "home");
				item.put("home", (String)homePhones.get(i));
				item.put("Type", "tel");
				entries.add(item);
			}
		}
		
		//work phone
		if (workPhones.size() > 0) {
			for (int i = 0; i < workPhones.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "work");
				item.put("work", (String)workPhones.get(i));
				item.put("Type", "tel");
				entries.add(item);
			}
		}
		
		//email
		if (emails.size() > 0) {
			// Emails follow phones: general, then home, then work, each tagged with "Type" email.
			for (int i = 0; i < emails.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "email");
				item.put("email", (String)emails.get(i));
				item.put("Type", "email");
				entries.add(item);
			}
		}
		
		//home email
		if (homeEmails.size() > 0) {
			for (int i = 0; i < homeEmails.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "home");
				item.put("home", (String)homeEmails.get(i));
				item.put("Type", "email");
				entries.add(item);
			}
		}
		
		//work email
		if (workEmails.size() > 0) {
			for (int i = 0; i < workEmails.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "work");
				item.put("work", (String)workEmails.get(i));
				item.put("Type", "email");
				entries.add(item);
			}
		}
		

		//website
		if (urls.size() > 0) {
			// URLs follow emails in the same general, home, work order.
			for (int i = 0; i < urls.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "url");
				item.put("url", (String)urls.get(i));
				item.put("Type", "url");
				entries.add(item);
			}
		}
		
		//home website
		if (homeUrls.size() > 0) {
			for (int i = 0; i < homeUrls.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "home");
				item.put("home", (String)homeUrls.get(i));
				item.put("Type", "url");
				entries.add(item);
			}
		}
		
		//work website
		if (workUrls.size() > 0) {
			for (int i = 0; i < workUrls.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "work");
				item.put("work", (String)workUrls.get(i));
				item.put("Type", "url");
				entries.add(item);
			}
		}
		
		
		//address
		if (addresses.size() > 0) {
			// Addresses are the last lists, again general, home, work. Birthday and notes follow,
			// each only when set.
			for (int i = 0; i < addresses.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "address");
				item.put("address", (String)addresses.get(i));
				item.put("Type", "address");
				entries.add(item);
			}
		}
		
		//home address
		if (homeAddresses.size() > 0) {
			for (int i = 0; i < homeAddresses.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "home");
				item.put("home", (String)homeAddresses.get(i));
				item.put("Type", "address");
				entries.add(item);
			}
		}
		
		//work address
		if (workAddresses.size() > 0) {
			for (int i = 0; i < workAddresses.size(); i++) {
				HashMap item = new HashMap();
				item.put("keyname", "work");
				item.put("work", (String)workAddresses.get(i));
				item.put("Type", "address");
				entries.add(item);
			}
		}
		
		//birthday
		if (birthday != "") {
			HashMap item = new HashMap();
			item.put("keyname", "birthday");
			item.put("birthday", birthday);
			entries.add(item);
		}
		
		//notes
		if (notes != "") {
			HashMap item = new HashMap();
			item.put("keyname", "notes");
			item.put("notes", notes);
			entries.add(item);
		}
		
	}
	
	
	/**由buildEntries()调用, 处理展示类型为事件类型的条目*/
	public void fillEventEntries(ArrayList entries) {
		// Each event field that is set gives one entry, in summary, location, starts, ends order;
		// the keynames for start and end differ from the field names.
		if (eventSummary != "") {
			HashMap item = new HashMap();
			item.put("keyname", "summary");
			item.put("summary", eventSummary);
			entries.add(item);
		}
		
		if (eventLocation != "") {
			HashMap item = new HashMap();
			item.put("keyname", "location");
			item.put("location", eventLocation);
			entries.add(item);
		}
		
		if (eventStart != "") {
			HashMap item = new HashMap();
			item.put("keyname", "starts");
			item.put("starts", eventStart);
			entries.add(item);
		}
		
		if (eventEnd != "") {
			HashMap item = new HashMap();
			item.put("keyname", "ends");
			item.put("ends", eventEnd);
			entries.add(item);
		}
	
	}
}
