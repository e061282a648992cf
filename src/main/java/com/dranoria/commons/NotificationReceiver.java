/*
 * Receives broadcasts and takes one of two paths. When the intent carries an "alarm" extra, it
 * posts a status-bar notification saying how many saved deals expire soon, taking the count from
 * the "expNumber" extra and the notification id from the "index" extra; tapping the notification
 * opens MainActivity. Otherwise it checks for the open-view action, and when the "OpenView" extra
 * is "DealMod" it switches the current MainActivity to the deals fragment.
 */
package com.dranoria.commons;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.ui.helper.FragmentType;

public class NotificationReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String alarm = intent.getStringExtra("alarm");
        Notification n;

        if (alarm != null) {
            // The count defaults to 0 when absent, which takes the plural branch and reads "You
            // have 0 saved deals...".
            int expNum = intent.getIntExtra("expNumber", 0);
            intent.removeExtra("expNumber");
            Log.d("FFF", "The expNumber is" + expNum);
            // Only a count of exactly 1 gets the singular wording; 3 gives "You have 3 saved deals
            // that will be expiring soon!".
            if (expNum == 1) {
                n = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.barcode_icon)
                        .setContentTitle("PocketShopper")
                        .setContentText(String.format("You have %d saved deal that will be expiring soon!", expNum)).build();

            } else {
                n = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.barcode_icon)
                        .setContentTitle("PocketShopper")
                        .setContentText(String.format("You have %d saved deals that will be expiring soon!", expNum)).build();

            }
            // Plain assignment replaces any flags the builder set and keeps only auto-cancel, so a
            // tap dismisses the notification.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Bundle bundle = new Bundle();
            //add data into bundle
            bundle.putString("Notification", "Notification");
            //now add bundle into intent
            newIntent.putExtras(bundle);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every such notification share one
            // PendingIntent, refreshed with the newest extras.
            n.contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A repeated index replaces the notification already shown under that id.
            nm.notify(intent.getIntExtra("index", 0), n);
        }else
        {
            String receiveAction = intent.getAction();
            Logger.logDebug("ihsapppushtoken", "receive action is " + receiveAction);
            if(receiveAction.equalsIgnoreCase("com.tormerio.open.view.ACTION")){
                Logger.logDebug("ihsapppushtoken", "receive openview action, par = " + intent.getStringExtra("OpenView"));
                String openview = intent.getStringExtra("OpenView");
                if(openview.equals("DealMod"))
                {

                    // The jump casts AppUtils.currentActivity to MainActivity, so a MainActivity
                    // must be the current activity when this broadcast arrives.
                    MainActivity mainActivity = (MainActivity) AppUtils.currentActivity;
                    mainActivity.fragJumpMgr.jumpTo(FragmentType.DealsFragment);
                }
            }
        }
    }
}
