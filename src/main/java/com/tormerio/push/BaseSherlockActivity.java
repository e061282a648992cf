/*
 * Fragment-based base activity with the same AppUtils and SessionManager bookkeeping as
 * BaseActivity, plus a FragmentNavigator that BaseFragment uses to find and pop fragments. Here
 * currentActivity is set in onCreate, onRestart and onResume. In onRestart and onResume it is set
 * before super is called.
 */
package com.tormerio.push;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.tormerio.util.AppUtils;
import com.dranoria.ui.helper.FragmentNavigator;

public class BaseSherlockActivity extends SherlockFragmentActivity {
	/**
	 * Each activity instance creates its own navigator along with the object, so a recreated
	 * activity starts with a fresh one.
	 */
	public FragmentNavigator fragJumpMgr = new FragmentNavigator();
	
	
    // Set static references to this activity
    private void setReferences() {
        AppUtils.currentActivity = this;
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(AppUtils.appContext==null)
    		AppUtils.appContext = getApplicationContext();
        setReferences();
        SessionManager.getInstance().onLifecycleEvent(getClass().getName(), "create");
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
        SessionManager.getInstance().onLifecycleEvent(getClass().getName(), "destroy");
	}
	@Override
	protected void onPause() {			
		super.onPause();
        SessionManager.getInstance().onLifecycleEvent(getClass().getName(), "pause");
	}
	
	@Override
    protected void onRestart() {  	
        setReferences();
        super.onRestart();
        AppUtils.appContext = getApplicationContext();
        SessionManager.getInstance().onLifecycleEvent(getClass().getName(), "restart");
    }
	
	@Override
	protected void onResume() {
        setReferences();
		super.onResume();
        SessionManager.getInstance().onLifecycleEvent(getClass().getName(), "resume");
	}

	@Override
	protected void onStart() {
		super.onStart();
        SessionManager.getInstance().onLifecycleEvent(getClass().getName(), "start");
	}

	@Override
	protected void onStop() {
		super.onStop();
        SessionManager.getInstance().onLifecycleEvent(getClass().getName(), "stop");
	}

}
