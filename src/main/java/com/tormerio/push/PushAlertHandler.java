/*
 * Turns push data into an alert dialog. The comma-separated Actions ordinals pick up to three
 * buttons, each labelled from the bundle key named after its ActionType. Nothing is shown without
 * a title or body, or when no label could be collected, and choices go to the given listener.
 */
package com.tormerio.push;

import android.content.Context;
import android.os.Bundle;
import com.tormerio.util.Logger;

import java.util.ArrayList;

public class PushAlertHandler
{
	private PushAlertDialog alertDialog;

	public void showAlert(Context context, final Bundle bundle, final ActionListener listener)
	{
		Logger.logDebug("ihssession", "hspushalert showalert function entranced");
		String title = bundle.getString("Title");
		String body = bundle.getString("Body");
		if ((title != null) || (body != null))
		{
			// Caps the buttons at three to match PushAlertDialog's button slots; e.g. "0,1,2,3"
			// yields ActionOK, ActionCancel and ActionURL and drops 3.
			final int count = 3;
			ArrayList actionTypes = new ArrayList();
			ArrayList actionNames = new ArrayList();
			int i = 0;
			String actionTypeStr = bundle.getString("Actions");
			try
			{
				for (String actionType : actionTypeStr.split(","))
				{
					if (i >= count)
						break;
					i++;
					// A non-number, an out-of-range ordinal or a null Actions string throws and
					// ends the loop, and the buttons collected so far are still shown.
					int actionTypeInt = Integer.valueOf(actionType);
					actionTypes.add(Integer.valueOf(actionTypeInt));
					Logger.logDebug("ihssession", "action type is " + actionType);
					ActionType type = ActionType.values()[actionTypeInt];
					Logger.logDebug("ihssession", "action type is(enum) " + type);
					switch (type)
					{
						case ActionOK:
							// A missing label key adds null, which still counts as a button.
							actionNames.add(bundle.getString("ActionOK"));
							break;

						case ActionCancel:
							actionNames.add(bundle.getString("ActionCancel"));
							break;

						case ActionURL:
							actionNames.add(bundle.getString("ActionURL"));
							break;

						case ActionNotRate:
							actionNames.add(bundle.getString("ActionNotRate"));
							break;

						case ActionRate:
							actionNames.add(bundle.getString("ActionRate"));
							break;

						case ActionDownload:
							actionNames.add(bundle.getString("ActionDownload"));
							break;

						case ActionMailTo:
							actionNames.add(bundle.getString("ActionMailTo"));
							break;

						case ActionOpen:
							actionNames.add(bundle.getString("ActionOpen"));
							break;
						default:
							break;
					}

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (actionNames.size() >= 1)
			{
				int resId = bundle.getInt("Icon");
				
				Logger.logDebug("ihssession", "show the hspushalertview now");
				alertDialog = new PushAlertDialog(context, title, body, resId, actionNames, actionTypes, listener);
				alertDialog.show();
			}
		}
	}
}
