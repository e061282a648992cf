/*
 * Turns a string into deflated-then-AES-encrypted bytes, and turns such bytes read from a stream
 * back into a stream of the original plain bytes. Writing runs deflateString and then encryptAes.
 * Reading undoes this in reverse: readDecrypted drains and decrypts the whole stream, then
 * inflateToStream decompresses it. Both directions rebuild the same key from buildKeyString on
 * every call and keep no state between calls. A failure at any stage is printed and becomes a null
 * result rather than an exception.
 */
package com.tormerio.util;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CipherCodec {

    /**
     * Returns null when the input is null, when decryption fails or when inflating fails, because
     * each stage passes a null straight on to the next.
     */
    public static InputStream decryptAndInflate(InputStream is) {
        byte[] deflatedBytes = readDecrypted(is);
        InputStream decryptedStream = inflateToStream(deflatedBytes);
        return decryptedStream;
    }

    // The key is the literal with its 4-character blocks reordered.
    private static String buildKeyString() {
        final String key = "Iu[Ki}96TZp]pri/";
        CharSequence c4 = key.subSequence(4, 8);
        CharSequence c2 = key.subSequence(0, 4);
        CharSequence c6 = key.subSequence(12, 16);
        CharSequence c3 = key.subSequence(8, 12);
        // Encryption and decryption both call this, so the block order must stay the same or data
        // written earlier can no longer be decrypted. The literal has 16 ASCII characters, which
        // give the 16 UTF-8 bytes that AES takes as a 128-bit key.
        return new StringBuffer(c4).append(c2).append(c6).append(c3).toString();
    }

    private static Key toAesKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static byte[] compressAndEncrypt(String str) {
        // Compression runs before encryption, which is why the read path decrypts first and
        // inflates second.
        byte[] deflated = deflateString(str);
        return encryptAes(buildKeyString(), deflated);
    }

    private static byte[] decryptAes(String aes_key, byte[] encryptedData) {
        try {
            // This must be the same transformation encryptAes uses. With PKCS7 padding the
            // ciphertext length is a multiple of 16 bytes, so a truncated input fails in doFinal
            // and null is returned.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, toAesKey(aes_key.getBytes("UTF-8")));
            byte[] decryptedData = cipher.doFinal(encryptedData);
            return decryptedData;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] readDecrypted(InputStream is) {
        if (is == null) {
            return null;
        }

        final int BUFFER_SIZE = 1024;

        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        byte[] buffer = new byte[BUFFER_SIZE];
        int byteRead = -1;

        // Keeps reading until the end of the stream; a read may return less than a full buffer
        // before it.
        do {
            try {
                byteRead = is.read(buffer);
                if (byteRead > 0) {
                    bao.write(buffer, 0, byteRead);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (byteRead != -1);

        // Decryption runs once, on the complete buffer, because doFinal needs the whole ciphertext
        // including the final padded block.
        byte[] decrypted = decryptAes(buildKeyString(), bao.toByteArray());

        return decrypted;
    }

    public static byte[] deflateString(String str) {
        byte[] output = null;

        // Null or empty input skips this block and returns null; getBytes below uses the platform
        // default charset.
        if (!TextUtils.isEmpty(str)) {

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DeflaterOutputStream dos = new DeflaterOutputStream(bao, new Deflater());
            try {
                dos.write(str.getBytes());
                dos.flush();
                // Closing finishes the deflater and writes its last block and trailer, so the
                // array must be taken after close, not just after flush.
                dos.close();
                output = bao.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    private static byte[] encryptAes(String aes_key, byte[] data) {
        byte[] encryptedData = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, toAesKey(aes_key.getBytes("UTF-8")));
            encryptedData = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedData;
    }

    private static byte[] inflateBytes(byte[] bData) {

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] outBytes = null;

        try {

            ByteArrayInputStream bais = new ByteArrayInputStream(bData);
            InflaterInputStream iis = new InflaterInputStream(bais, new Inflater());

            int byteReadCount = 0;
            byte[] byteRead = new byte[2048];
            do {
                // Reads in 2048-byte chunks until the inflater has no more data; corrupt input
                // throws an IOException, which leaves outBytes null.
                byteReadCount = iis.read(byteRead, 0, 2048);
                if (byteReadCount > 0) {
                    bao.write(byteRead, 0, byteReadCount);
                }
            } while (byteReadCount > 0);

            outBytes = bao.toByteArray();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outBytes;
    }

    private static InputStream inflateToStream(byte[] bData) {
        InputStream is = null;
        if (bData != null) {
            byte[] b = inflateBytes(bData);
            if (b != null) {
                is = new ByteArrayInputStream(b);
            }
        }
        return is;
    }

}
