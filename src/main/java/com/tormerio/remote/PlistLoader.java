/*
 * Loads a property-list config file either from a saved local copy or from a URL, then reports to
 * a PlistLoadListener. The constructor starts a thread that checks whether the saved file is still
 * fresh; if so the listener is told at once, otherwise a UrlLoader fetches the URL and calls back
 * onLoaded or onLoadFailed. Downloaded data is saved first, encrypted when the file name is not a
 * plist, then read back and parsed into plistData, which getData returns.
 */
package com.tormerio.remote;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.tormerio.keys.AppKeys;
import com.tormerio.keys.PlistSource;
import com.tormerio.util.AppUtils;
import com.tormerio.util.CipherCodec;
import com.tormerio.util.FileUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;

public class PlistLoader implements UrlLoaderCallback {

    private UrlLoader urlLoader;
    private PlistLoadListener listener;
    private PlistSource source;
    private Map plistData;
    private String plistName;
    private final String logTag = "ihsPlistLoader";    

    public PlistLoader(final String plistName, final String url, PlistLoadListener listener) {
        initialize(plistName, listener);

        // The freshness check and any local-file callback run on this new thread, not the
        // caller's.
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                // No credentials are passed.
                loadOrRequest(plistName, url, null, null);
                super.run();
            }
        };

        loadThread.start();
    }


    /**
     * Returns 0 when the name is null, no stream is opened, the key is missing or the value is not
     * an Integer. When paFile is true, the pa file is decrypted and inflated first.
     */
    private int readIntFromPlist(String name, String key, boolean paFile) {
        int result = 0;
        if (name != null) {
            InputStream stream = null;
            if (paFile) {
                stream = FileUtils.openFile(FileUtils.getPaFilePath(AppUtils.appContext, name));
                try {
                    stream = CipherCodec.decryptAndInflate(stream);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return result;
                }
            } else {
                stream = FileUtils.openFile(FileUtils.getFilePath(AppUtils.appContext, name));
            }
            if (stream != null) {
                // Parsing here also replaces plistData, which is what getData returns when
                // loadOrRequest takes the local path.
                plistData = PropertyList.parsePlist(stream);
                try {
                    Object obj = plistData.get(key);
                    if (null == obj) {
                        result = 0;
                    } else {
                        // A non-Integer value makes the cast throw, and the catch turns it into 0.
                        result = (Integer) obj;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 0;
                }
            }
        }

        return result;
    }


    private void initialize(String plistName, PlistLoadListener listener) {

        this.urlLoader = new UrlLoader();
        this.urlLoader.setListener(this);

        this.plistName = plistName;
        this.listener = listener;
    }

    final void loadOrRequest(String name, String url, String userName, String password) {
        // A fresh local file skips the network and reports success at once.
        if (isLocalFresh(name)) {
            Logger.logDebug(logTag,"use local remoteconfi data");
            source = PlistSource.HSPlistLoaderSourceLocalFile;
            listener.onPlistLoaded(this);
        } else {
            //request from server
            Logger.logDebug(logTag,"request url is:" + url);
            // Cleared so getData gives null until the download is parsed.
            plistData = null;
            urlLoader.load(url,userName,password);
        }
    }

    private boolean isLocalFresh(String name) {
        // Milliseconds per day; multiplying the int interval by this long keeps the product in
        // long range.
        long day = 24 * 60 * 60 * 1000;


        File file = null;
        boolean needPaFile = false;

        // The encrypted pa file is preferred over the plain file when both exist.
        if (FileUtils.paFileExists(AppUtils.appContext, name)) {
            needPaFile = true;
            file = new File(FileUtils.getPaFilePath(AppUtils.appContext, name));
        } else {
            needPaFile = true;
            if (FileUtils.fileExists(AppUtils.appContext, name)) {
                needPaFile = false;
                file = new File(FileUtils.getFilePath(AppUtils.appContext, name));
            }
        }

        if (null != file) {
            long timeStamp = file.lastModified();

            // Fresh when the file time is known and still within the interval: with
            // MinimumUpdateInterval 1 and a file written 10 hours ago, 10 hours is under 24 and
            // the local copy is used; an interval of 0 or a missing key is never fresh.
            if (0 != timeStamp && (timeStamp + readIntFromPlist(name, AppKeys.minimumUpdateIntervalKey, needPaFile) * day > System.currentTimeMillis())) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }


    public Map getData() {
        return plistData;
    }


    @Override
    public void onLoaded(UrlLoader loader) {

        Logger.logDebug(logTag, "urlLoaderDidFinishLoading entrance");
        InputStream dataStream = null;
        try {
            dataStream = urlLoader.getStream();

            // Names that are not plist files are saved encrypted and must be decrypted after
            // reading back.
            boolean needCipherFile = FileUtils.isNotPlistFile(plistName);
            
            if (!needCipherFile) {
                FileUtils.saveStream(AppUtils.appContext, plistName, dataStream, needCipherFile);
                dataStream = FileUtils.openFile(FileUtils.getFilePath(AppUtils.appContext, plistName));
            } else {
                if( FileUtils.saveStream(AppUtils.appContext, plistName, dataStream, needCipherFile) ){
                    dataStream = FileUtils.openFile(FileUtils.getPaFilePath(AppUtils.appContext, plistName));
                    try {
                        dataStream = CipherCodec.decryptAndInflate(dataStream);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed encrypted save ends here without calling the listener.
                    return;
                }
            }

            plistData = PropertyList.parsePlist(dataStream);
        } catch (IllegalStateException e) {
            if (null != listener) {
                listener.onPlistLoadFailed(this, e);
            }

            e.printStackTrace();

            return;
        }

        source = PlistSource.HSPlistLoaderSourceServer;
        if (null != listener) {
            listener.onPlistLoaded(this);
        }

    }

    @Override
    public void onLoadFailed(UrlLoader loader, Exception exception) {
        Logger.logDebug(logTag,"didFailWithError entrance, error msg is:" + exception.getMessage());
        if (null != listener) {
            listener.onPlistLoadFailed(this, exception);
        }
    }

}
