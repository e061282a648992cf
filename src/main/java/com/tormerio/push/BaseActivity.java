/*
 * Base activity that publishes itself through the AppUtils statics and reports each lifecycle
 * callback to SessionManager. appContext is filled from the application context in onCreate only
 * while it is still null, and overwritten in onRestart. currentActivity points at this activity
 * after onCreate and onRestart. Each callback calls super first, then passes the concrete class
 * name and an event word such as "create" or "stop".
 */
package com.tormerio.push;

import android.app.Activity;
import android.os.Bundle;

import com.tormerio.util.AppUtils;

public class BaseActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppUtils.appContext == null)
    		AppUtils.appContext = getApplicationContext();
		AppUtils.currentActivity = this;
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
		super.onRestart();
        AppUtils.appContext = getApplicationContext();
        AppUtils.currentActivity = this;
        SessionManager.getInstance().onLifecycleEvent(getClass().getName(), "restart");
    }
	
	@Override
	protected void onResume() {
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
