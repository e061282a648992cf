/*
 * Abstract fragment that gives UI pages default hooks to override: empty callbacks, null arrays
 * and zero ids. It also adds final helpers that act on the title bar and fragment stack of the
 * current activity. Those helpers cast AppUtils.currentActivity to MainActivity, and some also to
 * BaseSherlockActivity. A null or differently typed current activity therefore throws.
 */
package com.tormerio.push;

import android.support.v4.app.Fragment;

import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.ui.helper.BackgroundHelper;
import com.dranoria.ui.helper.FragmentType;

public abstract class BaseFragment extends Fragment {
	
	public EditMode editMode = EditMode.NORMAL;
	public abstract String getPageName();

	public void onItemSelected(FragmentType item){}

	public String[] getMenuItems(int sub) {
		return null;
	}

    public void onTitleChanged(String title){

    }
    public int getMenuId(){ return 0;}
	public void onSearch(String query) {

	}
	
	public final Boolean onTitleBarAction(int itemId) {
		// Passes the navigator's current fragment and the item id to the title bar. When the bar
		// reports the action as its own, the bar is set to state 1.
		boolean isBelong = ((MainActivity)AppUtils.currentActivity).titleBar.handleAction(((BaseSherlockActivity)AppUtils.currentActivity).fragJumpMgr.currentFragment(), itemId);
		if(isBelong)
			setTitleBarState(1);
		return isBelong;
	}
	
	public final void setTitleBarState(int state) {
		((MainActivity)AppUtils.currentActivity).titleBar.setState(state);
	}
	
	public String[] getActions() {
		return null;
	}

	public int[] getIconIds() {
		return null;
	}

	public int getTitleRes() {
		return 0;
	}
	
	public int[] getIds() {
		return null;
	}

	public void popFragment() {
		((BaseSherlockActivity)AppUtils.currentActivity).fragJumpMgr.popFragment();
	}

	public void onShow() {
		
	}

	public void onHide() {
		
	}

	public void onPrepare() {
		
	}

	public void onRelease() {
		
	}

	public void onRefresh() {
		
	}

    public void onReset() {

    }
	public final void collapseTitleBar(){
		if(((MainActivity)AppUtils.currentActivity).titleBar.isExpanded())
			((MainActivity)AppUtils.currentActivity).titleBar.collapse();
	}

    public void onAttachBar(){

    }

    public void refreshUi(){
        BackgroundHelper.refresh();
    }

    public void onDetachBar(){

    }
}
