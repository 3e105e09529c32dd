/*
 * Shows one saved user picture with its formatted date, and lets the user delete it after
 * confirming. Confirming sends action 151 with the date through MainController. UIhandler waits
 * for a reply of "success" before deleting matching local files from the "user_pics" directory and
 * reporting each result to the dismiss listener.
 */
package com.jalvotia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.utils.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UserPicsFragment extends Fragment {

    public DialogDismissListner dialogDismissListner;
    public Context context;
    public ProgressBar picsProgressBar;
    /**
     * Created in onCreateView, so server replies come back on the main thread that built it.
     */
    public UIhandler uiHandler;

    public UserPicsFragment(DialogDismissListner dialogDismissListner) {
        this.dialogDismissListner = dialogDismissListner;
    }

    public UserPicsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_pics, container, false);

        // Any failure while building the view is only printed, and the inflated view is still
        // returned.
        try {
            context = getContext();
            picsProgressBar = view.findViewById(R.id.pics_progress_bar);
            uiHandler = new UIhandler();

            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            String imagePath = null;
            String date = null;
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("imagePath")) {
                    imagePath = bundle.getString("imagePath");
                }
                if (bundle.containsKey("date")) {
                    date = bundle.getString("date");
                }
            }

            ImageView pics_image_view = view.findViewById(R.id.pics_image_view);
            TextView dateTextView = view.findViewById(R.id.date_text_view);
            ImageView removeImageView = view.findViewById(R.id.pics_remove_image_view);

            if (imagePath != null && !imagePath.isEmpty()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                pics_image_view.setImageBitmap(bitmap);
            }

            if (date != null && !date.isEmpty()) {
                dateTextView.setTypeface(null, Typeface.BOLD);
                // The date argument arrives as yyyy-MM-dd and is shown as, for example, "05 Mar
                // 2024" in the default locale.
                dateTextView.setText(sdf.format(Utility.stringToDate("yyyy-MM-dd", date)));
            }

            // Copies the date into an effectively final variable so the click lambda can capture
            // it.
            String finalDate = date;
            removeImageView.setOnClickListener(v -> showPicsRemoveAlert(finalDate));

        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }

    /**
     * Only "Yes" triggers deletion. "No" does nothing, and the dialog cannot be cancelled any
     * other way.
     */
    public final void showPicsRemoveAlert(String date) {
        try {
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deletePicture(date);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            alertDialog.setTitle("Do you really want to delete picture?");
            alertDialog.setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * When offline, a toast is shown and nothing is sent. When online, the progress bar stays
     * visible until UIhandler hides it on reply 151.
     */
    public final void deletePicture(String date) {
        try {
            if (!Utility.isOffline(context)) {
                Map<String, String> requestMap = new HashMap<>();
                requestMap.put("for_date", date);
                picsProgressBar.setVisibility(View.VISIBLE);
                MainController.getMainController().processAction(151, uiHandler, requestMap);
            } else {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes every file in user_pics whose name contains the date string, so several files can go
     * for one date. The listener is called once per matched file with that file's delete result.
     */
    public final void deleteFile(String date, Context context) {
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            File auraImageDir = new File(externalFilesDir, "user_pics");
            // If the directory is missing, nothing happens and the listener is not called.
            if (auraImageDir.exists()) {
                for (File file : auraImageDir.listFiles()) {
                    if (file.getName().contains(date)) {
                        boolean isDeleted = file.delete();
                        if (dialogDismissListner != null) {
                            dialogDismissListner.onDialogDismiss(isDeleted);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("UserPicsFragment");
    }

    /**
     * Handles the reply to action 151. It does nothing once the fragment is detached from its
     * activity.
     */
    public class UIhandler extends Handler {
        private UIhandler() {}

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 151) {
                if (getActivity() != null) {

                    picsProgressBar.setVisibility(View.GONE);

                    try {
                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("data")) {
                            // Local files are removed only when the reply's "data" equals
                            // "success", ignoring case. Any other value, a missing key, or an
                            // exception shows a server-error toast.
                            if ("success".equalsIgnoreCase(bundle.getString("data"))) {
                                // Uses the "for_date" returned in the reply, not the date captured
                                // when deletion was requested.
                                deleteFile(bundle.getString("for_date"), context);
                            } else {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
