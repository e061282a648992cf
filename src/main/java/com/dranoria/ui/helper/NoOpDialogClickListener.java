/*
 * Button listener that does nothing, so the location error dialog simply closes when OK is
 * pressed.
 */
package com.dranoria.ui.helper;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener
{
	
	final ResultFragment fragment;

	NoOpDialogClickListener(ResultFragment f)
	{
		fragment = f;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		//do nothing
	}
					
}
