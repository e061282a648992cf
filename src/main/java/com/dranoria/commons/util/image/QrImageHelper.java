/*
 * Maps a QR code type to an image path that depends on which fragment MainActivity is showing.
 * History screens use history_* icons, and the four QR creation and editing screens use qr_type_*
 * icons. getImagePath returns null when neither kind of screen is showing or when the type has no
 * icon there, so callers must handle null. getImageMap returns the history icons keyed by display
 * name, and two fixed test paths point into external storage.
 */
package com.dranoria.commons.util.image;

import android.os.Environment;

import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.contact.QrDetailFragment;
import com.dranoria.ui.contact.QrEditFragment;
import com.dranoria.ui.contact.QrGeneratorFragment;
import com.dranoria.ui.contact.QrTypeFragment;
import com.dranoria.ui.history.HistoryFragment;

import java.util.HashMap;
import java.util.Map;

public class QrImageHelper {


    /**
     * Both paths are built once, when the class loads, from the external storage directory at that
     * moment.
     */
    public static final String QR_TEST_PATH = Environment.getExternalStorageDirectory() + "/download_test/qrtest.png";
    public static final String EMAIL_TEST_PATH = Environment.getExternalStorageDirectory() + "/download_test/Email.png";

    /**
     * AppUtils.currentActivity must be a MainActivity at call time, or the casts below throw
     * ClassCastException.
     */
    public static String getImagePath(QrType qrType){
        if(((MainActivity)AppUtils.currentActivity).fragJumpMgr.currentFragment() instanceof HistoryFragment){
            // The history branch covers nine types, and any type not listed falls through to the
            // final null.
            if(qrType == QrType.QR_CONTACT){
                return "QRCodeImages/history_qr_contact.png";
            }
            else if(qrType == QrType.QR_TEXT){
                return "QRCodeImages/history_qr_text.png";
            }
            else if(qrType == QrType.QR_URL) {
                return "QRCodeImages/history_qr_url.png";
            }
            else if(qrType == QrType.QR_PHONENUMBER) {
                return "QRCodeImages/history_qr_phonenumber.png";
            }
            else if(qrType == QrType.QR_EMAIL) {
                return "QRCodeImages/history_qr_email.png";
            }
            else if(qrType == QrType.QR_EMAILADDRESS) {
                // On history screens QR_EMAIL and QR_EMAILADDRESS share one icon, while the
                // creation screens give them separate files.
                return "QRCodeImages/history_qr_email.png";
            }
            else if(qrType == QrType.QR_MESSAGE) {
                return "QRCodeImages/history_qr_message.png";
            }
            else if(qrType == QrType.QR_EVENT) {
                return "QRCodeImages/history_qr_event.png";
            }
            else if(qrType == QrType.QR_LOCATION) {
                return "QRCodeImages/history_qr_location.png";
            }
        }else if(((MainActivity)AppUtils.currentActivity).fragJumpMgr.currentFragment() instanceof QrTypeFragment || ((MainActivity)AppUtils.currentActivity).fragJumpMgr.currentFragment() instanceof QrEditFragment || ((MainActivity)AppUtils.currentActivity).fragJumpMgr.currentFragment() instanceof QrDetailFragment || ((MainActivity)AppUtils.currentActivity).fragJumpMgr.currentFragment() instanceof QrGeneratorFragment){
            // Only seven types have a creation-screen icon, so QR_EVENT and QR_LOCATION return
            // null here.
            if(qrType == QrType.QR_CONTACT){
                return "QRCodeImages/qr_type_contact.png";
            }
            else if(qrType == QrType.QR_TEXT){
                return "QRCodeImages/qr_type_text.png";
            }
            else if(qrType== QrType.QR_URL) {
                return "QRCodeImages/qr_type_url.png";
            }
            else if(qrType== QrType.QR_PHONENUMBER) {
                // Some file stems differ from the history ones, for example telephone instead of
                // phonenumber and sms instead of message.
                return "QRCodeImages/qr_type_telephone.png";
            }
            else if(qrType== QrType.QR_EMAIL) {
                return "QRCodeImages/qr_type_email.png";
            }
            else if(qrType== QrType.QR_EMAILADDRESS) {
                return "QRCodeImages/qr_type_emailaddress.png";
            }
            else if(qrType== QrType.QR_MESSAGE) {
                return "QRCodeImages/qr_type_sms.png";
            }
        }

        // Reached for any other current fragment, for a type missing from the matching branch, and
        // for a null qrType.
        return null;
    }
    /**
     * A new map is built on each call, keyed by ScannerUtils.toDisplayName of each type. Its paths match
     * the history branch of getImagePath, so both need to change together.
     */
    public static Map getImageMap(){
        Map imageMap = new HashMap();
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_CONTACT),"QRCodeImages/history_qr_contact.png");
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_EMAIL),"QRCodeImages/history_qr_email.png");
        // A display name shared by two types would leave a single entry, since HashMap keeps the
        // later put.
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_EMAILADDRESS),"QRCodeImages/history_qr_email.png");
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_EVENT),"QRCodeImages/history_qr_event.png");
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_LOCATION),"QRCodeImages/history_qr_location.png");
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_MESSAGE),"QRCodeImages/history_qr_message.png");
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_TEXT),"QRCodeImages/history_qr_text.png");
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_URL),"QRCodeImages/history_qr_url.png");
        imageMap.put(ScannerUtils.toDisplayName(QrType.QR_PHONENUMBER),"QRCodeImages/history_qr_phonenumber.png");
        return imageMap;
    }
}
