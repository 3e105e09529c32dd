/*
 * Converts bitmaps to and from uppercase hexadecimal text of their PNG bytes, so images can be
 * kept as strings. It can also download an image from a URL straight into that text form.
 * bitmapToString turns each byte into two hex characters, and stringToBitmap reverses this pairing
 * through hex2Int. stringToBitmap expects this hex text despite its parameter name.
 */
package com.welmetix.welmetix.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class NVBitmapMethods
{
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String bitmapToString(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value of 100 has no effect. The source bitmap is
        // recycled right after compression, so callers must not draw or reuse it after this call.
        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
        byte[] byteArray = baos.toByteArray();
        bitmap.recycle();

        int l = byteArray.length;
        if (l <= 0) {
            return "";
        }
        char out[] = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // For byte 0xA7 (-89 as a signed byte), the value is promoted to 0xFFFFFFA7, masked to
            // 0xA0 and shifted to 10, giving 'A'; the low nibble 7 gives '7', so the pair is "A7".
            // Masking before the shift drops the sign-extended bits.
            out[j++] = hexDigits[(0xF0 & byteArray[i]) >> 4];
            out[j++] = hexDigits[0x0F & byteArray[i]];
        }

        return new String(out);
    }

    public static Bitmap stringToBitmap(String base64Image)
    {
        int len = base64Image.length();

        // If the length is not even,make it so by padding a zero in the front
        if (len % 2 != 0) {
            // For example, "ABC" becomes "0ABC", which decodes to bytes 0x0A and 0xBC.
            base64Image = '0' + base64Image;
            len++;
        }

        // Upper-casing lets lowercase hex digits through, since hex2Int only accepts 0-9 and A-F;
        // any other character throws IllegalArgumentException, which is not caught here.
        char buf[] = base64Image.toUpperCase().toCharArray();

        byte[] bytes = new byte[len >> 1];

        for (int i = 0, j = 0; j < len; i++) {
            int f = hex2Int(buf[j]) << 4;
            j++;
            f = f | hex2Int(buf[j]);
            j++;
            bytes[i] = (byte) (f & 0xFF);
        }

        // Returns null when the bytes do not form a decodable image.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        return decodedByte;
    }

    /**
     * Method that converts hex value to an int.
     *
     * @param ch
     *            char byte to be converted
     * @return integer representation of the given hex character.
     */
    public static int hex2Int(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        if (ch >= 'A' && ch <= 'F') {
            return ch - 'A' + 10;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the hex text of the downloaded image, or null when the stream cannot be decoded as
     * an image or any exception occurs.
     */
    public static String downloadBitmapToString(String url)
    {
        String result = null;

        try
        {
            URL aURL = new URL(url);
            InputStream in = FirebasePerfUrlConnection.openStream(aURL);
            Bitmap bm = BitmapFactory.decodeStream(in);
            if(bm != null)
            {
                result = bitmapToString(bm);
            }
            in.close();
        }
        catch (Exception e)
        {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,"NV-BM","Error1 = "+e,1);
        }
        return result;
    }

    /**
     * Same as the single-argument version, except that customObject is passed along to the error
     * log entry.
     */
    public static String downloadBitmapToString(String url, JSONObject customObject)
    {
        String result = null;

        try
        {
            URL aURL = new URL(url);
            InputStream in = FirebasePerfUrlConnection.openStream(aURL);
            Bitmap bm = BitmapFactory.decodeStream(in);
            if(bm != null)
            {
                result = bitmapToString(bm);
            }
            in.close();
        }
        catch (Exception e)
        {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,"NV-BM","Error1 = "+e,1,customObject);
        }
        return result;
    }
}
