/*
 * Builds and shares a picture badge and a server-rendered certificate across two tabs.
 * onCreateView reads the optional "pageUrl" argument and calls getFrameAndCertificate, which reads
 * stored frame JSON, the frame timestamp and the current day to decide whether DownloadTask
 * fetches the frame and small certificate PNGs into the app's external "jalvotia_files" directory.
 * A photo picked or captured through ImagePickerActivity comes back in onActivityResult and is
 * merged with those files by addPicsAndCertificate, then shown in PicsCertificateDialogFragment,
 * which gets this fragment as its dismiss listener. The share button sends either that composite
 * (picture tab) or a snapshot of the certificate WebView (certificate tab). Work is coordinated
 * through the fields picsCertificateImage, frameUrl, smallCertificateUrl and isPicsTabSelected
 * plus several AppPreference keys.
 */
package com.jalvotia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jalvotia.activities.DownloadHelper;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.ImagePickerActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.adapter.ChallengeImageAdapter;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Browser;
import com.jalvotia.utils.MyWebClient;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DialogDismissListner so the picture dialog it opens can tell it, through
 * onDialogDismiss, when to re-read the saved composite from storage.
 */
public class ShareChallengeFragment extends Fragment implements DialogDismissListner {
    public Context context;
    public FragmentInteractionListener mListener;
    /**
     * Request codes for startActivityForResult; onActivityResult treats both the same way, because
     * ImagePickerActivity returns the image Uri in the same extra for gallery and camera.
     */
    public final int GALLERY = 1, CAMERA = 2;
    public LinearLayout myPictureLayout, certificateLayout;
    public ImageView challengeImageView, optionImageView;
    public TextView messageTextView;
    public WebView certificateWebView;
    /**
     * DownloadTask reads frameUrl and smallCertificateUrl to choose what to fetch, so
     * getFrameAndCertificate must set them before a download starts; pageUrl only feeds the
     * toolbar link in goToCourseScreen.
     */
    public String frameUrl, smallCertificateUrl, pageUrl;
    /**
     * Current composite picture; null means the user has no picture yet, and the click handlers
     * use that to choose between opening the source picker and showing or sharing the image.
     */
    public Bitmap picsCertificateImage;
    public LayoutInflater mInflater;
    public SessionManager session;
    /**
     * Chooses what the share button sends: true shares picsCertificateImage, false shares a
     * snapshot of certificateWebView.
     */
    public boolean isPicsTabSelected;
    public Button achievementButton;
    /**
     * Static, so it is false again in every new process; startImageDownload combines it with the
     * persisted "isImageDownloading" flag.
     */
    private static boolean imageDownloadStartedInProcess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_share_challenge, container, false);
        mInflater = inflater;
        context = getContext();
        // context and session are set before getFrameAndCertificate, because that call reads
        // preferences, builds the certificate URL from the client id and may show a progress
        // dialog.
        session = new SessionManager(context);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("pageUrl"))
                pageUrl = bundle.getString("pageUrl");
        }
        // Runs before any view lookup, so a download may already be in progress while the layout
        // is still being bound.
        getFrameAndCertificate();
        challengeImageView = rootView.findViewById(R.id.challenge_imageview);
        optionImageView = rootView.findViewById(R.id.option_image_view);
        certificateWebView = rootView.findViewById(R.id.certificate_web_view);
        certificateLayout = rootView.findViewById(R.id.certificate_layout);
        messageTextView = rootView.findViewById(R.id.message_text_view);
        myPictureLayout = rootView.findViewById(R.id.my_picture_layout);
        achievementButton = rootView.findViewById(R.id.achievement_buttons);
        TextView toolBarTitle = rootView.findViewById(R.id.toolbar_title);
        // Only installs the click listener on the title; nothing opens until the title is tapped.
        goToCourseScreen(toolBarTitle);
        Utility.postEventTracker("share_challenge_page", "OPEN", context);
        // Loads any saved composite at once, so the preview, the option icon and the share button
        // reflect the stored picture as soon as the screen opens.
        setChallengeView();
        challengeImageView.setOnClickListener(view -> {
            // The saved image is re-read before the null check, so a tap with no stored picture
            // opens the source picker and a tap with one opens the viewer with isFromView true.
            setChallengeView();
            if (picsCertificateImage == null)
                showPictureDialog();
            else
                startPicsDialogFragment(true);
        });
        optionImageView.setOnClickListener(view -> showPicsOptionDialog());

        ViewPager myPicturePager = rootView.findViewById(R.id.picture_suggestion_viewpager);
        TabLayout myPictureTabLayout = rootView.findViewById(R.id.challenge_tab);
        setChallengeTabLayout(myPictureTabLayout);
        // The first tab is selected and isPicsTabSelected is set directly here, matching the
        // picture layout that is shown at start.
        myPictureTabLayout.getTabAt(0).select();
        isPicsTabSelected = true;
        // The suggestion pager pages through the drawables in IMAGES in their declared order.
        ArrayList<Integer> picsList = new ArrayList<>(Arrays.asList(IMAGES));
        ChallengeImageAdapter imageAdapter = new ChallengeImageAdapter(context, picsList);
        myPicturePager.setAdapter(imageAdapter);
        // On the picture tab an existing composite is shared and a missing one triggers the prompt
        // to take a picture; on the certificate tab the rendered page is captured, but only while
        // online. Any exception from capturing or sharing is reported to Crashlytics.
        achievementButton.setOnClickListener(view -> {
            try {
                if (isPicsTabSelected) {
                    if (picsCertificateImage != null) {
                        Utility.postEventTracker("share_immunity_pics3", "CLICK", context);
                        sharePicsCertificate(picsCertificateImage, false);
                    } else
                        showAlertClickPics(context);
                } else {
                    if (certificateWebView != null) {
                        if (!Utility.isOffline(context)) {
                            Utility.postEventTracker("share_immunity_certificate", "CLICK", context);
                            // true makes sharePicsCertificate also save the captured certificate
                            // as a JPEG after opening the share chooser.
                            sharePicsCertificate(getBitmapOfWebView(certificateWebView),true);
                        } else
                            Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
        return rootView;
    }

    /**
     * Each tab carries an Integer tag (0 picture, 1 certificate), and the listener switches on
     * that tag rather than on the tab position.
     */
    public final void setChallengeTabLayout(TabLayout myPictureTabLayout) {
        myPictureTabLayout.addTab(myPictureTabLayout.newTab().setText("My Picture").setTag(0));
        myPictureTabLayout.addTab(myPictureTabLayout.newTab().setText("Certificate").setTag(1));

        myPictureTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Object tag = tab.getTag();
                if (tag instanceof Integer) {
                    switch ((int) tag) {
                        case 0:
                            isPicsTabSelected = true;
                            certificateLayout.setVisibility(View.GONE);
                            myPictureLayout.setVisibility(View.VISIBLE);
                            achievementButton.setText(R.string.share_my_picture);
                            break;

                        case 1:
                            isPicsTabSelected = false;
                            certificateLayout.setVisibility(View.VISIBLE);
                            myPictureLayout.setVisibility(View.GONE);
                            achievementButton.setText(R.string.share_my_certificate);
                            // Runs on every selection of the certificate tab, so switching back to
                            // it reloads the page and shows a new progress dialog each time.
                            setCertificateWebView();
                            break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Reloads picsCertificateImage from storage. The "picsPath" preference acts as a gate: when it
     * is missing, any held bitmap is released. On Android 10 and later, the path of the newest
     * matching MediaStore image replaces the stored path whenever the query finds one. The option
     * icon is then shown only if a bitmap was decoded.
     */
    public final void setChallengeView() {
        try {
            String mImagePath = AppPreference.getString("picsPath", getContext());
            if (mImagePath != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver mCr = context.getContentResolver();
                    if (mCr == null)
                        return;
                    // DATA holds the file path that BitmapFactory.decodeFile needs below.
                    String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_TAKEN};
                    // Latest saved image whose name contains "pics_certificate" under the Pictures directory
                    String selection = MediaStore.Images.ImageColumns.RELATIVE_PATH + " like ?  and " + MediaStore.MediaColumns.DISPLAY_NAME + " like ? ";
                    String[] selectionArgs = {"%" + Environment.DIRECTORY_PICTURES + "%",
                            "%" + "pics_certificate" + "%"
                    };
                    // Ascending order by DATE_TAKEN, so the last row of the cursor is the most
                    // recently taken match.
                    String order = MediaStore.MediaColumns.DATE_TAKEN;
                    Cursor c = mCr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, order);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToLast();
                            mImagePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        }
                        c.close();
                    }
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile returns null for a missing or unreadable file; the preview is then
                // left as it was and the option icon is hidden below.
                picsCertificateImage = BitmapFactory.decodeFile(mImagePath, options);
                if (picsCertificateImage != null) {
                    challengeImageView.setImageBitmap(picsCertificateImage);
                }
            } else {
                if (picsCertificateImage != null) {
                    // recycle releases the pixel memory, and the field is nulled so no later draw
                    // or share touches a recycled bitmap.
                    picsCertificateImage.recycle();
                    picsCertificateImage = null;
                }
            }
            if (picsCertificateImage != null)
                optionImageView.setVisibility(View.VISIBLE);
            else
                optionImageView.setVisibility(View.GONE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public final void showPictureDialog() {
        // When Utility.isPermission returns false, no dialog appears and the tap has no visible
        // effect here.
        if (Utility.isPermission(context)) {
            AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getContext());
            pictureDialog.setTitle(context.getString(R.string.select_action));
            String[] pictureDialogItems = {
                    context.getString(R.string.select_photo_from_gallery),
                    context.getString(R.string.capture_photo_from_camera)};
            pictureDialog.setItems(pictureDialogItems,
                    (dialog, which) -> {
                        // Item 0 is the gallery entry and item 1 the camera entry, matching the
                        // order of pictureDialogItems.
                        switch (which) {
                            case 0:
                                takePhoto(true);
                                break;
                            case 1:
                                takePhoto(false);
                                break;
                        }
                    });
            pictureDialog.show();
        }
    }

    /**
     * Asks ImagePickerActivity for a crop locked to a 1000:740 aspect and capped at 1315x970, the
     * same size onActivityResult scales the result to before compositing.
     */
    public final void takePhoto(boolean fromGallery) {

        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1000);
        intent.putExtra("aspect_ratio_Y", 740);
        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1315);
        intent.putExtra("max_height", 970);
        if (fromGallery) {
            // image_picker_option 1 means gallery and 0 means camera, and each uses its own
            // request code.
            intent.putExtra("image_picker_option", 1);
            startActivityForResult(intent, GALLERY);
        } else {
            intent.putExtra("image_picker_option", 0);
            startActivityForResult(intent, CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick leaves the current picture untouched.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        // Check which request we're responding to
        if (intent != null) {
            if (requestCode == GALLERY || requestCode == CAMERA) {
                try {
                    Uri tempUri = intent.getParcelableExtra("path");
                    // The picker returns the cropped image as a Uri in the "path" extra, which is
                    // loaded through the content resolver.
                    picsCertificateImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), tempUri);
                    // Forces exactly 1315x970 whatever the crop produced, because
                    // addPicsAndCertificate places the photo at fixed pixel offsets on a 1500x1716
                    // frame.
                    picsCertificateImage = Bitmap.createScaledBitmap(picsCertificateImage, 1315, 970, true);
                    // addPicsAndCertificate reads the scaled photo from this field, so it must be
                    // assigned first; the composite then replaces the photo, and a null result
                    // (frame not decodable) skips the dialog.
                    picsCertificateImage = addPicsAndCertificate();
                    if (picsCertificateImage != null)
                        startPicsDialogFragment(false);
                } catch (Exception e) {
                    // Failures here are only printed, not sent to Crashlytics, and leave the field
                    // holding whatever was assigned before the exception.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Composes the badge on a 1500x1716 canvas in drawing order: the rounded photo, then the
     * warrior banner, then the small certificate, so later images cover earlier ones. Worked
     * example: the 1315x970 photo at (81,460) spans x 81..1396 and y 460..1430; the 1000x150
     * banner at (220,1360) covers y 1360..1510, overlapping the photo's bottom 70 px; the 540x540
     * certificate at (920,160) spans y 160..700, covering the photo's top right from y 460 to 700.
     * Returns null if no frame can be decoded.
     */
    public final Bitmap addPicsAndCertificate() {
        Bitmap frameBitmap = null;
        Bitmap finalBitmap = null;
        Map<String, String> imagePathsMap = getFilePathMap(context);
        String frameImageFilePath = imagePathsMap.get("frame");
        final int offsetX = 81;
        final int offsetY = 460;
        // The downloaded "frame" file is preferred; without one the bundled pics_frame drawable is
        // used.
        if (frameImageFilePath != null && !frameImageFilePath.isEmpty()) {
            frameBitmap = BitmapFactory.decodeFile(frameImageFilePath);
        } else
            frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pics_frame);
        if (frameBitmap != null) {
            final int width = 1500;
            final int height = 1716;
            finalBitmap = Bitmap.createScaledBitmap(frameBitmap, width, height, true);
            // A Canvas can only draw into a mutable bitmap, so the scaled frame is copied as a
            // mutable ARGB_8888 bitmap.
            finalBitmap = finalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(finalBitmap);
            // Radius 150 rounds only the top-left and bottom-right corners of the photo; the other
            // two stay square.
            Bitmap roundRectPicsImage = createRoundedRectBitmap(picsCertificateImage,
                    150f, 0f, 150f, 0f);
            canvas.drawBitmap(roundRectPicsImage, offsetX, offsetY, null);
            Bitmap warriorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warrior);
            if (warriorBitmap != null) {
                warriorBitmap = Bitmap.createScaledBitmap(warriorBitmap, 1000, 150, true);
                canvas.drawBitmap(warriorBitmap, 220, 1360, null);
            }
            String separateCertificateFilePath = imagePathsMap.get("small_certificate");
            // With no downloaded small certificate the badge is still produced, just without that
            // image.
            if (separateCertificateFilePath != null && !separateCertificateFilePath.isEmpty()) {
                Bitmap separateCertificateBitmap = BitmapFactory.decodeFile(separateCertificateFilePath);
                if (separateCertificateBitmap != null) {
                    separateCertificateBitmap = Bitmap.createScaledBitmap(separateCertificateBitmap, 540, 540, true);
                    canvas.drawBitmap(separateCertificateBitmap, 920, 160, null);
                }
            }
        }
        return finalBitmap;
    }

    /**
     * isFromView travels as an argument so the dialog knows whether it was opened to view a stored
     * picture (true) or a freshly composed one (false); it needs an attached activity for its
     * fragment manager.
     */
    public final void startPicsDialogFragment(boolean isFromView) {
        if (picsCertificateImage != null) {
            // The bitmap is handed to the dialog directly: as an argument it would be saved with the
            // fragment state and exceed the binder limit when the app goes to the background.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            PicsCertificateDialogFragment picsCertificateDialogFragment = new PicsCertificateDialogFragment(this);
            Bundle args = new Bundle();
            picsCertificateDialogFragment.picsBitmap = picsCertificateImage;
            args.putBoolean("isFromView", isFromView);
            picsCertificateDialogFragment.setArguments(args);
            picsCertificateDialogFragment.show(fragmentTransaction, "pics_certificate_fragment");
        }
    }

    /**
     * Masks inputBitmap to a rounded rectangle of the same size. A white rounded path is drawn on
     * a transparent bitmap, then the input is drawn with SRC_IN so only pixels inside the path
     * keep the input's colour and the rest stay transparent. The radii array holds x and y pairs
     * for top-left, top-right, bottom-right and bottom-left, so (150,0,150,0) gives circular 150
     * px corners at top-left and bottom-right.
     */
    public static Bitmap createRoundedRectBitmap(final Bitmap inputBitmap,
                                                 final float topLeft, final float topRight, final float bottomRight, final float bottomLeft) {
        final Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outputBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final Path path = new Path();
        final float[] radii = new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft};

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels so the cut-off corners stay see-through when the
        // result is drawn on the frame.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        path.addRoundRect(rectF, radii, Path.Direction.CW);
        canvas.drawPath(path, paint);
        // The mode must be set after the mask is drawn and before the image, so the mask itself is
        // drawn normally and only the image is clipped.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Same source and destination rect, so the image is copied 1:1 without scaling.
        canvas.drawBitmap(inputBitmap, rect, rect, paint);
        return outputBitmap;
    }

    public final void showPicsOptionDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getContext());
        pictureDialog.setTitle(context.getString(R.string.select_action));
        // Indices 0, 1 and 2 map to Share, View and Edit in the switch below; Edit reopens the
        // source picker so a new photo replaces the composite.
        String[] pictureDialogItems = {"Share", "View", "Edit"};
        pictureDialog.setItems(pictureDialogItems,
                (dialog, which) -> {
                    switch (which) {
                        case 0:
                            if (picsCertificateImage != null) {
                                Utility.postEventTracker("share_immunity_pics2", "CLICK", context);
                                sharePicsCertificate(picsCertificateImage, false);
                            }
                            break;
                        case 1:
                            if (picsCertificateImage != null)
                                startPicsDialogFragment(true);
                            break;
                        case 2:
                            showPictureDialog();
                            break;
                    }
                });
        pictureDialog.show();
    }

    /**
     * Opens a chooser that shares finalBitmap as a JPEG through the Uri that
     * Utility.getUriForImage provides, with the "shareText" client message as text. Only when
     * isFromCertificate is true is the bitmap also written to the Pictures collection as
     * "fight_back_certificate.jpeg" and its location saved under "imagepath". Nothing happens
     * without permission, and errors go to Crashlytics.
     */
    public final void sharePicsCertificate(Bitmap finalBitmap, boolean isFromCertificate) {
        try {
            if (Utility.isPermission(context)) {
                Uri bmpUri = Utility.getUriForImage(context, finalBitmap);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_TEXT, (String) Utility.getClientMessages().get("shareText"));
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with_friends)));

                // The chooser has already been started at this point, so saving the certificate
                // copy does not delay sharing.
                if(isFromCertificate) {
                    OutputStream outputStream;
                    File myFile;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "fight_back_certificate.jpeg");
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        // Android 10 and later write through MediaStore with a relative path under
                        // Pictures, which needs no direct file access to shared storage.
                        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                        outputStream = resolver.openOutputStream(imageUri);
                        // On this branch the stored "imagepath" combines the Pictures folder name
                        // with the content Uri string rather than a real file path.
                        myFile = new File(Environment.DIRECTORY_PICTURES, imageUri.toString());
                        AppPreference.putString("imagepath", myFile.toString(), context);
                    } else {
                        // Before Android 10 the file goes straight into the root of external
                        // storage, and createNewFile leaves an existing file in place so it is
                        // overwritten.
                        File filepath = Environment.getExternalStorageDirectory();
                        myFile = new File(filepath, "fight_back_certificate.jpeg");
                        AppPreference.putString("imagepath", myFile.toString(),context);
                        myFile.createNewFile();
                        outputStream = new FileOutputStream(myFile);
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG quality; the whole image is compressed in
                    // memory and then written in a single call.
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    outputStream.write(bytes.toByteArray());
                    outputStream.close();
                    // The media scanner is notified so the saved file shows up in gallery apps.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaScannerConnection.scanFile(context,
                                new String[]{Environment.DIRECTORY_PICTURES}, new String[]{"image/jpeg"}, null);
                    } else {
                        MediaScannerConnection.scanFile(context,
                                new String[]{myFile.getPath()}, new String[]{"image/jpeg"}, null);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Loads the certificate page for this client into certificateWebView, only when online;
     * offline it shows a short toast and leaves the WebView as it was.
     */
    public final void setCertificateWebView() {
        if (!Utility.isOffline(context)) {
            certificateWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            certificateWebView.computeScroll();
            certificateWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
            // JavaScript must be enabled for the page and for the "Android" bridge and blob
            // download script below to work.
            certificateWebView.getSettings().setJavaScriptEnabled(true);
            certificateWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            certificateWebView.setWebViewClient(new Browser());
            certificateWebView.setWebChromeClient(new MyWebClient(getActivity()));
            // Bind the JavaScript object to the webView
            certificateWebView.addJavascriptInterface(new DownloadHelper(context), "Android");
            // The page address is the server URI plus "/immunityCertificate/", the session client
            // id and "/1".
            certificateWebView.loadUrl(Utility.getServerURI() + "/immunityCertificate/" + session.getClientId() + "/1");
            // The dialog is shown right after loading starts and stays up until onPageFinished
            // dismisses it.
            final ProgressDialog progressBar = new ProgressDialog(context);
            progressBar.setTitle("Please wait ...");
            progressBar.show();
            // This client swaps the placeholder message for the WebView once the page is loaded
            // and keeps navigation inside the WebView.
            certificateWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        messageTextView.setVisibility(View.GONE);
                        certificateWebView.setVisibility(View.VISIBLE);
                        // onPageFinished can fire more than once, so the dialog is dismissed only
                        // while it is still showing.
                        if (progressBar.isShowing())
                            progressBar.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the link itself rather than passing it
                    // to another app.
                    return false;
                }
            });

            // Downloads started by the page are handled in-page:
            // DownloadHelper.getBase64StringFromBlobUrl turns the download URL into a string that
            // is loaded back into the same WebView, instead of handing the download to the system.
            certificateWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                try {
                    String fileJs = DownloadHelper.getBase64StringFromBlobUrl(url, "immunityCertificate",true,false);
                    certificateWebView.loadUrl(fileJs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        } else
            Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDialogDismiss(boolean isFrom) {
        if (isFrom)
            setChallengeView();
    }

    /**
     * An instance field initialised at construction, so it is already set when onCreateView builds
     * the pager adapter.
     */
    public final Integer[] IMAGES = {R.drawable.first_ps, R.drawable.second_ps, R.drawable.fifth_ps, R.drawable.third_ps, R.drawable.fourth_ps};

    /**
     * Maps each file in "jalvotia_files" to its absolute path, keyed by the name before ".png":
     * "frame.png" gives key "frame" and "small_certificate.png" gives "small_certificate", the two
     * keys addPicsAndCertificate looks up. split takes a regex, so the dot matches any character.
     * A missing directory yields an empty map.
     */
    public final Map<String, String> getFilePathMap(Context context) {
        Map<String, String> filePathMap = new HashMap<>();
        try {
            File myDir = new File(context.getExternalFilesDir(null), "jalvotia_files");
            if (myDir.exists()) {
                File[] filesList = myDir.listFiles();//Read files of this directory
                for (File file : filesList)
                    filePathMap.put(file.getName().split(".png")[0], file.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return filePathMap;
    }

    /**
     * Decides which of the two images, "small_certificate" and "frame", to fetch. Files missing
     * from the directory are always included, and the flags force a re-download of the named image
     * even when its file exists. Example: the directory holds only "frame.png" and isFrameName is
     * true; small_certificate is missing and frame is added by the flag, so both are downloaded.
     */
    public final void startImageDownload(boolean isFrameName, boolean isCertificateName) {
        // Persisted busy flag so only one download batch runs at a time; onPostExecute and the
        // error paths clear it.
        // A flag left over from an earlier process is ignored.
        if (!imageDownloadStartedInProcess || !AppPreference.getBoolean("isImageDownloading", context)) {
            imageDownloadStartedInProcess = true;
            AppPreference.putBoolean("isImageDownloading", true, context);
            try {
                String[] mapName = {"small_certificate", "frame"};
                File myDir = new File(context.getExternalFilesDir(null), "jalvotia_files");
                if (myDir.exists()) {
                    String[] imgFileNames = myDir.list();
                    List<String> diffImageNames = new ArrayList<>();
                    // Collect the expected images that are not yet downloaded
                    if (2 != imgFileNames.length) {
                        int count = 0;
                        while (count < 2) {
                            boolean isFileNameExist = false;
                            for (String imgName : imgFileNames) {
                                String fileNameWithExt = mapName[count] + ".png";
                                if (fileNameWithExt.equals(imgName)) {
                                    isFileNameExist = true;
                                    break;
                                }
                            }
                            if (!isFileNameExist)
                                diffImageNames.add(mapName[count]);
                            count++;
                        }
                    }
                    // Something is missing; any flagged name not already in the list is added so a
                    // single task fetches all of them.
                    if (diffImageNames.size() > 0) {
                        if (isFrameName && !diffImageNames.contains("frame")) {
                            diffImageNames.add("frame");
                        }
                        if (isCertificateName && !diffImageNames.contains("small_certificate")) {
                            diffImageNames.add("small_certificate");
                        }
                        String[] imageUrl = diffImageNames.toArray(new String[diffImageNames.size()]);
                        DownloadTask downloadTask = new DownloadTask();
                        downloadTask.execute(imageUrl);
                    } else {
                        if (isFrameName && isCertificateName) {
                            diffImageNames.add("small_certificate");
                            diffImageNames.add("frame");
                            String[] imageUrl = diffImageNames.toArray(new String[diffImageNames.size()]);
                            DownloadTask downloadTask = new DownloadTask();
                            downloadTask.execute(imageUrl);
                        } else if (isFrameName) {
                            diffImageNames.add("frame");
                            String[] imageUrl = diffImageNames.toArray(new String[diffImageNames.size()]);
                            DownloadTask downloadTask = new DownloadTask();
                            downloadTask.execute(imageUrl);
                        } else if (isCertificateName) {
                            diffImageNames.add("small_certificate");
                            String[] imageUrl = diffImageNames.toArray(new String[diffImageNames.size()]);
                            DownloadTask downloadTask = new DownloadTask();
                            downloadTask.execute(imageUrl);
                        } else
                            AppPreference.putBoolean("isImageDownloading", false, context);
                    }
                } else {
                    // No directory yet, so both images are requested; doInBackground creates the
                    // directory before writing.
                    DownloadTask downloadTask = new DownloadTask();
                    downloadTask.execute(mapName);
                }
            } catch (Exception e) {
                // A failure before the task starts also clears the busy flag, so a later call can
                // try again.
                AppPreference.putBoolean("isImageDownloading", false, context);
                e.printStackTrace();
            }
        }
    }

    /*
     * Downloads the named images into the app specific external "jalvotia_files" dir
     * */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Shown on the UI thread in onPreExecute and dismissed in onPostExecute; it is created
         * from the fragment's context, so the fragment must still be attached.
         */
        public ProgressDialog progressBar;
        /**
         * Holds the name of the last file the task started writing.
         */
        public String fileN = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar = new ProgressDialog(context);
            progressBar.setTitle("Please wait ...");
            progressBar.show();
        }

        @Override
        public String doInBackground(String... imagePathName) {
            OutputStream output = null;
            InputStream input = null;
            HttpURLConnection connection = null;
            for (String pathName : imagePathName) {
                String reportUrl = null;
                File outputFile = null;
                try {
                    if ("small_certificate".equalsIgnoreCase(pathName))
                        reportUrl = smallCertificateUrl;
                    else if ("frame".equalsIgnoreCase(pathName))
                        reportUrl = frameUrl;
                    if (reportUrl == null)
                        continue;
                    // The connection is wrapped by Firebase Performance so its timing is recorded.
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(reportUrl).openConnection());
                    connection.setChunkedStreamingMode(4 * 1024);
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // download the file
                        input = connection.getInputStream();
                        fileN = pathName + ".png";
                        File dir = new File(context.getExternalFilesDir(null), "jalvotia_files");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        outputFile = new File(dir, fileN);
                        outputFile.createNewFile();
                        // FileOutputStream truncates an existing file, so a re-download fully
                        // replaces the old image.
                        output = new FileOutputStream(outputFile);
                        byte[] data = new byte[4 * 1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // Cancellation stops the whole batch mid-file and skips onPostExecute,
                            // so the busy flag and file count are not updated on that path.
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            output.write(data, 0, count);
                        }
                    }
                } catch (Exception e) {
                    // Remove the partially written file and go on with the next image
                    if (outputFile != null)
                        outputFile.delete();
                    // The busy flag is cleared on the error path too, so a crashed batch does not
                    // block later downloads.
                    AppPreference.putBoolean("isImageDownloading", false, context);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException e) {
                        AppPreference.putBoolean("isImageDownloading", false, context);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                    // Each image uses its own connection, which is closed before the next name is
                    // handled.
                    if (connection != null)
                        connection.disconnect();
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        @Override
        public void onPostExecute(String imagePath) {
            try {
                if (progressBar != null && progressBar.isShowing())
                    progressBar.dismiss();
                AppPreference.putBoolean("isImageDownloading", false, context);
                File dir = new File(context.getExternalFilesDir(null), "jalvotia_files");
                if (dir.exists()) {
                    int filecount = dir.list().length;
                    AppPreference.putInt("fileCount", filecount, context);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }


    /**
     * Sets the download URLs and decides whether to refresh the images. A changed frame timestamp
     * forces the frame, a new calendar day forces the small certificate, and when neither applies
     * but fewer than two files were last counted, only the missing images are fetched.
     */
    public final void getFrameAndCertificate() {
        String timestamp = null;
        try {
            String frameStr = AppPreference.getString("challengeFrame", context);
            if (frameStr != null && !frameStr.isEmpty()) {
                JSONArray certificateArray = new JSONArray(frameStr);
                // Each element overwrites frameUrl and timestamp, so the last element of the array
                // wins; optString gives "" for a missing key.
                for (int i = 0; i < certificateArray.length(); i++) {
                    JSONObject certificateResult = new JSONObject(certificateArray.get(i).toString());
                    frameUrl = certificateResult.optString("url");
                    timestamp = certificateResult.optString("timestamp");
                }
            }
            // Built inside the try after the JSON parse, so a parse error leaves
            // smallCertificateUrl unchanged and DownloadTask skips the certificate while it is
            // null.
            smallCertificateUrl = "https://cdn.example/ImmunityCourse/certificates/" + session.getClientId() + ".png";
        }  catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Check whether the frame timestamp has changed since the last download
        String currentlyTimeStamp;
        currentlyTimeStamp = AppPreference.getString("frameTimestamp", context);
        boolean isTimeStampModify = false;
        if (timestamp != null && !timestamp.isEmpty()) {
            // The new timestamp is stored before any download runs, so the next call no longer
            // sees a change; after that only the fileCount fallback below can trigger another
            // fetch.
            if (!timestamp.equalsIgnoreCase(currentlyTimeStamp)) {
                AppPreference.putString("frameTimestamp", timestamp, context);
                isTimeStampModify = true;
            }
        }
        //Certificate should only get refreshed after one day
        boolean isOneDayModify = false;
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so day 5 of the first month of year Y gives "5-0-Y"; the
        // key only has to differ from one day to the next.
        String todayDate = c.get(Calendar.DATE) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);
        String oneTimeDay = null;
        oneTimeDay = AppPreference.getString("certificateOneTimeDay", context);
        if (!todayDate.equals(oneTimeDay)) {
            AppPreference.putString("certificateOneTimeDay", todayDate, context);
            isOneDayModify = true;
        }
        // Example: same frame timestamp but a new day gives startImageDownload(false, true), which
        // refreshes just the small certificate.
        if (isTimeStampModify || isOneDayModify)
            startImageDownload(isTimeStampModify , isOneDayModify);
        else if (AppPreference.getInt("fileCount", context) < 2)
            startImageDownload(false, false);
    }

    public final Bitmap getBitmapOfWebView(WebView webView) {
        // capturePicture records the whole page content, not only the visible part, so the bitmap
        // matches the page's full width and height.
        Picture picture = webView.capturePicture();
        // A page with zero width or height makes createBitmap throw IllegalArgumentException,
        // which the share button handler catches and reports.
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        picture.draw(canvas);
        return bitmap;
    }

    public final void showAlertClickPics(Context context) {
        // Both buttons share this listener, but only the positive button acts by reopening the
        // source picker; Close just dismisses.
        try {
            DialogInterface.OnClickListener dialogClickListener =
                    (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            //Yes button clicked
                            showPictureDialog();
                        }
                    };
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Oops ! Please click your picture first.");
                builder.setPositiveButton("Click Picture", dialogClickListener)
                        .setNegativeButton("Close", dialogClickListener)
                        .setCancelable(false).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void goToCourseScreen(TextView toolBarTitle) {
        try {
            // Sets "isCourseScreenOpened" and opens HomeVideoActivity with the "pageUrl" argument
            // when one was given, or else with the server's "/videoCourses/<clientId>/1" page;
            // offline it only shows a toast.
            toolBarTitle.setOnClickListener(view -> {
                if (!Utility.isOffline(context)) {
                    AppPreference.putBoolean("isCourseScreenOpened", true, context);
                    // The intent is built from the application context in TWApp.appContext but
                    // started through this fragment.
                    Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
                    if (pageUrl != null && !pageUrl.isEmpty())
                        intent.putExtra("url", pageUrl);
                    else
                        intent.putExtra("url", Utility.getServerURI() + "/videoCourses/" + session.getClientId() + "/1");
                    startActivity(intent);
                } else
                    Toast.makeText(context, getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException carrying the message below.
            mListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to a departed activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name on every resume, including returns from the picker, the share
        // chooser and the course screen.
        Utility.setScreenName("ShareChallengeFragment");
    }
}
