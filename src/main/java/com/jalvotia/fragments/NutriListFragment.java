/*
 * Shows a list of Nutri-Literate certificate images and lets the user share each one. When online,
 * onCreateView shows a progress dialog and sends action 148 to MainController with UIhandler as
 * the reply target. UIhandler dismisses the progress dialog, saves the raw JSON under "nutriimage"
 * and pulls each element's "url" into a list, which CustomAdapter renders with Glide. A row's
 * share button starts LoadImage, which downloads the image off the main thread and hands the
 * bitmap to shareImageFromUrl for an ACTION_SEND chooser. The context field, taken from the host
 * activity, is shared by the handler, the adapter, the download task and the share method.
 */
package com.jalvotia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for Nutri-Literate Certificate Fragment
 */
public class NutriListFragment extends Fragment {
    public ListView imageListView;
    /**
     * Host activity captured in onCreateView; every later toast, preference write, dialog and
     * startActivity call goes through it.
     */
    public Context context;
    /**
     * Shown only while the action 148 request is pending.
     */
    public ProgressDialog progressDialog;
    public UIhandler uIhandler;

    public NutriListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certificate_list, container, false);
        try {
            context = getActivity();

            imageListView = view.findViewById(R.id.image_list);

            uIhandler = new UIhandler(context);

            if (!Utility.isOffline(context)) {
                progressDialog = ProgressDialog.show(context, "Please wait", "Loading...");
                // Cancelable, so the user can dismiss it before the reply; the handler checks
                // isShowing before dismissing.
                progressDialog.setCancelable(true);
                // No extra parameters are sent; the certificate list comes back in the reply's
                // "data" string.
                MainController.getMainController().processAction(148, uIhandler, null);

            } else {
                // When offline no request is made, so the list stays empty.
                Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Inner class of type {@link Handler} for handling UI components during operations
     */
    public class UIhandler extends Handler {
        /**
         * Context given at construction; when null, replies are ignored apart from closing the
         * progress dialog.
         */
        public final Context context;

        public UIhandler(Context Context) {
            this.context = Context;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            if (msg.what == 148) {
                // The progress dialog is closed first, so it goes away even when the reply holds
                // no usable data.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (context != null) {
                    ArrayList<String> arrayList = new ArrayList<>();
                    String jsonStr = msg.getData().getString("data");
                    // The raw reply is stored before parsing, so even text that fails to parse is
                    // saved.
                    AppPreference.putString("nutriimage", jsonStr, context);
                    try {
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element is turned back into text and parsed as an object, and
                            // optString means an element without "url" still adds an entry.
                            JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                            String imageUrl = jsonObject.optString("url");
                            arrayList.add(imageUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The adapter is only built with at least one URL, so getViewTypeCount is
                    // never zero.
                    if (arrayList.size() > 0) {
                        CustomAdapter adapter = new CustomAdapter(context, arrayList);
                        imageListView.setAdapter(adapter);
                    } else {
                        Toast.makeText(context, context.getString(R.string.no_certi_found), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Inner class of type {@link ListAdapter} for setting images to list
     */

    public class CustomAdapter implements ListAdapter {
        /**
         * URLs to show, one row each; the list is not changed after construction.
         */
        public ArrayList<String> arrayList;

        public CustomAdapter(Context context, ArrayList<String> array) {
            this.arrayList = array;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            //empty implementation
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            //empty implementation
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.certificate_images, null);
                Button button = view.findViewById(R.id.share_button);
                ImageView imageView = view.findViewById(R.id.image_list);
                Glide.with(requireContext()).
                        load(arrayList.get(position)).placeholder(R.drawable.loading).into(imageView);
                button.setVisibility(View.VISIBLE);
                // The permission check goes through Utility.isPermission; when it fails, the tap
                // does nothing. Each granted tap starts a new download.
                button.setOnClickListener(v -> {
                    if (Utility.isPermission(context)) {
                        new LoadImage().execute(arrayList.get(position));
                    }
                });
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per row, paired with getItemViewType returning the position.
            return arrayList.size();
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            // Rows themselves are not selectable; only the share button inside each row reacts to
            // taps.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

    }

    /**
     * Inner Class of type {@link AsyncTask} for converting url to bitmap and sharing image
     */
    public class LoadImage extends AsyncTask<String, Void, Bitmap> {
        public String url = null;
        public ProgressDialog progressBar;

        private LoadImage() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Built from the fragment's context and shown on the main thread before the download
            // begins.
            progressBar = new ProgressDialog(context);
            progressBar.setTitle("Please wait ...");
            progressBar.show();
        }

        @Override
        public Bitmap doInBackground(String... strings) {
            String imgUrl = strings[0];
            Bitmap bitmap = null;
            try {
                this.url = imgUrl;
                // Opens the URL through Firebase performance instrumentation and decodes the
                // stream into a bitmap. An IOException, or data BitmapFactory cannot decode,
                // leaves the result null.
                InputStream in = ((URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection())).getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Runs on the main thread once the download ends, closes the progress dialog and then
            // shares, even when the bitmap is null.
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
            shareImageFromUrl(result);
        }
    }

    /**
     * Method to share a certificate image
     */
    public final void shareImageFromUrl(Bitmap bitmap) {
        // A null bitmap, from a failed download, shows a generic error toast instead of opening
        // the chooser.
        if (bitmap != null) {
            try {
                // Utility turns the bitmap into a Uri to attach as the stream. The text comes from
                // the client message "share_achievement", and the chooser title comes from a
                // string resource.
                Uri image = Utility.getUriForImage(context, bitmap);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Possible offer");
                shareIntent.putExtra(Intent.EXTRA_TEXT, (String) Utility.getClientMessages().get("share_achievement"));
                shareIntent.putExtra(Intent.EXTRA_STREAM, image);
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with_friends)));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name through Utility each time the fragment resumes.
        Utility.setScreenName("NutriListFragment");
    }
}
