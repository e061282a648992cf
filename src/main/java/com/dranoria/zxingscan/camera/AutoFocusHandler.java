/*
 * Forwards the camera's auto-focus result to a registered Handler 1.5 seconds later, as a Boolean
 * message object under the code given to setHandler.
 */
package com.dranoria.zxingscan.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class AutoFocusHandler implements Camera.AutoFocusCallback {

  private Handler handler;
  private int messageWhat;

  void setHandler(Handler handler,int what) {
    this.handler = handler;
    this.messageWhat=what;
  }

  @Override
  public void onAutoFocus(final boolean success, final Camera camera) {
    if (handler != null) 
    {
      Log.d("DDD","The auto focus has been called!");
      Message msg = handler.obtainMessage(messageWhat, success);
      long delayMS =1500L;
      handler.sendMessageDelayed(msg, delayMS);
      // Clearing the handler means each setHandler call covers one callback. Later callbacks are
      // only logged until setHandler is called again.
      handler = null;
    }
    else {
      Log.d("DDD", "Got auto-focus callback, but no handler for it");
    }
  }

}
