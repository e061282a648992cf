/*
 * Static helpers that hand text, a file, a saved bitmap or a set of mail fields to the system as
 * an ACTION_SEND intent typed message/rfc822. Each one builds the intent and then launches it
 * through the app's current activity, which must be a MainActivity. Every method uses request code
 * 19, so a returned result can't tell which helper started it.
 */
package com.dranoria.commons.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class EmailShare {


    public static void shareImage(Bitmap bitmap, String fileName) {
        // The bitmap is written to a file first; if saving returns null, nothing is sent and the
        // bitmap is not recycled.
        File f = ScannerUtils.saveBitmapToFile(bitmap, fileName);
        if (f != null) {
            Intent it = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(f);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.setType("image/*");
            // The later setType replaces the earlier one, so the intent goes out typed
            // message/rfc822.
            it.setType("message/rfc822");

            // The bitmap is recycled once its file exists, so callers must not draw or reuse it
            // after this call.
            bitmap.recycle();

            MainActivity act = (MainActivity) AppUtils.currentActivity;
            act.startActivityForResult(it, 19);
        }
    }

    public static void shareText(String text) {

        Intent it = new Intent(Intent.ACTION_SEND);

        it.setType("message/rfc822");
        it.putExtra(Intent.EXTRA_TEXT, text);

        MainActivity act = (MainActivity) AppUtils.currentActivity;
        act.startActivityForResult(it, 19);
    }

    public static void shareFile(String filePath, String subject) {

        File f = new File(filePath);
        Intent it = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(f);
        it.putExtra(Intent.EXTRA_STREAM, uri);
        it.setType("message/rfc822");
        MainActivity act = (MainActivity) AppUtils.currentActivity;
        act.startActivityForResult(it, 19);
    }

    public static void shareEmailFields(ArrayList array) {
        Intent it = new Intent(Intent.ACTION_SEND);
        String txt = null;
        it.setType("message/rfc822");
        for (int i = 0; i < array.size(); i++) {

            // Each map names its field under "keyname" and keeps the value under that same name;
            // for example, {keyname=subject, subject=Hi} sets the subject. Unknown names are
            // ignored, and a repeated name overwrites the earlier extra.
            String key = (String) ((Map) array.get(i)).get("keyname");
            if (key.equals("to")) {
                txt = (String) ((Map) array.get(i)).get(key);
                it.putExtra(Intent.EXTRA_EMAIL, new String[] {txt});
            } else if (key.equals("cc")) {
                txt = (String) ((Map) array.get(i)).get(key);
                it.putExtra(Intent.EXTRA_CC, new String[] {txt});
            } else if (key.equals("bcc")) {
                txt = (String) ((Map) array.get(i)).get(key);
                it.putExtra(Intent.EXTRA_BCC, new String[] {txt});
            } else if (key.equals("subject")) {
                txt = (String) ((Map) array.get(i)).get(key);
                it.putExtra(Intent.EXTRA_SUBJECT, txt);
            } else if (key.equals("body")) {
                txt = (String) ((Map) array.get(i)).get(key);
                it.putExtra(Intent.EXTRA_TEXT, txt);
            }
        }

        MainActivity act = (MainActivity) AppUtils.currentActivity;
        act.startActivityForResult(it, 19);
    }

    public static void shareEmail(String email) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("message/rfc822");
        it.putExtra(Intent.EXTRA_EMAIL, new String[] {email});

        MainActivity act = (MainActivity) AppUtils.currentActivity;
        act.startActivityForResult(it, 19);
    }
}
