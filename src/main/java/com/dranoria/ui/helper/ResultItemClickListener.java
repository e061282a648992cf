/*
 * Runs the action for a tapped result row, chosen by the fragment's result type and sometimes by
 * the row index. Most branches read the row through its "keyname" entry, while phone, location and
 * email-address results act on the whole result instead of the tapped row. Links open inside the
 * app through the activity's jump manager, while calls, mail and maps start Android intents.
 */
package com.dranoria.ui.helper;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.EmailShare;
import com.dranoria.commons.util.IntentHelper;
import com.dranoria.parsed.QrResultParser;

import java.util.Map;

class ResultItemClickListener implements AdapterView.OnItemClickListener {
	
	final ResultFragment fragment;

    ResultItemClickListener(ResultFragment f)
    {
      fragment = f;
    }
	
	@Override
	public void onItemClick(AdapterView av, View v, int which, long row)
	{
		if(fragment.resultType == QrType.QR_EMAIL)
		{
			// Only the first row responds; other rows of an email result do nothing.
			if (which == 0) {
				String keyName = (String) ((Map) fragment.resultList.get(which)).get("keyname");
				EmailShare.shareEmail((String) ((Map) fragment.resultList.get(which)).get(keyName));
			}
		}else if(fragment.resultType == QrType.QR_MESSAGE)
		{
			if (which == 0) {
				String keyName = (String) ((Map) fragment.resultList.get(which)).get("keyname");
				Uri number = Uri.parse("tel:"
						+ ((Map) fragment.resultList.get(which))
								.get(keyName));
				Intent dial = new Intent(Intent.ACTION_DIAL, number);
				// Opens the dialer with the number filled in, e.g. tel:5551234, without placing
				// the call.
				fragment.getActivity().startActivityForResult(dial, 25);
			}
		}else if(fragment.resultType == QrType.QR_PHONENUMBER)
		{
			IntentHelper.dialPhone(fragment.resultList);
		}else if(fragment.resultType == QrType.QR_LOCATION)
		{
			// Coordinates come from parsing the raw scanned text again, whichever row was tapped.
			QrResultParser parser = new QrResultParser();
			parser.parse(((MainActivity) fragment.getActivity()).qr_source_code);
			Uri geo = Uri.parse("geo:"+parser.result.latitude+","+parser.result.longitude+"?q=");
			Intent view = new Intent(Intent.ACTION_VIEW, geo);
			fragment.getActivity().startActivity(view);
		}else if(fragment.resultType == QrType.QR_EMAILADDRESS)
		{
			
			// Uses the last row that carries an "email" value.
			String email = null;
			for(int i=0;i<fragment.resultList.size();i++){
				email = ((Map)fragment.resultList.get(i)).get("email") != null ? (String)((Map)fragment.resultList.get(i)).get("email") : email; 
			}
			
			EmailShare.shareEmail(email);
			
		}else if(fragment.resultType == QrType.QR_URL)
		{
			// Reads the tapped row's own value through its keyname, so each URL row opens its own
			// link.
			String keyName = (String) ((Map) fragment.resultList.get(which)).get("keyname");
			String url = (String) ((Map) fragment.resultList.get(which)).get(keyName);
			if(url != null)
			{
				FragmentJumpTarget target = new FragmentJumpTarget();
				target.url = url;
				((MainActivity) fragment.getActivity()).fragJumpMgr.jumpTo(target);
			}
			
		} else if(fragment.resultType == QrType.QR_CONTACT)
		{
			
			String keyName = (String) ((Map) fragment.resultList.get(which)).get("keyname");
			String data = (String) ((Map) fragment.resultList.get(which)).get(keyName);
			// Contact rows say what they hold in a "Type" field; rows without one, or with an
			// unknown value, do nothing.
			String type = (String) ((Map) fragment.resultList.get(which)).get("Type");
			
			if(type != null)
			{
				if(type.equals("email"))
				{
					Intent e = new Intent(Intent.ACTION_SEND);
					// Sends the tapped address as the recipient list of a generic send intent.
					e.setType("application/octet-stream");
					String[] sendto = {data};
			        e.putExtra(Intent.EXTRA_EMAIL, sendto);
				   fragment.getActivity().startActivityForResult(e, 19);	
				}else if(type.equals("url"))
				{
					String url = data;
					if(url != null)
					{
						FragmentJumpTarget target = new FragmentJumpTarget();
						target.url = url;
						((MainActivity) fragment.getActivity()).fragJumpMgr.jumpTo(target);
					}
				}else if(type.equals("tel"))
				{
					Uri number = Uri.parse("tel:"
							+ data);
					Intent dial = new Intent(Intent.ACTION_DIAL, number);
					fragment.getActivity().startActivityForResult(dial, 25);
					
				}
			}
		}
	}
}
