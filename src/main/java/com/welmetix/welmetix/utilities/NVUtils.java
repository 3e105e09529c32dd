/*
 * Shared helpers for the SDK: app and device facts, JSON files kept in app storage, PNG images in
 * a private folder, clearing of stored preferences, and the SDK server address. Most methods use
 * the context and preference manager given at construction. Methods that read, parse or write
 * files log any failure and return null or false. The rating push depends on two of them together:
 * getBundle unwraps the star-tap intent, and openFile reads back the images saved for that push.
 */
package com.welmetix.welmetix.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.badger.ShortcutBadger;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVLogger;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.NVPreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NVUtils {
    public final String TAG = "NV-U";
    public Context context;
    public NVPreferenceManager prefsMgr;

    public NVUtils(Context context) {
        this.context = context;
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * Records the screen on top, which in-app messages are fetched for when show() names none.
     */
    public static void getScreenName(Activity activity) {
        try {
            new NVPreferenceManager(activity).writeP("nv_screen_name", activity.getClass().getSimpleName());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-U", "Error1 = " + e, 0);
        }
    }

    public String getAppPackageName() {
        return context.getPackageName();
    }

    public int getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer build number; a failure gives 0, and that 0 is what
            // getApiUriBuilder sends as app_version.
            return info.versionCode;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            return 0;
        }
    }

    /**
     * The release as a number: "13" gives 13.0, "8.1.0" gives 8.1.
     */
    public double getOSVersion() {
        try {
            String[] parts = Build.VERSION.RELEASE.split("\\.");
            // A one-part release such as "13" parses as is.
            return Double.parseDouble(parts.length > 1 ? parts[0] + "." + parts[1] : parts[0]);
        } catch (Exception e) {
            // A release that isn't numeric falls back to the API level.
            return Build.VERSION.SDK_INT;
        }
    }

    public JSONObject getUserDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            // Width comes first, as in "1080x2400" for the current orientation.
            info.put("screen", dm.widthPixels + "x" + dm.heightPixels);
            info.put("language", Locale.getDefault().getLanguage());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return info;
    }

    public boolean isPackageExist(String packageName) {
        try {
            // Any exception, including a package that isn't installed, counts as absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * null for a malformed address.
     */
    public URL stringToURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            return null;
        }
    }

    /**
     * A star tap of the rating push carries the push under "bundle"; otherwise the extras are the
     * push.
     */
    public Bundle getBundle(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle nested = intent.getBundleExtra("bundle");
        // A plain push intent has no "bundle" extra, so its extras are returned directly; this can
        // be null for an intent with no extras.
        return nested != null ? nested : intent.getExtras();
    }

    /**
     * The bundle as JSON for the logs; with skipEmpty, keys whose value is null or "" are left
     * out.
     */
    public JSONObject formatIntentData(Bundle bundle, boolean skipEmpty) {
        JSONObject data = new JSONObject();
        if (bundle == null) {
            return data;
        }
        for (String key : bundle.keySet()) {
            try {
                Object value = bundle.get(key);
                // Only a null value or the empty String is skipped; other empty-looking values are
                // kept.
                if (skipEmpty && (value == null || "".equals(value))) {
                    continue;
                }
                // wrap turns collections and arrays into their JSON forms. A key that fails is
                // logged, and the loop goes on with the next key.
                data.put(key, JSONObject.wrap(value));
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
            }
        }
        return data;
    }

    /**
     * A stored JSON object file, such as nv_chatbot_data; null when missing or unreadable.
     */
    public JSONObject openFile(String fileName) {
        String text = readFile(context, fileName);
        try {
            return text != null ? new JSONObject(text) : null;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
            return null;
        }
    }

    /**
     * A stored JSON array file; null when missing, unreadable or holding fewer than minEntries
     * entries.
     */
    public JSONArray openFile(Context ctx, String fileName, int minEntries) {
        String text = readFile(ctx, fileName);
        try {
            if (text != null) {
                JSONArray array = new JSONArray(text);
                // For example, minEntries 1 turns a stored "[]" into null, so callers can use
                // entry 0 without checking it.
                if (array.length() >= minEntries) {
                    return array;
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
        }
        return null;
    }

    public final String readFile(Context ctx, String fileName) {
        // A missing file returns null silently; only a failure to read is logged.
        if (!new File(ctx.getFilesDir(), fileName).exists()) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(fileName), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which suits JSON but drops the line breaks
                // from any other text.
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            return null;
        }
    }

    public void writeToFile(String fileName, String data) {
        try {
            // MODE_PRIVATE replaces the whole file instead of appending to it.
            OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
            writer.write(data);
            writer.close();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
        }
    }

    public void deleteStoredFile(String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * Saves the carousel images that downloaded as PNGs in folder, and lists them in fileName as
     * [{"imageName", "d", "type"}] in payload order; slot 0 of icons (the carousel icon) is saved
     * and listed in iconFileName the same way. False when saving failed.
     */
    public boolean saveBitmapToInternalStorage(Bitmap[] images, String nid, JSONArray imgUrls, String fileName,
                                               Bitmap[] icons, String iconFileName, String folder, String pushType) {
        try {
            File dir = context.getDir(folder, Context.MODE_PRIVATE);
            JSONArray saved = new JSONArray();
            for (int i = 0; images != null && i < images.length; i++) {
                // Slots whose download failed are skipped, but the index i still names the files.
                // For example, images [a, null, c] with nid 7 save crousel_7_0 and crousel_7_2 and
                // list only those two entries.
                if (images[i] == null) continue;
                String imageName = "crousel_" + nid + "_" + i + ".png";
                saveBitmap(images[i], new File(dir, imageName));
                JSONObject entry = new JSONObject();
                entry.put("imageName", imageName);
                // "d" is taken from imgUrls at the same index, and is "" when that slot has no
                // object.
                entry.put("d", imgUrls.optJSONObject(i) != null ? imgUrls.optJSONObject(i).optString("d") : "");
                entry.put("type", pushType);
                saved.put(entry);
            }
            // The list is written even when it is empty, so a list left by an earlier save is
            // always replaced.
            writeToFile(fileName, saved.toString());

            JSONArray savedIcons = new JSONArray();
            if (icons != null && icons.length > 0 && icons[0] != null) {
                String iconName = "crousel_icon_" + nid + ".png";
                saveBitmap(icons[0], new File(dir, iconName));
                savedIcons.put(new JSONObject().put("imageName", iconName));
            }
            // The icon list is always written, as "[]" when there is no icon.
            writeToFile(iconFileName, savedIcons.toString());
            return true;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
            return false;
        }
    }

    public final void saveBitmap(Bitmap bitmap, File file) throws java.io.IOException {
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    public Bitmap loadBitmapFromInternalStorage(String imageName, String folder) {
        File file = new File(context.getDir(folder, Context.MODE_PRIVATE), imageName);
        // Returns null when the file is missing, and also when BitmapFactory can't decode it.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * Events and user calls queued in an earlier session are dropped; the queue only carries
     * calls made before this session's init reply.
     */
    public void clearStoredEventsFromPref(NVPreferenceManager manager) {
        manager.deleteP("nv_stored_events");
    }

    public void clearClickId(NVPreferenceManager manager) {
        manager.deleteP("nv_anal_id");
    }

    public void clearSourceReferrer() {
        prefsMgr.deleteP("nv_source");
    }

    public void clearBadgeCount() {
        prefsMgr.writeP("badge_count", 0);
        // The stored count and the launcher badge are both reset to 0, so they stay in step.
        ShortcutBadger.applyCount(context, 0);
    }

    public void clearGeofenceStoredData() {
        prefsMgr.deleteP("nv_geofence_data");
    }

    /**
     * A new session may show every in-app message again, within its per-launch limit.
     */
    public void clearInAppNotificationsData() {
        WelmeTixApiCore.nv_inAppSessionList = new JSONArray();
    }

    /**
     * True when the manifest carries both the brand id and the brand key.
     */
    public boolean authenticateSdkCredentials() {
        NVManifestWorker mw = new NVManifestWorker(context);
        // A bid of 0 or a missing key both count as absent.
        boolean valid = mw.getNvBid() != 0 && mw.getNvBidE() != null;
        if (!valid) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "welmetix_bid / welmetix_bid_e meta-data missing in the manifest.", 0);
        }
        return valid;
    }

    /**
     * The SDK server's address for path with the identity every SDK call sends; null without brand
     * credentials.
     */
    public Uri.Builder getApiUriBuilder(String path) {
        NVManifestWorker mw = new NVManifestWorker(context);
        int bid = mw.getNvBid();
        String bidE = mw.getNvBidE();
        // Callers must check for null, since there is no address to build without both
        // credentials.
        if (bid == 0 || bidE == null) {
            return null;
        }
        // The same identity parameters go on every call, so server-side handlers can rely on them;
        // device and user ids fall back to "".
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("push.welmetix.com")
                .path(path)
                .appendQueryParameter("bid", String.valueOf(bid))
                .appendQueryParameter("bid_e", bidE)
                .appendQueryParameter("device_id", prefsMgr.readP().getString("ANDROID_ID", ""))
                .appendQueryParameter("userID", prefsMgr.readP().getString("userID", ""))
                .appendQueryParameter("sdk_version", "5.3.6")
                .appendQueryParameter("app_version", String.valueOf(getAppVersion()))
                .appendQueryParameter("os_version", String.valueOf(getOSVersion()))
                .appendQueryParameter("device", "1")
                .appendQueryParameter("mobile_app_id", getAppPackageName());
        String cookies = new NVCookiesManager(context).getCookiesData();
        // cookieData is added only when there are cookies.
        if (cookies != null) {
            builder.appendQueryParameter("cookieData", cookies);
        }
        return builder;
    }
}
