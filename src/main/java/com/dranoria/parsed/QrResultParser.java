/*
 * Classifies a raw scanned QR string and turns it into fields of the ParsedResult held in result.
 * parse is the entry point: it stores the raw text, picks a format by marker or prefix in a fixed
 * order, and hands the string to one private parser per format. Each parser sets barcodeType and
 * fills only the fields its format carries. Most single values are read through fieldValue, while
 * multi-colon values such as e-mails, URLs and addresses are rebuilt by hand. parse never clears
 * result, so reusing one instance adds to its lists and keeps fields that the new input does not
 * set.
 */
package com.dranoria.parsed;

import android.util.Log;

import com.dranoria.commons.qrcode.QrType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QrResultParser
{
	/**
	 * Filled in place by parse and read by callers afterwards; one object per parser instance, so
	 * list fields such as mainPhones grow across repeated parse calls.
	 */
	public ParsedResult result = new ParsedResult();
	
	//Parse vcard information from BEGIN:VCARD to END:VCARD
	private void parseVCard(String rawResult)
	{
		//First remove the BEGIN:VCARD 
		rawResult = rawResult.replace("BEGIN:VCARD", "");
		
		// Only the BEGIN marker is removed; "END:VCARD", VERSION and any other unmatched line fall
		// through every branch below and are ignored.
		result.barcodeType = QrType.QR_CONTACT;
		// Lines end in "\n" or "\r\n"; neither stays on a value.
		String[] vCards = rawResult.split("\r?\n");
		
		String company = "";
		String title = "";
		
		// Lines are tested in order with case-sensitive prefixes, so a lowercase "tel:" line is
		// skipped. Every TEL, EMAIL, URL and ADR line adds one list entry, while ORG, TITLE and
		// BDAY overwrite, so the last usable one wins.
		for(int i=0;i<vCards.length;i++)
		{
			String currlines = vCards[i];
			if( currlines.startsWith("N:") || currlines.startsWith("N;") )
			{
				//Name, only if no name is set yet
				if( result.name =="" )
				{
					// A line like "N:" reads as an empty value.
					String secondName = fieldValue(currlines);
					// Structured name parts keep their positions as commas, e.g. "N:Doe;John;;;"
					// gives "Doe,John,,,". Parameters such as "N;CHARSET=UTF-8:" sit before the
					// colon and are dropped by fieldValue.
					secondName = secondName.replace(";", ",");
					if( secondName != "" )
					{
						result.name = secondName;
					}
				}
			}
			else if (currlines.startsWith("FN:") || currlines.startsWith("FN;"))
			{
				//Formatted name, only if no name is set yet
				if( result.name == "" )
				{
					String nameStr = fieldValue(currlines);
					// The formatted name is cut on single spaces. For "FN:Ann Lee" the two-word
					// case sets nameSuffix "Ann" and organizationUnit "Lee", and the loop below
					// builds name "Ann, Lee". With more than three words, only the first three
					// reach these fields, but all of them reach name.
					String[] totalName = nameStr.split(" ");
					String curName = "";
					if( totalName.length == 1 )
					{
						result.organizationUnit = totalName[0];
					}
					else if( totalName.length == 2)
					{
						result.nameSuffix = totalName[0];
						result.organizationUnit = totalName[1];
					}
					else
					{
						result.nameSuffix = totalName[0];
						result.namePrefix = totalName[1];
						result.organizationUnit = totalName[2];
					}
					
					for(int j=0;j<totalName.length;j++)
					{
						String tempName = totalName[j];
						if( j == totalName.length-1)
						{
							if( tempName != "" )
							{
								curName += tempName;
							}
						}
						else
						{
							if( tempName != "" )
							{
								curName += tempName + ", " ;
							}
						}
					}
					
					result.name = curName;		
				}
			}
			else if( currlines.startsWith("TEL") )
			{
				// Type parameters sit before the first colon, and the whole line, parameters
				// included, is searched. HOME is checked before WORK, so "TEL;TYPE=WORK:555" lands
				// in workPhones as "555", and a line naming both goes to homePhones.
				String tel = fieldValue(currlines);
				
				if( tel != "" )
				{
					if( currlines.indexOf("HOME") >=0 )
					{
						result.homePhones.add(tel);
					}
					else if ( currlines.indexOf("WORK") >= 0 )
					{
						result.workPhones.add(tel);
					}
					else
					{
						result.mainPhones.add(tel);
					}		
				}
			}
			else if( currlines.startsWith("EMAIL") )
			{
				String curEmails = "";
				String[] emailStr = currlines.split(":");
				for(int j=1;j<emailStr.length;j++)
				{
					if( j==1)
					{
						if(emailStr[j] != "" )
						{
							curEmails += emailStr[j];
						}
					}
					else
					{
						if( emailStr[j] != "" )
						{
							curEmails += ":" + emailStr[j];
						}
					}
				}
				
				if( curEmails != "" )
				{
					if( currlines.indexOf("HOME") >=0)
					{
						Log.d("WJL", "The home email is:" + curEmails);
						result.homeEmails.add(curEmails);
					}
					else if( currlines.indexOf("WORK") >= 0)
					{
						result.workEmails.add(curEmails);
					}
					else
					{
						result.emails.add(curEmails);
					}
				}
			}
			else if( currlines.startsWith("URL") )
			{
				//Url
				String curUrls = "";
				String[] urlStr = currlines.split(":");
				for(int j=1;j<urlStr.length;j++)
				{
					if( j==1)
					{
						if(urlStr[j] != "" )
						{
							curUrls += urlStr[j];
						}
					}
					else
					{
						if( urlStr[j] != "" )
						{
							curUrls += ":" + urlStr[j];
						}
					}
				}
			
				if( curUrls != "" )
				{
					if( currlines.indexOf("HOME") >= 0)
					{
						result.homeUrls.add(curUrls);
					}
					else if( currlines.indexOf("WORK") >= 0)
					{
						result.workUrls.add(curUrls);
					}
					else
					{
						result.urls.add(curUrls);
					}	
				}				
			}
			else if( currlines.startsWith("ORG") )
			{
				//Company
				company = fieldValue(currlines);
				// The ORG value is kept whole, so organization units stay semicolon-separated,
				// e.g. "ORG:Acme;Sales" stores "Acme;Sales".
				if( company != "" )
				{
					result.company = company;
				}
			}
			else if ( currlines.startsWith("TITLE" ))
			{
				//Title
				title = fieldValue(currlines);
				if( title != "" )
				{
					result.title = title;
				}
			}
			else if (currlines.startsWith("BDAY"))
			{
				//Birthday
				String birthday = fieldValue(currlines);
				// BDAY must be compact year, month, day digits, and it is rewritten as
				// month/day/year. On a ParseException the trace is printed, originDate stays null
				// and the birthday field keeps its earlier value.
				SimpleDateFormat dateSrc = new SimpleDateFormat("yyyyMMdd",Locale.US); 
				SimpleDateFormat dateDst = new SimpleDateFormat("MM/dd/yyyy"); 
				Date originDate = null;
				try 
				{
					originDate = dateSrc.parse(birthday);
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
				if( originDate != null )
				{
					birthday = dateDst.format(originDate);
					
					if( birthday != "" )
					{
						result.birthday = birthday;
					}
				}
			}
			else if ( currlines.startsWith("ADR") )
			{
				//Address
				String curAddress = "";
				// Colon parts are rejoined as for EMAIL, then cut on ';' into the structured
				// address parts. "ADR;TYPE=HOME:;;1 Main St;Town;;12345;US" yields the parts "",
				// "", "1 Main St", "Town", "", "12345", "US". The empty parts are dropped, and the
				// result is "1 Main St\nTown\n12345\nUS".
				String[] addrStr = currlines.split(":");
				for(int j=1;j<addrStr.length;j++)
				{
					if( j==1)
					{
						if(addrStr[j] != "" )
						{
							curAddress += addrStr[j];
						}
					}
					else
					{
						if( addrStr[j] != "" )
						{
							curAddress += ":" + addrStr[j];
						}
					}
				}
				
				String formattedAddress = "";
				
				String[] addrNum = curAddress.split(";");
				for(int j=0;j<addrNum.length;j++)
				{
					String currAddress = addrNum[j];
					Pattern p = Pattern.compile("\t");  
					Matcher m = p.matcher(currAddress);  
					currAddress = m.replaceAll("");  
					// Set true exactly when the part is empty once tabs are gone, which is what
					// keeps empty or tab-only parts out of the address.
					boolean totallySame = true;
					if( currAddress.length() == 0)
					{
						totallySame = true;
					}
					else
					{
						totallySame = false;
					}
					if( currAddress != "" && !totallySame)
					{
						// Only the final part is appended without a newline, so kept parts are
						// newline-separated with no trailing break. String.split already drops
						// trailing empty parts.
						if( j == addrNum.length - 1 )
						{
							if( currAddress != "")
							{
								formattedAddress += currAddress;
							}
						}
						else
						{
							if( currAddress != "")
							{
								formattedAddress += currAddress + "\n" ;
							}
						}
					}
				}
				
				if( formattedAddress != "" )
				{
					// Addresses test WORK before HOME, the reverse of phones, e-mails and URLs.
					if( currlines.indexOf("WORK") >=0 )
					{
						Log.d("WJL", "The formattedaddress:" + formattedAddress);
						result.workAddresses.add(formattedAddress);
					}
					else if ( currlines.indexOf("HOME") >=0)
					{
						result.homeAddresses.add(formattedAddress);
					}
					else
					{
						result.addresses.add(formattedAddress);
					}
				}
				
			}
		}
	}
	
	//Parse meCard information from MECARD
	private void parseMeCard(String rawResult)
	{
		//Replace MECARD: with "" first
		rawResult = rawResult.replace("MECARD:", "");
		
		// MECARD fields are separated by ';', and most branches need the key followed by a colon.
		// The trailing ";;" produces empty strings that split drops.
		result.barcodeType = QrType.QR_CONTACT;
		String[] meCards = rawResult.split(";");
		
		String company = "";
		String title = "";
		
		for(int i=0;i<meCards.length;i++)
		{
			String currlines = meCards[i];
			if(currlines.startsWith("N:"))
			{
				//Name
				String nameStr = fieldValue(currlines);
				String curName = "";
				if( nameStr != "" )
				{
					// Words are joined with a bare comma, e.g. "N:John Doe" gives "John,Doe".
					// Unlike the vCard path, a later N field replaces an earlier name.
					String[] totalName = nameStr.split(" ");
					for(int j=0;j<totalName.length;j++)
					{
						String tempName = totalName[j];
						if( j == totalName.length-1)
						{
							if( tempName != "" )
							{
								curName += tempName;
							}
						}
						else
						{
							if( tempName != "" )
							{
								curName += tempName + "," ;
							}
						}
					}
					
					result.name = curName;
				}				
			}
			else if(currlines.startsWith("TEL:"))
			{
				//Phone
				String tel = fieldValue(currlines);
				if( tel != "" )
				{
					// MECARD carries no phone types, so every number goes to mainPhones.
					result.mainPhones.add(tel);
				}
				
			}
			else if (currlines.startsWith("EMAIL:"))
			{
				String curEmails = "";
				//Email
				String[] emailStr = currlines.split(":");
				for(int j=1;j<emailStr.length;j++)
				{
					if( j==1)
					{
						if(emailStr[j] != "" )
						{
							curEmails += emailStr[j];
						}
					}
					else
					{
						if( emailStr[j] != "" )
						{
							curEmails += ":" + emailStr[j];
						}
					}
				}
				
				if( curEmails != "" )
				{
					result.emails.add(curEmails);
				}
			}
			else if (currlines.startsWith("URL:"))
			{
				String curUrls = "";
				//Url
				
				
				String[] urlStr = currlines.split(":");
				for(int j=1;j<urlStr.length;j++)
				{
					if( j==1)
					{
						if(urlStr[j] != "" )
						{
							curUrls += urlStr[j];
						}
					}
					else
					{
						if( urlStr[j] != "" )
						{
							curUrls += ":" + urlStr[j];
						}
					}
				}
				if( curUrls != "" )
				{
					result.urls.add(curUrls);
				}
				
			}
			else if (currlines.startsWith("ORG"))
			{
				//Company
				company = fieldValue(currlines);
				result.company = company;
			}
			else if (currlines.startsWith("ADR:"))
			{
				//Address
				String curAddress = "";
				// Parts after the first colon are concatenated with nothing between, then the
				// address is cut on commas rather than semicolons. "ADR:1 Main St,Town,US" gives
				// "1 Main St\nTown\nUS".
				String[] addrStr = currlines.split(":");
				for(int j=1;j<addrStr.length;j++)
				{
					if(addrStr[j] != "" )
					{
						curAddress += addrStr[j];
					}
				}
				String[] addrNum = curAddress.split(",");
				String formattedAddress = "";
				for(int j=0;j<addrNum.length;j++)
				{
					String currAddress = addrNum[j];
					Pattern p = Pattern.compile("\t");  
					Matcher m = p.matcher(currAddress);  
					currAddress = m.replaceAll("");  
					boolean totallySame = true;
					if( currAddress.length() == 0)
					{
						totallySame = true;
					}
					else
					{
						totallySame = false;
					}
					if( currAddress != "" && !totallySame)
					{
						if( j == addrNum.length - 1)
						{
							if( currAddress != "")
							{
								formattedAddress += currAddress;
							}
							
						}
						else
						{
							if( currAddress != "")
							{
								formattedAddress += currAddress + "\n";
							}
						}
					}
				}
				
				if( formattedAddress != "" )
				{
					result.addresses.add(formattedAddress);
				}
			}
			else if (currlines.startsWith("NOTE:"))
			{
				//Note
				String notes = fieldValue(currlines);
				if( notes != "")
				{
					result.notes = notes;
				}

			}
			
			else if (currlines.startsWith("ORG:"))
			{
				//Company
				company = fieldValue(currlines);
				if( company != "")
				{
					result.company = company;
				}
				
			}
			
			else if (currlines.startsWith("TIL:"))
			{
				//Title
				title = fieldValue(currlines);
				if( title != "")
				{
					result.title = title;
				}
			}
			else if (currlines.startsWith("BDAY:"))
			{
				//Birthday
				String birthday = fieldValue(currlines);
				// Tabs are removed before parsing. After that it is the same compact-digits to
				// month/day/year conversion as the vCard BDAY branch.
				Pattern p = Pattern.compile("\t");  
				Matcher m = p.matcher(birthday);  
				birthday = m.replaceAll("");  
				SimpleDateFormat dateSrc = new SimpleDateFormat("yyyyMMdd",Locale.US); 
				SimpleDateFormat dateDst = new SimpleDateFormat("MM/dd/yyyy"); 
				Date originDate = null;
				try 
				{
					originDate = dateSrc.parse(birthday);
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
				if( originDate != null )
				{
					birthday = dateDst.format(originDate);
					if( birthday != "")
					{
						result.birthday = birthday;
					}
				}
			}
		}
	}
	
	private void parseUrl(String rawResult)
	{
		// The exact "url:" and "URL:" texts are removed wherever they occur. Other casings stay,
		// and http, https and www input passes through unchanged.
		result.barcodeType = QrType.QR_URL;
		//Replace url:
		String url = rawResult.replace("url:", "");
		url = url.replace("URL:", "");
		result.url = url;
	}
	
	private void parseTel(String rawResult)
	{
		// Only the exact "TEL:" and "tel:" texts are stripped, so mixed-case input such as
		// "Tel:123", which parse also routes here, keeps its prefix.
		result.barcodeType = QrType.QR_PHONENUMBER;
		String tel = rawResult.replace("TEL:", "");
		tel = tel.replace("tel:", "");
		result.tel = tel;
	}
	
	/**
	 * The text between a line's first and second colon, e.g. "TEL:123" gives "123"; a line with
	 * nothing after its key, such as "ORG:", gives "".
	 */
	private static String fieldValue(String line)
	{
		// A value with its own colons is cut at the next one, e.g. "NOTE:a:b" gives "a"; the
		// EMAIL, URL and ADR branches rebuild their values for this reason.
		String[] fieldStr = line.split(":");
		return fieldStr.length > 1 ? fieldStr[1] : "";
	}
	
	private void parseEmailAddress(String rawResult)
	{
		// Reached only for MAILTO: or MATMSG: input carrying none of the option markers parse
		// looks for, so a colon is always present.
		result.barcodeType = QrType.QR_EMAILADDRESS;
		// Keeps the address after the scheme and a MATMSG "TO:" key, up to a ';' or '?', e.g.
		// "mailto:a@b" and "MATMSG:TO:a@b;;" give "a@b".
		String email = rawResult.substring(rawResult.indexOf(':') + 1).replaceFirst("(?i)^TO:", "").split("[;?]")[0];
		result.email = email;
	}
	

	
	private void parseMailto(String rawResult)
	{
		result.barcodeType = QrType.QR_EMAIL;
		// The upper-cased copy is used only to choose the format; values are taken from the
		// original text.
		String upperResult = rawResult.toUpperCase();
		if(upperResult.startsWith("MATMSG:"))
		{
			//MATMSG format
			rawResult = rawResult.replace("MATMSG:", "");
			// For "MATMSG:TO:a@b;SUB:Hi;BODY:Yo;;" the segments give emailTo "a@b", emailSubject
			// "Hi" and emailBody "Yo".
			String[] splitstring = rawResult.split(";");
			for(int i=0;i<splitstring.length;i++)
			{
				Log.d("DDD", "The to is:" + splitstring[i]);
				// A segment shorter than three characters cannot hold a key and a value; "Not
				// Available" matches none of the key tests, so such a segment is ignored.
				if( splitstring[i].length() < 3 )
				{
					splitstring[i] = "Not Available";
				}
				Pattern p = Pattern.compile("\t");  
				Matcher m = p.matcher(splitstring[i]);  
				splitstring[i] = m.replaceAll("");  
				if( splitstring[i].toUpperCase().startsWith("TO:"))
				{
					String tempto = splitstring[i];	
					Log.d("DDD", "The to is:" + tempto);
					tempto = tempto.replace("TO:", "");
					tempto = tempto.replace("to:", "");
					Log.d("DDD", "The to is:" + tempto);
					result.emailTo = tempto;
					
				}
				else if ( splitstring[i].toUpperCase().startsWith("SUB:"))
				{
					
					String tempsubject = splitstring[i];
					tempsubject = tempsubject.replace("SUB:", "");
					tempsubject = tempsubject.replace("sub:", "");
					
					result.emailSubject = tempsubject;
				}
				else if (splitstring[i].toUpperCase().startsWith("BODY:"))
				{
					String tempBody = splitstring[i];
					
					tempBody = tempBody.replace("BODY:", "");
					tempBody = tempBody.replace("body:", "");
					
					result.emailBody = tempBody;	
				}
			}
		}
		else if(upperResult.startsWith("MAILTO:"))
		{
			//means it is other email program
			String tempRawResult = rawResult;
			// The prefix is cut by length, so any casing of "mailto:" is removed.
			tempRawResult = tempRawResult.substring("MAILTO:".length());
			// Part 0 is the recipient, and the query after '?' holds '&'-separated options.
			// "mailto:a@b?subject=Hi&body=Yo" gives emailTo "a@b", emailSubject "Hi" and emailBody
			// "Yo". Without a '?', only emailTo is set.
			String[] splitstring = tempRawResult.split("\\?");
			result.emailTo = splitstring[0];
			if(splitstring.length >= 2)
			{
				for(int i=0;i<splitstring.length;i++)
				{
					String[] SplitMoreString = splitstring[i].split("&");
					
					for(int j=0;j<SplitMoreString.length;j++)
					{
						if( SplitMoreString[j].length() < 3 )
						{
							SplitMoreString[j] = "Not Available";
						}		
						Pattern p = Pattern.compile("\t");  
						Matcher m = p.matcher(SplitMoreString[j]);  
						String singleSegmentString = m.replaceAll("");  
						
						// Option keys are matched in lowercase only, and values are stored as they
						// appear, with no percent-decoding. "bcc=" does not start with "cc=", so
						// the two keys never collide.
						if(singleSegmentString.startsWith("subject="))
						{
							//has subject
							singleSegmentString = singleSegmentString.replace("subject=","");
							result.emailSubject = singleSegmentString;
						}
						else if(singleSegmentString.startsWith("body="))
						{
							//has body
							singleSegmentString = singleSegmentString.replace("body=","");
							result.emailBody = singleSegmentString;
						}
						else if(singleSegmentString.startsWith("cc="))
						{
							//has cc
							singleSegmentString = singleSegmentString.replace("cc=","");
							result.emailCc = singleSegmentString;
						}
						else if(singleSegmentString.startsWith("bcc="))
						{
							//has bcc
							singleSegmentString = singleSegmentString.replace("bcc=","");
							result.emailBcc = singleSegmentString;
						}
					}	
				}
			}
		}
	}
	
	private void parseSms(String rawResult)
	{
		result.barcodeType = QrType.QR_MESSAGE;
		String[] smsSubstrings = rawResult.split(":", 3);
		// Needs at least SMSTO, number and body. "SMSTO:1:hi" gives smsTo "1" and smsBody "hi".
		// The body keeps any further colons; with fewer parts only the type is set.
		if( smsSubstrings.length > 2 )
		{
			String smsTo = smsSubstrings[1];
			String smsBody = smsSubstrings[2];
			result.smsTo = smsTo;
			result.smsBody = smsBody;
		}
	}
	
	private void parseVEvent(String rawResult)
	{
		// Each line is matched by prefix, so parameters before the colon, as in
		// "DTSTART;TZID=...:", are allowed; lines matching none of the four keys are ignored.
		result.barcodeType = QrType.QR_EVENT;
		String[] eventSubStrings = rawResult.split("\r?\n");
		for(int i=0;i<eventSubStrings.length;i++)
		{
			String currlines = eventSubStrings[i];
			if( currlines.startsWith("SUMMARY"))
			{
				String eventSummary = fieldValue(currlines);
				Pattern p = Pattern.compile("\t");  
				Matcher m = p.matcher(eventSummary);  
				eventSummary = m.replaceAll("");  
				// The summary is stored only if something is left once tabs are removed.
				if( eventSummary.length() > 0 )
				{
					result.eventSummary = eventSummary;
				}			
			}
			else if ( currlines.startsWith("LOCATION"))
			{
				String curLocation = "";
				String[] locStr = currlines.split(":");
				for(int j=1;j<locStr.length;j++)
				{
					if( j==1)
					{
						curLocation = locStr[j];
					}
					else
					{
						curLocation= locStr[j];
					}
				}
				
				Pattern p = Pattern.compile("\t");  
				Matcher m = p.matcher(curLocation);  
				curLocation = m.replaceAll("");  
				if( curLocation != "")
				{
					result.eventLocation = curLocation;
				}
			}
			else if ( currlines.startsWith("DTSTART"))
			{
				String startDate = fieldValue(currlines);
				Pattern p = Pattern.compile("\t");  
				Matcher m = p.matcher(startDate);  
				startDate = m.replaceAll("");  
				
				// Only the UTC basic form (digits, literal T, digits, literal Z) parses. A
				// date-only value lacks the T and throws, which leaves eventStart unset. Both
				// formatters use GMT, so the shown clock time is the UTC time in 12-hour form with
				// an AM/PM marker.
				SimpleDateFormat dateSrc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",Locale.ENGLISH); 
				SimpleDateFormat dateDst = new SimpleDateFormat("MM/dd/yyyy hh:mm a"); 
				dateDst.setTimeZone(TimeZone.getTimeZone("GMT"));
				dateSrc.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date originDate = null;
				try 
				{
					originDate = dateSrc.parse(startDate);
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
				if( originDate != null )
				{
					startDate = dateDst.format(originDate);
					result.eventStart = startDate;
				}
			}
			else if (currlines.startsWith("DTEND"))
			{
				// Converts the end time into eventEnd the same way as DTSTART.
				String startDate = fieldValue(currlines);
				SimpleDateFormat dateSrc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",Locale.ENGLISH); 
				SimpleDateFormat dateDst = new SimpleDateFormat("MM/dd/yyyy hh:mm a"); 
				dateDst.setTimeZone(TimeZone.getTimeZone("GMT"));
				dateSrc.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date originDate = null;
				try 
				{
					originDate = dateSrc.parse(startDate);
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
				if( originDate != null )
				{
					startDate = dateDst.format(originDate);				
					
					result.eventEnd = startDate;
				}
			}
		}
	}

	
	private void parseGeo(String rawResult)
	{
		// "GEO:" and "geo:" are removed, and anything after the first ';' is dropped. Exactly two
		// comma parts are required: "geo:48.2,16.3" gives latitude "48.2" and longitude "16.3".
		// With three parts, such as an altitude, both fields stay unset. Values are kept as
		// strings, with no range check.
		result.barcodeType = QrType.QR_LOCATION;
		String geoStrings = rawResult.replace("GEO:", "");
		geoStrings = geoStrings.replace("geo:", "");
		geoStrings = geoStrings.split(";")[0];
		String[] geoDetail = geoStrings.split(",");
		if( geoDetail.length == 2)
		{
			Pattern p = Pattern.compile("\t");  
			Matcher m = p.matcher(geoDetail[0]);  
			String latitude = m.replaceAll("");  
			
			result.latitude = latitude;
			
			p = Pattern.compile("\t");  
			m = p.matcher(geoDetail[1]);  
			String longitude = m.replaceAll("");
			result.longitude = longitude;
		}
	}
	
	public void parse(String rawResult)
	{
		// Stored before dispatch so every path, including plain text, keeps the original string. A
		// null argument throws here.
		result.rawContent = rawResult;

		// Order matters. The vCard and MECARD markers are searched anywhere in the text and
		// case-sensitively, before any prefix test, so text merely containing "MECARD" is treated
		// as a MeCard. The other formats are chosen by case-insensitive prefixes, with VCALENDAR
		// searched anywhere but tested only after them.
		if( rawResult.indexOf("BEGIN:VCARD") >= 0)
		{
			parseVCard(rawResult);
		}
		else if(rawResult.indexOf("MECARD") >= 0 )
		{
			parseMeCard(rawResult);
		}
		else if(rawResult.toUpperCase().startsWith("URL:") || rawResult.toUpperCase().startsWith("HTTP:") || rawResult.toUpperCase().startsWith("HTTPS:") || rawResult.toUpperCase().startsWith("WWW."))
		{
			parseUrl(rawResult);
		}
		else if( rawResult.toUpperCase().startsWith("TEL:"))
		{
			parseTel(rawResult);
		}
		else if( rawResult.toUpperCase().startsWith("MAILTO:") || rawResult.toUpperCase().startsWith("MATMSG:") )
		{
			//Will need to handle the subject, body, to as required for emails
			if( rawResult.toUpperCase().indexOf("SUB:") >= 0 || rawResult.toUpperCase().indexOf("BODY:") >= 0 || rawResult.toUpperCase().indexOf("SUBJECT=") >= 0 
					|| rawResult.toUpperCase().indexOf("BODY=") >= 0|| rawResult.toUpperCase().indexOf("CC=") >= 0 || rawResult.toUpperCase().indexOf("BCC=") >= 0 )
			{
				//Some of the email options here
				parseMailto(rawResult);
			}
			else
			{
				parseEmailAddress(rawResult);
			}
		}
		else if ( rawResult.toUpperCase().startsWith("SMSTO:") )
		{
			//Will need to handle the subject, body, to as required for sms
			parseSms(rawResult);
		}
		else if( rawResult.toUpperCase().startsWith("GEO"))
		{
			// Chosen by the bare "GEO" prefix, but parseGeo removes only "GEO:" or "geo:", so
			// other forms keep their prefix in the latitude part.
			parseGeo(rawResult);
		}
		else if ( rawResult.toUpperCase().indexOf("VCALENDAR") >= 0)
		{
			//Vcalendar information
			parseVEvent(rawResult);
		}
		else
		{
			// Fallback for anything unrecognized: the whole input is kept as plain text.
			result.barcodeType = QrType.QR_TEXT;
			result.text = rawResult;
		}
	}
}
