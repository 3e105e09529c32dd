/*
 * Shows a PICS certificate bitmap in a titleless dialog with close, save and share buttons. The
 * bitmap arrives as a parcelable argument, and "isFromView" hides save and share for view-only
 * use. Saving writes a JPEG through MediaStore on Android Q and later, or into external storage on
 * older versions, and then marks isChanged. Sharing saves first without dismissing, then sends the
 * bitmap through a chooser. Every dismissal path, including onPause, reports isChanged to the
 * DialogDismissListner given to the constructor.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PicsCertificateDialogFragment extends DialogFragment {

	/**
	 * Bitmap to show, save and share; set only from the "picsBitmap" argument.
	 */
	public Bitmap picsBitmap;
	public Dialog dialog;
	public Context context;
	public DialogDismissListner dialogDismissListner;

	/**
	 * Becomes true after a successful save; it is passed to the listener whenever the dialog is
	 * dismissed.
	 */
	public boolean isChanged;

	/**
	 * Constructs new instance
	 * @param dialogDismissListner
	 */
	public PicsCertificateDialogFragment(DialogDismissListner dialogDismissListner) {
		this.dialogDismissListner = dialogDismissListner;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialog = getDialog();
		context = getContext();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				// The title bar is removed with requestFeature, which must run before the dialog's
				// content is set; that is why it happens here and not after the view is returned.
				window.requestFeature(Window.FEATURE_NO_TITLE);
			}
		}
		// Defaults to false, so without the argument the save and share buttons stay visible.
		boolean isFromView = false;
		Bundle args = getArguments();
		if(args != null) {
			if(args.containsKey("picsBitmap")) {
				picsBitmap = args.getParcelable("picsBitmap");
			}
			if(args.containsKey("isFromView")) {
				isFromView = args.getBoolean("isFromView");
			}
		}

		View view = inflater.inflate(R.layout.fragment_pics_certificate_dialog, container, false);
		ImageView imageView = view.findViewById(R.id.pic_dialog_image_view);
		Button closeButton = view.findViewById(R.id.close_icon);
		Button saveButton = view.findViewById(R.id.save_button);
		// Logs an "OPEN" event for this dialog each time its view is created.
		Utility.postEventTracker("share_challenge_picture", "OPEN", context);
		Button shareButton = view.findViewById(R.id.save_and_share_button);
		if(isFromView) {
			saveButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
		}

		if(picsBitmap != null) {
			imageView.setImageBitmap(picsBitmap);
		}

		closeButton.setOnClickListener(v -> {
			if(dialog != null) {
				dialog.dismiss();
				// The listener is told only when a dialog exists to dismiss.
				dialogDismissListner.onDialogDismiss(isChanged);
			}
		});

		saveButton.setOnClickListener(v -> savePicsCertificate(true));

		shareButton.setOnClickListener(v -> {
			Utility.postEventTracker("share_immunity_pics1", "CLICK", context);
			// Passing false keeps the dialog open after saving, so the share step below can run
			// and dismiss it afterwards.
			savePicsCertificate(false);
			sharePicsCertificate();
		});

		return view;
	}

	/**
	 * Saves the PICS certificate to the gallery
	 * @param isShowDialog If true, the dialog is dismissed after saving.
	 */
	public final void savePicsCertificate(boolean isShowDialog) {
		// The counter advances before the save is tried, so a failed save still uses up a number;
		// a stored count of 2 names the file pics_certificate3.jpeg.
		int picsCount = AppPreference.getInt("picsCount", context);
		picsCount++;
		AppPreference.putInt("picsCount", picsCount, context);

		try {
			File file;
			OutputStream fo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentResolver resolver = context.getContentResolver();
				ContentValues contentValues = new ContentValues();
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "pics_certificate"+picsCount+".jpeg");
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
				contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
				// Inserts a new Pictures entry and writes to it through the returned content URI.
				Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				fo = resolver.openOutputStream(imageUri);
				// The stored "picsPath" joins the Pictures directory name with the text of the
				// content URI, not a real filesystem path.
				file = new File(Environment.DIRECTORY_PICTURES, imageUri.toString());
				AppPreference.putString("picsPath", file.toString(), context);
			} else {
				// Before Android Q the file is created directly at the root of external storage.
				File path = Environment.getExternalStorageDirectory();
				file = new File(path, "pics_certificate"+picsCount+".jpeg");
				file.createNewFile();
				fo = new FileOutputStream(file);
				AppPreference.putString("picsPath", file.toString(), context);
			}
			//Compress the Bitmap into a byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 100; the whole compressed image is buffered in memory before it is
			// written out.
			picsBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			//Write the compressed bitmap at the destination specified
			fo.write(baos.toByteArray());
			fo.close();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				MediaScannerConnection.scanFile(context, new String[]{Environment.DIRECTORY_PICTURES},
						new String[]{"image/jpeg"}, null);

			} else {
				// Scans the exact file so the gallery picks it up.
				MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
			}
			Toast.makeText(context, getString(R.string.saved_successfully_in_gallery), Toast.LENGTH_SHORT).show();

			isChanged = true;

			// Only a plain save closes the dialog here; when saving for a share, the share step
			// dismisses it.
			if(isShowDialog && dialog != null) {
				dialog.dismiss();
				dialogDismissListner.onDialogDismiss(isChanged);
			}
		} catch (Exception e) {
			// On any failure isChanged stays as it was and a server error toast is shown.
			Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

    /**
     * Method to send the PICS certificate
     * After that PICS certificate dialog is dismissed.
     */
    public final void sharePicsCertificate() {
		try {
			// Utility.isPermission decides whether anything happens; when it returns false,
			// nothing is shared and the dialog stays open.
			if (Utility.isPermission(context)) {

				// Shares an image alone
				Uri image = Utility.getUriForImage(context, picsBitmap);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_TEXT, (String) Utility.getClientMessages().get("shareText"));
				shareIntent.putExtra(Intent.EXTRA_STREAM, image);
				context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with_friends)));

				if(dialog != null) {
					dialog.dismiss();
					dialogDismissListner.onDialogDismiss(isChanged);
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every pause closes the dialog and reports isChanged, so leaving the screen ends the
		// dialog.
		if(dialog != null) {
			dialog.dismiss();
			dialogDismissListner.onDialogDismiss(isChanged);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen's name through Utility each time the dialog resumes.
		Utility.setScreenName("PicsCertificateDialogFragment");
	}
}
