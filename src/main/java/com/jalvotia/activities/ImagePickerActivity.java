/*
 * Runs a one-shot pick flow: onCreate copies the crop and size options from the launching intent
 * into fields, then opens the camera or the gallery for a result. onActivityResult turns the
 * answer into a source Uri. readBitmap decodes that Uri upright at a reduced sample size, and
 * cropAndScale trims and shrinks the result using the same fields. The picture is then written as
 * a JPEG to the cache and handed back, and the activity finishes either way. cameraFile is the one
 * piece of state that must outlive a re-creation, so it goes through the instance state bundle.
 */
package com.jalvotia.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture with the camera ("image_picker_option" 0) or picks one from the gallery (1),
 * crops it to the middle of the aspect ratio aspect_ratio_x : aspect_ratio_Y when
 * lock_aspect_ratio is set, scales it down to fit max_width x max_height when
 * set_bitmap_max_width_height is set, and returns the saved JPEG's Uri under "path". A cancelled
 * or failed pick returns RESULT_CANCELED.
 */
public class ImagePickerActivity extends AppCompatActivity {

    /**
     * Request codes let onActivityResult tell which source answered, since each source is read
     * differently.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_GALLERY_IMAGE = 1;
    /**
     * Passed to FileProvider.getUriForFile, which maps cameraFile to a content Uri the camera app
     * can write to; the authority has to match a provider declared for the app.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.jalvotia.controllers.fileprovider";

    /**
     * These option fields are copied from the intent extras in onCreate and read later by
     * readBitmap and cropAndScale; onCreate runs again after a re-creation, so they are refilled
     * then too.
     */
    public boolean lockAspectRatio;
    public int aspectRatioX;
    public int aspectRatioY;
    public boolean setBitmapMaxWidthHeight;
    public int maxWidth;
    public int maxHeight;
    /**
     * The file the camera writes into; it is set only by takeCameraImage, restored in onCreate,
     * and deleted after a successful save.
     */
    public File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        lockAspectRatio = intent.getBooleanExtra("lock_aspect_ratio", false);
        aspectRatioX = intent.getIntExtra("aspect_ratio_x", 1);
        aspectRatioY = intent.getIntExtra("aspect_ratio_Y", 1);
        setBitmapMaxWidthHeight = intent.getBooleanExtra("set_bitmap_max_width_height", false);
        // These defaults also steer the decode sample size in readBitmap, even when
        // set_bitmap_max_width_height is false.
        maxWidth = intent.getIntExtra("max_width", 1000);
        maxHeight = intent.getIntExtra("max_height", 1000);

        // After a re-creation the camera or gallery is already open and its answer is on the way.
        if (savedInstanceState != null) {
            String cameraPath = savedInstanceState.getString("camera_file");
            if (cameraPath != null) {
                cameraFile = new File(cameraPath);
            }
            // Returning here keeps a second camera or gallery screen from being opened on top of
            // the pending one.
            return;
        }
        try {
            // Any value other than 0, including a missing extra read as -1, opens the gallery.
            if (intent.getIntExtra("image_picker_option", -1) == 0) {
                takeCameraImage();
            } else {
                chooseImageFromGallery();
            }
        } catch (ActivityNotFoundException | IOException e) {
            e.printStackTrace();
            // When no app can handle the intent, the caller gets RESULT_CANCELED at once rather
            // than a blank activity.
            setResultCancelled();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            // The path lets onActivityResult find the photo after the activity was destroyed while
            // the camera was in front.
            outState.putString("camera_file", cameraFile.getAbsolutePath());
        }
    }

    public final void takeCameraImage() throws IOException {
        File directory = new File(getCacheDir(), "camera");
        // mkdirs can fail without throwing, so its false result becomes an IOException, which
        // onCreate reports as a cancel.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // The millisecond timestamp keeps each shot in its own file.
        cameraFile = new File(directory, "camera_" + System.currentTimeMillis() + ".jpg");
        Uri outputUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, cameraFile);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The grant flags let the camera app write through the content Uri, since the cache
        // directory is private to this app.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    public final void chooseImageFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        startActivityForResult(pickPhoto, REQUEST_GALLERY_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri sourceUri = null;
        if (resultCode == RESULT_OK) {
            // The camera writes to EXTRA_OUTPUT and its result intent may carry no data, so the
            // photo is taken from cameraFile rather than from data.
            if (requestCode == REQUEST_IMAGE_CAPTURE && cameraFile != null) {
                sourceUri = Uri.fromFile(cameraFile);
            } else if (requestCode == REQUEST_GALLERY_IMAGE && data != null) {
                sourceUri = data.getData();
            }
        }
        // A cancelled pick, a failed one and an unknown request code all end here with
        // RESULT_CANCELED.
        if (sourceUri == null) {
            setResultCancelled();
            return;
        }
        try {
            // readBitmap runs first, so the crop works on the upright picture; a decode failure
            // throws and falls to the catch below.
            Bitmap bitmap = cropAndScale(readBitmap(sourceUri));
            File directory = new File(getCacheDir(), "picked");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            File file = new File(directory, "image_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes the stream even if compress fails; 90 is the JPEG quality
            // on the 0 to 100 scale.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            }
            if (cameraFile != null) {
                // The capture is removed only once its processed copy has been written.
                cameraFile.delete();
            }
            Intent intent = new Intent();
            // The caller receives a file Uri under path, not a String.
            intent.putExtra("path", Uri.fromFile(file));
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // Any failure, such as an unreadable Uri or an undecodable image, is reported as a
            // cancel instead of ending the app.
            e.printStackTrace();
            setResultCancelled();
        }
    }

    /**
     * Decodes the picture upright (as its EXIF orientation says), at a power-of-two scale that
     * keeps it at least as large as the largest size asked for.
     */
    public final Bitmap readBitmap(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(inputStream, null, options);
        }
        // BitmapFactory leaves the bounds at -1 when the stream is not a decodable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        int wanted = Math.max(maxWidth, maxHeight);
        int sampleSize = 1;
        // The sample size doubles while the shorter side would still be at least wanted, so the
        // decoded image never drops below it. For a 4000x3000 photo with wanted 1000, 3000/2 =
        // 1500 gives sample 2, then 3000/4 = 750 stops, so it decodes at 2000x1500.
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= wanted) {
            sampleSize *= 2;
        }
        // Fresh options are needed because the first pass left inJustDecodeBounds set; the stream
        // is reopened because the first one was consumed.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        int rotation = 0;
        // A third stream is opened for ExifInterface; if it fails, rotation stays 0 and the
        // picture is used as decoded.
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            rotation = new ExifInterface(inputStream).getRotationDegrees();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // filter true smooths the rotated pixels; for 90 or 270 degrees, width and height
            // swap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Keeps the middle part of the picture with the locked aspect ratio, then scales it down,
     * keeping its proportions, until it fits the maximum size. A 1200x800 picture with ratio 1:1
     * and maximum 500x500 becomes the middle 800x800, then 500x500.
     */
    public final Bitmap cropAndScale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (lockAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            int cropWidth = width;
            // The long product avoids int overflow before dividing. The height the ratio needs at
            // full width is tried first; if that is taller than the picture, the height is kept
            // and the width reduced instead. For example, 1000x1000 at 16:9 gives 1000x562, placed
            // 219 pixels down.
            int cropHeight = (int) ((long) width * aspectRatioY / aspectRatioX);
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = (int) ((long) height * aspectRatioX / aspectRatioY);
            }
            // Rounding down could give 0 for extreme ratios, which createBitmap rejects.
            cropWidth = Math.max(1, cropWidth);
            cropHeight = Math.max(1, cropHeight);
            bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
            width = cropWidth;
            height = cropHeight;
        }
        // This step only shrinks; a picture already inside the limits keeps its size.
        if (setBitmapMaxWidthHeight && maxWidth > 0 && maxHeight > 0
                && (width > maxWidth || height > maxHeight)) {
            // The smaller factor makes both sides fit: 1000x562 into 500x500 uses min(0.5, 0.89) =
            // 0.5, giving 500x281.
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return bitmap;
    }

    public final void setResultCancelled() {
        // The data intent is empty but not null.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
