/*
 * Turns a blob URL loaded in a WebView into a JPEG that is either shared or saved.
 * getBase64StringFromBlobUrl stores the file name and two share flags in static fields and returns
 * a javascript: URL. That script downloads the blob, encodes it as a data URL and passes it to a
 * JavaScript object named Android. getBase64FromBlobData is the bridge method that receives it and
 * hands it to convertBase64StringToPdfAndStoreIt. If Utility.isPermission allows, that method
 * either opens a share chooser with the image or writes the bytes to storage, then posts a
 * notification and a toast. Because the flags are static, the latest getBase64StringFromBlobUrl
 * call decides how the next callback on any instance is handled.
 */
package com.jalvotia.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DownloadHelper {

    /**
     * Used for the permission check, the content resolver, starting activities, notifications and
     * toasts.
     */
    public Context context;
    /**
     * Static, so it is shared by every instance. It is set before the script runs and read when
     * the callback arrives.
     */
    public static String fileNameStr;
    /**
     * Either flag being true sends the image to a share chooser instead of saving it.
     */
    public static boolean isFromShare;
    public static boolean isFromDiabetesShare;

    public DownloadHelper(Context context){
        this.context = context;
    }

    /**
     * Page JavaScript can call this once the object is added to the WebView; the generated script
     * calls it as Android.getBase64FromBlobData.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) {
        convertBase64StringToPdfAndStoreIt(base64Data);
    }

    /**
     * Must be called before the returned script is loaded, because the callback depends on the
     * static fields set here.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl, String fileName, boolean isFromShareAction, boolean isFromDiabetesShareAction) {
        fileNameStr = fileName;
        isFromShare = isFromShareAction;
        isFromDiabetesShare = isFromDiabetesShareAction;
        // The script calls back only on HTTP status 200. Any other status or a network error
        // produces no callback, so nothing is saved, shared, notified or toasted. The payload is
        // the whole data URL, including its prefix.
        return "javascript: var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '"+ blobUrl+"', true);" +
                "xhr.setRequestHeader('Content-type','application/pdf');" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function(e) {" +
                "    if (this.status == 200) {" +
                "        var blobPdf = this.response;" +
                "        var reader = new FileReader();" +
                "        reader.readAsDataURL(blobPdf);" +
                "        reader.onloadend = function() {" +
                "            base64data = reader.result;" +
                "            Android.getBase64FromBlobData(base64data);" +
                "        }" +
                "    }" +
                "};" +
                "xhr.send();";
    }

    public final void convertBase64StringToPdfAndStoreIt(String base64PDf) {
        // Without permission the method returns silently and does nothing.
        if (Utility.isPermission(context)) {
            try {
                // The fallback is written back into the static field, so later calls keep it. A
                // save then produces Nutri-Literate_certificate.jpeg.
                if(fileNameStr == null || fileNameStr.isEmpty()){
                    fileNameStr = "Nutri-Literate";
                }
                if(isFromShare || isFromDiabetesShare){
                    final int flag = Base64.DEFAULT;
                    // Only a leading data:image/jpeg;base64, prefix is removed. The rest is
                    // decoded with Base64.DEFAULT, and malformed input throws
                    // IllegalArgumentException, which the outer catch handles.
                    byte[] imgBytesData = android.util.Base64.decode(base64PDf.replaceFirst("data:image/jpeg;base64,",
                            ""), flag);
                    Bitmap bmp = BitmapFactory.decodeByteArray(imgBytesData, 0, imgBytesData.length);
                    // A Bitmap is built because Utility.getUriForImage takes one; the Uri it
                    // returns is attached as EXTRA_STREAM.
                    Uri imageUri = Utility.getUriForImage(context, bmp);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    // isFromDiabetesShare takes priority and selects the share_diabetes client
                    // message; otherwise the shareText message is used.
                    if(isFromDiabetesShare) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT,(String) Utility.getClientMessages().get("share_diabetes"));
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_TEXT,(String) Utility.getClientMessages().get("shareText"));
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.please_share_your_certificate)));

                } else {
                    // file is set only on the pre-Q path and savedUri only on Q and later. The
                    // check after the try uses whichever one is set to decide whether to notify.
                    File file = null;
                    Uri savedUri = null;
                    try {
                        // The save path writes the decoded bytes directly, without turning them
                        // into a Bitmap first.
                        final int flag = Base64.DEFAULT;
                        byte[] imgBytesData = android.util.Base64.decode(base64PDf.replaceFirst("data:image/jpeg;base64,",
                                ""), flag);

                        OutputStream fileOutputStream;
                        //saving the image in the pictures folder
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                            ContentResolver resolver = context.getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            // For a fileName of "report" the display name becomes
                            // report_certificate.jpeg, and RELATIVE_PATH places it under Pictures.
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,
                                    fileNameStr + "_certificate" + ".jpeg");
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                            // insert creates the MediaStore row, and openOutputStream on the
                            // returned Uri writes the image content.
                            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            fileOutputStream = resolver.openOutputStream(imageUri);
                            savedUri = imageUri;

                        } else {
                            // Before Q the file goes to the root of external storage, and
                            // append=false overwrites any file with the same name.
                            final String imagesDir = Environment.getExternalStorageDirectory().toString();
                            file = new File(imagesDir, fileNameStr + "_certificate" + ".jpeg");
                            fileOutputStream = new FileOutputStream(file, false);
                        }

                        // Reached only if the stream opened; a FileNotFoundException skips the
                        // write and the scan.
                        fileOutputStream.write(imgBytesData);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                            MediaScannerConnection.scanFile(context, new String[]{Environment.DIRECTORY_PICTURES},
                                    new String[]{"image/jpeg"}, null);
                        } else {
                            // Before Q, the written file path is scanned so the gallery indexes
                            // the new image.
                            MediaScannerConnection.scanFile(context, new String[]{file.getPath()},
                                    new String[]{"image/jpeg"}, null);
                        }


                    } catch (FileNotFoundException e) {
                        // FileNotFoundException is recorded and swallowed. Execution continues to
                        // the existence check, and the toast below still appears.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                    // The notification is posted only when the image was stored through MediaStore,
                    // or a file object was created and exists on disk.
                    if(savedUri != null || (file != null && file.exists())){
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);

                        // On Q and later the MediaStore Uri is used directly. Otherwise a content
                        // Uri is built through FileProvider with the authority packageName +
                        // ".FileProvider", which must match the provider the app declares.
                        Uri uri = savedUri != null ? savedUri : FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext().getPackageName() + ".FileProvider", file);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("image/*");
                        intent.setDataAndType(uri, mimeType);
                        // Lets the app that opens the notification read the content Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        PendingIntent pendingIntent;
                        // Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is
                        // added on those versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        NotificationManager manager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Android 8 and later need a channel before posting. Notification id 1
                        // means each new download replaces the previous notification.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String id = "MYCHANNEL";
                            CharSequence name = "name";
                            int importance = NotificationManager.IMPORTANCE_LOW;
                            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                            Notification notification = new Notification.Builder(context, id)
                                    .setContentText("Your certificate has been downloaded.")
                                    .setContentTitle("Certificate Downloaded")
                                    .setContentIntent(pendingIntent)
                                    .setChannelId(id)
                                    .setSmallIcon(android.R.drawable.sym_action_chat)
                                    .build();

                            if (manager != null) {
                                manager.createNotificationChannel(mChannel);
                                manager.notify(1, notification);
                            }
                        } else {
                            // Below Android 8 the notification is built with NotificationCompat
                            // and no channel is created.
                            NotificationCompat.Builder builder =
                                    new NotificationCompat.Builder(context, "MYCHANNEL")
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .setWhen(System.currentTimeMillis())
                                            .setSmallIcon(android.R.drawable.sym_action_chat)
                                            .setContentTitle("Certificate Downloaded")
                                            .setContentText("Your certificate has been downloaded.");
                            if (manager != null) {
                                manager.notify(1, builder.build());
                                // The notification is cancelled 1000 ms after posting, so on these
                                // versions it appears only briefly.
                                new Handler().postDelayed(() -> manager.cancel(1), 1000);
                            }
                        }
                    }

                    // Shown after every save attempt that reaches this point, including ones where
                    // no notification was posted.
                    Toast.makeText(context, "Your Certificate is downloaded, please check your image gallery!", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                // Any other failure, such as malformed base-64, is recorded to Crashlytics and
                // swallowed, and the caller gets no result.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }
}
