/*
 * Builds a non-cancellable alert with up to three buttons from parallel lists of labels and action
 * ordinals, and reports the chosen ordinal to an ActionListener before dismissing.
 */
package com.tormerio.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.ArrayList;

public class PushAlertDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	private ArrayList actions;
	private ArrayList actionTypes;
	private ActionListener listener;

	/**
	 * Slot order for labels: the first action goes on the negative button, the second on the
	 * neutral one and the third on the positive one; a fourth label would overrun this array.
	 */
	private int[] buttonIds = new int[]
	{ DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE };

	public PushAlertDialog(Context context, String title, String message, int icon, ArrayList actionNames, ArrayList actionTypes,
			ActionListener listener)
	{
		super(context);
		SessionFlags.enabled = true;
		this.listener = listener;
		setIcon(icon);
		setTitle(title);
		setMessage(message);
		setCancelable(false);
		actions = actionNames;
		this.actionTypes = actionTypes;

		if (actions != null)
			for (int i = 0; i < actionNames.size(); i++)
				setButton(buttonIds[i], (CharSequence) actionNames.get(i), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		int index = ((Integer) getButton(whichButton).getTag()).intValue();
		listener.onActionSelected(((Integer) actionTypes.get(index)).intValue());
		this.dismiss();
	}
	
	@Override
	public void show()
	{
		super.show();
		// Tags are set after super.show() because AlertDialog buttons exist only once the dialog
		// is shown; onClick reads them to map a button back to its list index.
		for (int i = 0; i < actions.size(); i++)
		{
			Button button = getButton(buttonIds[i]);
			button.setTag(Integer.valueOf(i));
		}
	}
}
