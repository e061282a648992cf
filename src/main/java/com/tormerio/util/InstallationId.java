/*
 * Gives the app installation a random UUID that lasts across runs, stored as text in a file named
 * INSTALLATION under the app's files directory and cached in the instance after the first
 * successful read. getInstallationId creates the file when it is missing and then reads it back.
 * When that fails, it falls back to a fresh UUID and tries to save it.
 */
package com.tormerio.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    /**
     * This is per instance, so only calls through the same object skip the file.
     */
    private String cachedId = null;

    private String readFile(final File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private void writeFile(final File installation, final String content) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(content.getBytes());
        out.close();
    }

    private void writeRandomUuid(final File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Synchronized so that two threads on one instance cannot create and read the file at the same
     * time.
     */
    public synchronized String getInstallationId(Context context) {
        if (null == cachedId) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");

            try {
                if (!installation.exists()) {
                    writeRandomUuid(installation);
                }
                cachedId = readFile(installation);
            } catch (Exception e) {
                if (null == cachedId) {
                    cachedId = UUID.randomUUID().toString();
                    try {
                        writeFile(installation, cachedId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return cachedId;
    }
}
