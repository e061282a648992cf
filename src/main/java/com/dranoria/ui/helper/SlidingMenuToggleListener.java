/*
 * Click handler that tells BackgroundHelper about the menu button press, then closes the current
 * MainActivity's sliding menu if it is open and opens it otherwise.
 */
package com.dranoria.ui.helper;

import android.view.View;

import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;

public class SlidingMenuToggleListener implements View.OnClickListener
{

	@Override
	public void onClick(View v) {
		BackgroundHelper.onMenuButtonClick();
		MainActivity mainActivity = (MainActivity)AppUtils.currentActivity;
		if(mainActivity.isSlidingMenuOpened())
		{
			mainActivity.closeSlidingMenu();
		}
		else
		{
			mainActivity.openSlidingMenu();
		}
	}

}
