/*
 * Shows a list of extra actions for the user and routes each tap to the host activity through
 * FragmentInteractionListener.onFragmentInteraction. CustomAdapters draws one row per entry in
 * moreActionContent.ITEMS, and onItemClick indexes that same list, so positions in both agree.
 * Some actions go to MainController.processAction with uiHandler, whose handleMessage handles the
 * replies for actions 112 (profile upload) and 154 (video consultation). A picked or captured
 * profile photo comes back in onActivityResult, which uploads it and stores a local copy under the
 * "imagepath" preference that getView later reads. onAttach must succeed and onCreateView must run
 * before any row is drawn, since getView relies on mInflater, context, progressBar and uiHandler.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.MoreActionContent;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.SquareTextView;
import com.jalvotia.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

/**
 * Implements AbsListView.OnItemClickListener so that taps on list rows reach onItemClick without a
 * separate listener object.
 */
public class MoreItemFragment extends Fragment implements AbsListView.OnItemClickListener {

    /**
     * Request code passed to startActivityForResult by choosePhotoFromGallery; onActivityResult
     * handles it exactly like CAMERA_PROFILE.
     */
    public final int GALLERY_PROFILE = 3;
    public final int CAMERA_PROFILE = 4;
    /**
     * Read from the "clickCount" argument in onCreateView. getView treats a value above 1 as a
     * request to show position 0 in its syncing state, and the delayed callback there sets it back
     * to 0 after 15 seconds.
     */
    public int clickcount = 0;
    public final AlertDialogManager alert = new AlertDialogManager();
    /**
     * Built from TWApp.appContext when the field is initialised, so it works before the fragment
     * is attached.
     */
    public final SessionManager session = new SessionManager(TWApp.appContext);

    public Context context;
    public FragmentInteractionListener mListener;
    public String locale;

    /**
     * Read in onCreateView. getView uses it to pick the membership banner drawable for paid users.
     */
    public String membershipPackage;
    public ProgressBar progressBar;
    /**
     * Receives MainController replies for actions 112 and 154. It is created in onCreateView, so
     * any action sent before that has no handler.
     */
    public UIHandler uiHandler;

    public int count2 = 10;
    public final String TAG = this.getClass().getName();
    /**
     * The adapter shows this list and onItemClick looks up ids in it by position, so a row's
     * position always maps to the same item.
     */
    public final MoreActionContent moreActionContent = new MoreActionContent();
    public AbsListView mListView;
    /**
     * Set in onCreateView before the adapter is attached. getView inflates every row with this
     * inflater rather than with the adapter's own layout id.
     */
    public LayoutInflater mInflater;
    public MoreItemFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the adapter over moreActionContent.ITEMS, reads the one-shot click count from the
     * arguments, and caches the context, locale, membership package, progress bar and handler that
     * the row code depends on. Only then does it attach the adapter and click listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set the adapter
        CustomAdapters adapter = new CustomAdapters(getActivity(), R.id.text1,
                R.layout.single_line_listview_item_two, R.id.icon_next, moreActionContent.ITEMS);

        View view = inflater.inflate(R.layout.more_item_fragment, container, false);
        context = getContext();
        Utility.hideKeyboard(getActivity());
        mInflater = inflater;
        Bundle bundle = getArguments();
        // Clearing the arguments after reading them means a later onCreateView on the same
        // fragment finds no "clickCount". Bundle.getInt then returns 0, so the sync animation is
        // not replayed.
        if (bundle != null) {
            clickcount = bundle.getInt("clickCount");
            bundle.clear();
        }
        // Used by setReferFriendBanner: a value of "Hindi" switches to the Hindi banner URL when
        // one is stored.
        locale = AppPreference.getString("selectedLocale", context);
        progressBar = view.findViewById(R.id.progress_bar);
        uiHandler = new UIHandler();
        mListView = view.findViewById(R.id.list);
        membershipPackage = AppPreference.getString("membershipPackage", TWApp.appContext);
        // Example: no stored package and not a free user gives 10. A free user gets 0 whether or
        // not a package is stored.
        if ((membershipPackage == null || membershipPackage.isEmpty()) && !Utility.isForFreeUser()) {
            count2 = 10;
        } else {
            count2 = 0;
        }
        // The adapter is attached only after mInflater has been assigned, because getView inflates
        // rows with mInflater.
        mListView.setAdapter(adapter);
        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        return view;
    }

    /**
     * The host context must implement FragmentInteractionListener. Otherwise attachment fails with
     * a ClassCastException carrying its own message, so mListener is never a wrong type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Class must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. onItemClick, the handler and the clickable spans check it before use,
        // so late callbacks do nothing.
        mListener = null;
    }

    /**
     * Looks up the tapped item's id and runs any side action first. For referFriends it either
     * shares a course image or opens the referral link; for videoConsultation it asks the server
     * for a call page. After that the host is notified of every tap, including these two. "Edit
     * profile" is reported as "general"; every other id is passed through unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {

            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            if ("referFriends".equalsIgnoreCase(moreActionContent.ITEMS.get(position).id)) {
                String referralType = AppPreference.getString("referralType", context);
                if ("course".equalsIgnoreCase(referralType)) {
                    // Course referrals share a downloaded image through WaitTask instead of
                    // opening a link.
                    WaitTask();
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreference.getString("referralLink", context)));
                        // Restricting the intent to Chrome makes startActivity throw when that
                        // package is missing. The catch then opens the same link in the app's
                        // "webViewFragment".
                        intent.setPackage("com.android.chrome");
                        startActivity(intent);
                    } catch (Exception exception) {
                        Bundle webBundle = new Bundle();
                        webBundle.putString("webUrl", AppPreference.getString("referralLink", context));
                        mListener.onFragmentInteraction("webViewFragment", webBundle);
                        exception.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                    // The tracked event name depends on whether the user is on the free tier or
                    // paid. It is posted only on the link path, not for course referrals.
                    if (Utility.isForFreeUser()) {
                        Utility.postEventTracker("trial_7dc_referral_more", "CLICK", context);
                    } else {
                        Utility.postEventTracker("paid_7dc_referral_more", "CLICK", context);
                    }
                }
            }
            // Video consultation asks for the client's call page (154); its reply opens it or offers the booking
            if ("videoConsultation".equalsIgnoreCase(moreActionContent.ITEMS.get(position).id)) {
                // The spinner stays visible until UIHandler.handleMessage hides it, which it does
                // at the start of any message.
                progressBar.setVisibility(View.VISIBLE);
                MainController.getMainController().processAction(154, uiHandler, null);
            }
            // This check is separate from the branches above, so the host is notified even after a
            // referral or consultation action has started.
            if ("Edit profile".equalsIgnoreCase(moreActionContent.ITEMS.get(position).id)) {
                mListener.onFragmentInteraction("general");
            } else {
                mListener.onFragmentInteraction(moreActionContent.ITEMS.get(position).id);
            }
        }
    }


    /**
     * Handles both picker request codes the same way. It reads the "path" Uri from the result,
     * decodes it, clears the upload flag and uploads through saveProfileImage, then writes a JPEG
     * copy to shared storage. The copy's location is recorded in "imagepath", which getView reads.
     * A null data Intent or any I/O failure ends in the catch, which only logs and reports to
     * Crashlytics.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GALLERY_PROFILE || requestCode == CAMERA_PROFILE) {
            try {
                Uri uri = data.getParcelableExtra("path");
                if (uri != null) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                            requireContext().getContentResolver(), uri);
                    // Must be reset before saveProfileImage, which uploads only while this flag is
                    // false.
                    AppPreference.putBoolean("imageuploadstatus", false, TWApp.appContext);
                    saveProfileImage(bitmap);
                    OutputStream outputStream;
                    // From Android Q onward the copy goes through a MediaStore insert into the
                    // Pictures collection. Older versions write a file directly at the root of
                    // external storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver contentResolver = context.getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        // The display name "<clientId>.png" and the Pictures relative path are
                        // what getView's MediaStore query matches with its LIKE patterns.
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, session.getClientId() + ".png");
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        outputStream = contentResolver.openOutputStream(uri);
                        // On Q and later this stored value is not decoded directly: getView swaps
                        // it for the DATA path of the newest matching MediaStore row, when such a
                        // row exists.
                        AppPreference.putString("imagepath", new File(Environment.DIRECTORY_PICTURES, uri.toString()).toString(), context);
                    } else {
                        File file = new File(Environment.getExternalStorageDirectory(), session.getClientId() + ".png");
                        AppPreference.putString("imagepath", file.toString(), context);
                        file.createNewFile();
                        outputStream = new FileOutputStream(file);
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG setting. The whole image is buffered in
                    // memory and then written in a single call.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    outputStream.write(byteArrayOutputStream.toByteArray());
                    outputStream.close();
                    // Forces getView to run again so the profile row picks up the new "imagepath".
                    if (mListView != null) {
                        mListView.invalidateViews();
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * When another screen has set "isFromBmiPage", the flag is cleared before the host is asked to
     * open "joinCommunityFragment", so the jump happens once per set flag.
     */
    @Override
    public void onResume() {
        try {
            if (AppPreference.getBoolean("isFromBmiPage", getActivity())) {
                AppPreference.putBoolean("isFromBmiPage", false, getActivity());
                if (mListener != null) {
                    mListener.onFragmentInteraction("joinCommunityFragment", null);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        super.onResume();
        Utility.setScreenName("MoreItemFragment");
    }

    /**
     * Offers two choices whose indexes match the array order: 0 opens the gallery picker and 1
     * opens the camera.
     */
    public final void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getContext());
        pictureDialog.setTitle(context.getString(R.string.select_action));
        String[] pictureDislogItems = {
                context.getString(R.string.select_photo_from_gallery),
                context.getString(R.string.capture_photo_from_camera)
        };
        pictureDialog.setItems(pictureDislogItems,
                (dialog, which) -> {
                    switch (which) {
                        case 0:
                            choosePhotoFromGallery();
                            break;
                        case 1:
                            takePhotoFromCamera();
                            break;
                    }
                });
        pictureDialog.show();
    }

    /**
     * Starts ImagePickerActivity in option 1 with a locked 1:1 crop and a 500 by 500 pixel cap.
     * The result returns to onActivityResult under GALLERY_PROFILE.
     */
    public final void choosePhotoFromGallery() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 500);
        intent.putExtra("max_height", 500);

        startActivityForResult(intent, GALLERY_PROFILE);
    }


    /**
     * Same picker settings as choosePhotoFromGallery but with option 0, returning under
     * CAMERA_PROFILE.
     */
    public final void takePhotoFromCamera() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 500);
        intent.putExtra("max_height", 500);

        startActivityForResult(intent, CAMERA_PROFILE);
    }

    /**
     * Sends the bitmap to MainController as action 112, but only when "imageuploadstatus" is false
     * and a bitmap exists. UIHandler just logs the reply.
     */
    public final void saveProfileImage(Bitmap profileBitmap) {
        if (!AppPreference.getBoolean("imageuploadstatus", TWApp.appContext) && (profileBitmap != null)) {
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("profile_image_bitmap", profileBitmap);
            MainController.getMainController().processAction(112, uiHandler, objectMap);
        }
    }

    /**
     * Shown when the 154 reply is not a success. The dialog cannot be cancelled, so the user must
     * choose a button. The positive button opens HomeVideoActivity with the stored
     * "consultationUrl" when online and shows a centred no-network toast when offline. The
     * negative button only closes the dialog.
     */
    public final void showBookConsultationAlert() {
        try {

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (!Utility.isOffline(context)) {
                            Utility.postEventTracker("video_consultation_book", "CLICK", context);
                            String consultationUrl = AppPreference.getString("consultationUrl", context);
                            Intent consultationIntent = new Intent(context, HomeVideoActivity.class);
                            consultationIntent.putExtra("url", consultationUrl);
                            startActivity(consultationIntent);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            };
            // context is assigned in onCreateView, so a handler message that arrives before then
            // shows no dialog.
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("You don't have any consultation. Please book free consultation");
                builder.setPositiveButton("Book Consultation", dialogClickListener).setNegativeButton("Close", dialogClickListener).setCancelable(false).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks the banner URL and loads it into imageView, or hides the view when there is nothing to
     * load. Example: locale "Hindi" with a non-empty "referralBannerHi" uses that URL; with an
     * empty Hindi value it falls back to "referralBanner".
     */
    public final void setReferFriendBanner(ImageView imageView) {
        String imageLink = AppPreference.getString("referralBanner", context);
        String imageLink1 = AppPreference.getString("referralBannerHi", context);
        if ("Hindi".equalsIgnoreCase(locale)) {
            if (imageLink1 != null && !imageLink1.isEmpty()) {
                imageLink = imageLink1;
            }
        }
        if (imageLink != null && !imageLink.isEmpty()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            imageView.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            // The Glide cache signature combines this day string with the URL. The same banner is
            // therefore served from cache within a day and fetched again on the next day.
            String date = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
            Glide.with(context).load(imageLink).signature(new ObjectKey(date + "_" + imageLink))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            imageView.setVisibility(View.GONE);
                            // Returning false from both callbacks leaves Glide's normal handling
                            // in place; the listener only hides the spinner and, on failure, the
                            // image view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    }).into(imageView);
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Created in onCreateView, so its no-argument constructor binds it to the main thread's Looper
     * and handleMessage can touch views. msg.what carries the MainController action number, and
     * the reply text is in the "data" entry of the message bundle.
     */
    public class UIHandler extends Handler {
        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 112:
                    // Action 112 replies are only logged, and only when non-empty.
                    if (bundle != null && bundle.containsKey("data")) {
                        String response = bundle.getString("data");
                        if (response != null && !response.isEmpty()) {
                            Log.i("MoreItemFragmentTwo : ", response);
                        }
                    }
                    break;

                case 154:
                    try {
                        if (bundle != null && bundle.containsKey("data")) {
                            String response = bundle.getString("data");
                            if (response != null && !response.isEmpty()) {
                                JSONObject object = new JSONObject(response);
                                // A "success" status passes the returned "url" to the host as
                                // "videoConsultationFragment". Any other status offers the booking
                                // dialog. An empty reply shows a server-error toast. A missing
                                // "data" key does nothing beyond hiding the spinner.
                                if ("success".equalsIgnoreCase(object.optString("status"))) {
                                    if (mListener != null) {
                                        Bundle paramBundle = new Bundle();
                                        paramBundle.putString("video_consultation_url", object.optString("url"));
                                        mListener.onFragmentInteraction("videoConsultationFragment", paramBundle);
                                    }
                                } else {
                                    showBookConsultationAlert();
                                }
                            } else {
                                Toast toast = Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    }


    /**
     * Shows the spinner, then posts the rest of the work to the main thread after 1 ms. With
     * permission granted, BitmapAsyncTask downloads "referralImage" and hides the spinner when
     * done; without permission the spinner is hidden at once.
     */
    public void WaitTask() {
        progressBar.setVisibility(View.VISIBLE);

        new Handler().postDelayed(() -> {

            if (Utility.isPermission(context)) {
                new BitmapAsyncTask().execute(AppPreference.getString("referralImage", context));
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }, 1);
    }


    /**
     * ArrayAdapter over the same list that onItemClick indexes. Every row's look is decided in
     * getView from the item id, the session's guest state and Utility.isForFreeUser.
     */
    public class CustomAdapters<M> extends ArrayAdapter<MoreActionContent.MoreActionItem> {
        public final int layoutResourceId;
        public List<MoreActionContent.MoreActionItem> data = null;
        public final int textitem;
        public final int imageitem;
        public String clientProfileUrl;

        public CustomAdapters(FragmentActivity activity, int text1, int singleLineListviewItemTwo, int iconNext,
                               List<MoreActionContent.MoreActionItem> list) {
            super(activity, singleLineListviewItemTwo, list);
            this.layoutResourceId = singleLineListviewItemTwo;
            this.textitem = text1;
            this.data = list;
            this.imageitem = iconNext;

        }

        /**
         * Returning the item count here and the position as the view type gives each position its
         * own type. ListView then hands getView only a row previously built for the same position,
         * so the per-id settings below never meet a row left in another item's state.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }


        /**
         * Resets shared state, then applies one block per item id. Order matters: later blocks
         * overwrite visibility set by earlier ones. For example, the referFriends else branch
         * hides the arrow and divider for all other ids, and the id blocks after it show them
         * again where needed. Position 0 is finally styled as the sync row.
         */
        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A stored time of 0 or less keeps "no sync"; otherwise the time is formatted like
            // "Mar 4 (09:15 AM)".
            long lastSyncTime = AppPreference.getLong("last_sync", getContext());
            String timeStamp = "no sync";
            if (lastSyncTime > 0) {
                timeStamp = new SimpleDateFormat("MMM d (hh:mm a)", Utility.getLocalTime()).format(new Date(lastSyncTime));
            }

            View row = convertView;
            if (row == null) {
                holder = new ViewHolder();
                row = mInflater.inflate(R.layout.single_line_listview_item_two, parent, false);
                holder.txt1 = row.findViewById(R.id.sampleTextView);
                holder.form_count = row.findViewById(R.id.form_count);
                holder.notificationCount = row.findViewById(R.id.notification_count);
                holder.progressView = row.findViewById(R.id.progressImgIcon);
                holder.itemImgIcon = row.findViewById(R.id.itemImageIcon);
                holder.profile_image = row.findViewById(R.id.profile_image);
                holder.bannerImageView = row.findViewById(R.id.refer_friend_image_view);
                holder.memberShipImageView = row.findViewById(R.id.banner_member_image_view);
                holder.nameTextView = row.findViewById(R.id.name_text_view);
                holder.viewProfileTextView = row.findViewById(R.id.view_profile_text_view);
                holder.membershipTextView = row.findViewById(R.id.membership_text_view);
                holder.divider = row.findViewById(R.id.divider);
                holder.iconNext = row.findViewById(R.id.icon_next);
                holder.linearLayoutContent = row.findViewById(R.id.linearLayoutContent);
                holder.editIcon = row.findViewById(R.id.editIcon);
                holder.spaceView = row.findViewById(R.id.space_view);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            holder.iconNext.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.txt1.setTypeface(null, Typeface.BOLD);
            holder.txt1.setTextColor(R.color.red);
            holder.nameTextView.setVisibility(View.VISIBLE);
            holder.membershipTextView.setVisibility(View.VISIBLE);
            holder.nameTextView.setTypeface(null, Typeface.BOLD);
            holder.viewProfileTextView.setTypeface(null, Typeface.BOLD);
            holder.membershipTextView.setTypeface(null, Typeface.BOLD);

            holder.txt1.setText(data.get(position).content);
            // Guests get no sync text or icon on this row; signed-in users see the last sync time.
            if (data.get(position).id.equals("sync_now")) {

                if (!session.isGuestLoggedIn()) {
                    holder.txt1.setText("Sync Now  Last Synced: " + timeStamp);
                } else {
                    holder.itemImgIcon.setVisibility(View.GONE);
                    holder.txt1.setVisibility(View.GONE);
                }
                holder.iconNext.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }
            // The badge is shown only when the host is HomeActivity, which fills in the count
            // itself.
            if (data.get(position).id.equals("notification") && (getActivity() != null) && (getActivity() instanceof HomeActivity)) {
                holder.notificationCount.setVisibility(View.VISIBLE);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                ((HomeActivity) getActivity()).showNotificationCount(holder.notificationCount, null);
            } else {
                holder.notificationCount.setVisibility(View.GONE);
            }
            if (data.get(position).id.equals("track")) {
                holder.txt1.setVisibility(View.GONE);
                holder.txt1.setTypeface(null, Typeface.NORMAL);
            }
            // A full turn around the view's centre every 900 ms, repeating without end. The linear
            // interpolator keeps the speed constant. It is started only in the syncing state
            // below.
            RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            LinearInterpolator lin = new LinearInterpolator();
            rotateAnim.setInterpolator(lin);
            rotateAnim.setRepeatCount(Animation.INFINITE);
            rotateAnim.setDuration(900);
            // Recomputed with the default-locale formatter; this is the value position 0 shows as
            // "Sync Now  Last Synced: ...".
            if (lastSyncTime > 0) {
                timeStamp = new SimpleDateFormat("MMM d (hh:mm a)").format(new Date(lastSyncTime));
            } else {
                timeStamp = "no sync";
            }
            // The position tag is how the end of getView recognises position 0 as the sync row,
            // including inside the delayed callback.
            holder.txt1.setTag(position);

            // progressView is tagged with its position only for non-guest sync_now rows. That tag
            // is then compared with 0 to decide whether the spinner may run.
            if (data.get(position).id.equalsIgnoreCase("sync_now")) {
                holder.itemImgIcon.setVisibility(View.GONE);
                if (!session.isGuestLoggedIn()) {
                    holder.progressView.setTag(position);
                    holder.progressView.setVisibility(View.VISIBLE);
                } else {
                    holder.progressView.setVisibility(View.GONE);
                }
                holder.iconNext.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.progressView.setVisibility(View.GONE);
                holder.itemImgIcon.setVisibility(View.GONE);
            }
            // Only "general" keeps the icon here. Every later id that needs an icon must set it
            // visible again.
            if (data.get(position).id.equalsIgnoreCase("general")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.profile);
            } else {
                holder.itemImgIcon.setVisibility(View.GONE);
            }
            Bitmap profileBitmap = null;
            // Builds the profile header. The photo comes from the local "imagepath" copy when that
            // preference exists, and from the server otherwise. The row text becomes a name line
            // and a membership line with tappable parts. The photo and edit icon both open the
            // picture dialog.
            if (data.get(position).id.equalsIgnoreCase("Edit profile")) {
                holder.profile_image.setVisibility(View.VISIBLE);
                holder.editIcon.setVisibility(View.VISIBLE);
                holder.nameTextView.setVisibility(View.VISIBLE);
                holder.viewProfileTextView.setVisibility(View.VISIBLE);
                holder.membershipTextView.setVisibility(View.VISIBLE);
                holder.spaceView.setVisibility(View.VISIBLE);
                String tempBitmap = AppPreference.getString("imagepath", getContext());
                if (tempBitmap != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver contentResolver = context.getContentResolver();
                        if (contentResolver != null) {
                            String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};
                            // Both LIKE patterns are wrapped in % so that any relative path
                            // containing the Pictures directory and any display name containing
                            // "<clientId>.png" match.
                            String[] selection = {"%" + Environment.DIRECTORY_PICTURES + "%", "%" + session.getClientId() + ".png%"};
                            String sortOrder = MediaStore.Images.Media.DATE_TAKEN;

                            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "relative_path like ?  and _display_name like ? ", selection, sortOrder);
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    // Rows are sorted by DATE_TAKEN ascending, so the last row is
                                    // the most recently taken match.
                                    cursor.moveToLast();
                                    int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    tempBitmap = cursor.getString(idColumn);
                                }
                                cursor.close();
                            }
                        }
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // BitmapFactory.decodeFile returns null when the path cannot be decoded, which
                    // leaves the image view empty, and the null bitmap also skips the upload at
                    // the end.
                    profileBitmap = BitmapFactory.decodeFile(tempBitmap, options);
                    holder.profile_image.setImageBitmap(profileBitmap);
                } else {
                    try {
                        clientProfileUrl = Utility.getServerURI() + "/clientprofilepics/" + session.getClientId() + ".png";
                        // Once per day, as flagged by the session, a fresh signature value is
                        // stored. Glide then treats the server photo as new and fetches it again
                        // instead of using its cache.
                        if (session.getFirstTimeOfDay()) {
                            session.setGlideSignature(new Date().hashCode());
                            session.setFirstTimeOfDay(false);
                        }
                        Glide.with(getContext()).load(clientProfileUrl).apply(RequestOptions.placeholderOf(R.drawable.profile_pics).signature(new ObjectKey(session.getGlideSignature()))).into(holder.profile_image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The content is expected as "name\nmembership line". Example: "Asha\nGold (Up)
                // [BMI]" gives name "Asha" and membership "Gold (Up) [BMI]". There '(' is at 5 and
                // ')' at 8, so the first span covers 5 to 9, "(Up)". '[' is at 10 and ']' at 14,
                // so the second covers 10 to 15, "[BMI]".
                String str = holder.txt1.getText().toString();
                if (str.contains("(") && str.contains(")") || str.contains("[") && str.contains("]")) {

                    holder.nameTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.nameTextView.setText(str.split("\n")[0], TextView.BufferType.SPANNABLE);
                    holder.membershipTextView.setText(str.split("\n")[1], TextView.BufferType.SPANNABLE);
                    holder.txt1.setText(str, TextView.BufferType.SPANNABLE);

                    holder.membershipTextView.setTextColor(R.color.dark_green_color);
                    String string = holder.membershipTextView.getText().toString();
                    int innerstartIndex = string.indexOf("(");
                    int innerstopIndex = string.indexOf(")");
                    int bmiStart = string.indexOf("[");
                    int bmiEnd = string.indexOf("]");

                    holder.membershipTextView.setMovementMethod(LinkMovementMethod.getInstance());

                    // The cast holds because the text was set with BufferType.SPANNABLE.
                    Spannable spannableString = (Spannable) holder.membershipTextView.getText();

                    // Tapping the bracketed "(...)" part opens "superfood" with the stored
                    // "packageUrl" when online and a URL exists. When offline it shows a
                    // no-network alert instead.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View textView) {
                            if (!Utility.isOffline(TWApp.appContext)) {
                                String url = AppPreference.getString("packageUrl", context);
                                if (mListener != null) {
                                    if (url != null && !url.isEmpty()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url", url);
                                        mListener.onFragmentInteraction("superfood", bundle);
                                    }
                                }
                            } else {
                                alert.showAlertDialog(getActivity(), "", getString(R.string.no_network), Boolean.FALSE);
                            }
                        }
                    };

                    // Tapping the "[...]" part opens WizardActivity with action "isFromBmi".
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of it in the task.
                    ClickableSpan clickableSpan2 = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            try {
                                Intent intent = new Intent(getActivity(), WizardActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setAction("isFromBmi");
                                intent.putExtra("isFromHome", true);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // If only one pair of marks is present, the other indexOf gives -1 and setSpan
                    // throws. The catch keeps any span already set.
                    try {
                        spannableString.setSpan(clickableSpan, innerstartIndex, innerstopIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(clickableSpan2, bmiStart, bmiEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    holder.nameTextView.setText(str);
                }
                // Both the photo and the edit icon send guests to login. Other users get the
                // picture dialog only when Utility.isPermission passes.
                holder.viewProfileTextView.setOnClickListener(view -> {
                    mListener.onFragmentInteraction("general");
                });
                holder.profile_image.setOnClickListener(view -> {
                    if (session.isGuestLoggedIn()) {
                        Utility.startLoginActivity(context);
                    } else {
                        if (Utility.isPermission(context)) {
                            showPictureDialog();
                        }
                    }
                });

                holder.editIcon.setOnClickListener(view -> {
                    if (session.isGuestLoggedIn()) {
                        Utility.startLoginActivity(context);
                    } else {
                        if (Utility.isPermission(context)) {
                            showPictureDialog();
                        }
                    }
                });
            } else {
                holder.profile_image.setVisibility(View.GONE);
                holder.nameTextView.setVisibility(View.GONE);
                holder.viewProfileTextView.setVisibility(View.GONE);
                holder.membershipTextView.setVisibility(View.GONE);
                holder.editIcon.setVisibility(View.GONE);
                holder.spaceView.setVisibility(View.GONE);
            }

            // For paid, signed-in users the MORE_ACTION_ANNUAL text becomes a banner picked by
            // package, and an unrecognised package gets the family banner. The arrow and divider
            // shown here survive only on the referFriends row, because the next block hides them
            // for every other id.
            if (!Utility.isForFreeUser() && !session.isGuestLoggedIn()) {
                if (data.get(position).id.equalsIgnoreCase("MORE_ACTION_ANNUAL")) {
                    holder.itemImgIcon.setVisibility(View.GONE);
                    holder.txt1.setVisibility(View.GONE);
                    holder.memberShipImageView.setVisibility(View.VISIBLE);
                    if (membershipPackage != null && !membershipPackage.isEmpty()) {
                        if (membershipPackage.equalsIgnoreCase("trusugar_care")) {
                            holder.memberShipImageView.setBackground(getResources().getDrawable(R.drawable.tru_sugar_banner));
                        } else if (membershipPackage.equalsIgnoreCase("super_me")) {
                            holder.memberShipImageView.setBackground(getResources().getDrawable(R.drawable.super_me_banner));
                        } else {
                            holder.memberShipImageView.setBackground(getResources().getDrawable(R.drawable.super_family_banner));
                        }
                    }
                }
                holder.divider.setVisibility(View.VISIBLE);
                holder.iconNext.setVisibility(View.VISIBLE);
            }
            // Anything other than referFriends loses its banner, arrow and divider here. The id
            // blocks that follow decide those again for their own rows.
            if (data.get(position).id.equalsIgnoreCase("referFriends")) {
                holder.itemImgIcon.setVisibility(View.GONE);
                holder.txt1.setVisibility(View.GONE);
                holder.bannerImageView.setVisibility(View.VISIBLE);
                setReferFriendBanner(holder.bannerImageView);
            } else {
                holder.bannerImageView.setVisibility(View.GONE);
                holder.iconNext.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }

            // Only guests and free users see this entry; the background drawable marks it as the
            // top of its group.
            if (data.get(position).id.equalsIgnoreCase("logFoodFragment")) {
                if (session.isGuestLoggedIn() || Utility.isForFreeUser()) {
                    holder.itemImgIcon.setVisibility(View.VISIBLE);
                    holder.txt1.setVisibility(View.VISIBLE);
                    holder.itemImgIcon.setImageResource(R.drawable.ic_log_food);
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.iconNext.setVisibility(View.VISIBLE);
                    holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_up);
                } else {
                    holder.itemImgIcon.setVisibility(View.GONE);
                    holder.txt1.setVisibility(View.GONE);
                }
            }
            if (data.get(position).id.equalsIgnoreCase("weight")) {
                if (session.isGuestLoggedIn() || Utility.isForFreeUser()) {
                    holder.itemImgIcon.setVisibility(View.VISIBLE);
                    holder.txt1.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.iconNext.setVisibility(View.VISIBLE);
                    holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_side);
                } else {
                    holder.itemImgIcon.setVisibility(View.GONE);
                    holder.txt1.setVisibility(View.GONE);
                }
                // The icon is set even when hidden, so it is ready whenever the row is shown.
                holder.itemImgIcon.setImageResource(R.drawable.weight_new1);
            }

            // Consultation booking appears only for free users and guests.
            if ((Utility.isForFreeUser() || session.isGuestLoggedIn()) && data.get(position).id.equalsIgnoreCase("consultation")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.ic_book_free_consultation);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_side);
            }
            if (data.get(position).id.equalsIgnoreCase("moreActionLabTest")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.ic_book_lab_test);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_side);
            }
            if (data.get(position).id.equalsIgnoreCase("superfood")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.ic_buy_superfood);
                holder.divider.setVisibility(View.GONE);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_down);
            }

            if (data.get(position).id.equalsIgnoreCase("course")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.icons_8_video_playlist_1);
                holder.divider.setVisibility(View.VISIBLE);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_side);
            }
            // The goal entry gets its icon only for free users.
            if (Utility.isForFreeUser() && data.get(position).id.equalsIgnoreCase("goal")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.ic_goal);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_up);
            }
            if (data.get(position).id.equalsIgnoreCase("notification_control")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.ic_reminder);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_side);
            }
            if (data.get(position).id.equalsIgnoreCase("notification")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.ic_notification);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_side);
            }
            if (data.get(position).id.equalsIgnoreCase("Psychology")) {
                if (!Utility.isForFreeUser() && !session.isGuestLoggedIn()) {
                    holder.itemImgIcon.setVisibility(View.VISIBLE);
                    holder.txt1.setVisibility(View.VISIBLE);
                    holder.iconNext.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_up);
                    Log.d(TAG, "getView: PSYCOLOGY " + holder.iconNext.getVisibility() + holder.txt1.getText());
                } else {
                    holder.itemImgIcon.setVisibility(View.GONE);
                    holder.txt1.setVisibility(View.GONE);
                }
                // The count label is always hidden for this entry, whatever the user type.
                holder.form_count.setVisibility(View.GONE);
                holder.form_count.setTypeface(null, Typeface.BOLD);
                holder.itemImgIcon.setImageResource(R.drawable.ic_health_blueprint);
            }
            if (data.get(position).id.equalsIgnoreCase("MonthlyReview")) {
                if (!Utility.isForFreeUser() && !session.isGuestLoggedIn()) {
                    holder.itemImgIcon.setVisibility(View.VISIBLE);
                    holder.txt1.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.iconNext.setVisibility(View.VISIBLE);
                    holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_side);
                } else {
                    holder.itemImgIcon.setVisibility(View.GONE);
                    holder.txt1.setVisibility(View.GONE);
                }
                holder.itemImgIcon.setImageResource(R.drawable.ic_monthly_review);
            }
            if (data.get(position).id.equalsIgnoreCase("support")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.ic_support);
                holder.divider.setVisibility(View.VISIBLE);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_side);
            }
            if (data.get(position).id.equalsIgnoreCase("Abouttheapp")) {
                holder.itemImgIcon.setVisibility(View.VISIBLE);
                holder.itemImgIcon.setImageResource(R.drawable.ic_about_app);
                holder.iconNext.setVisibility(View.VISIBLE);
                holder.linearLayoutContent.setBackgroundResource(R.drawable.list_background_down);
            }
            // form_count stays as it was only for "moreweight"; every other id hides it here.
            if (!data.get(position).id.equalsIgnoreCase("Psychology") && !data.get(position).id.equalsIgnoreCase("moreweight")) {
                holder.form_count.setVisibility(View.GONE);
            }

            // Position 0 is styled as the sync row with red background and white text. Example:
            // clickcount 2 enters the syncing state, while 1 or 0 shows "Sync Now  Last Synced:
            // <time>".
            if ((int) holder.txt1.getTag() == 0) {

                row.setBackgroundColor(Color.parseColor("#E54C38"));
                holder.txt1.setTextColor(Color.parseColor("#ffffff"));
                if (clickcount > 1) {
                    row.setBackgroundColor(Color.parseColor("#E54C38"));
                    holder.txt1.setText("Syncing...");
                    Handler handler = new Handler();

                    holder.txt1.setTextColor(Color.WHITE);
                    row.setBackgroundColor(Color.parseColor("#5d5d5d"));
                    // The spinner runs only when progressView was tagged 0, which happens only for
                    // a non-guest sync_now row at position 0.
                    if ((int) holder.txt1.getTag() == 0 && (int) holder.progressView.getTag() == 0) {
                        holder.progressView.startAnimation(rotateAnim);
                    } else {
                        holder.progressView.setVisibility(View.GONE);
                    }

                    // row is reassigned earlier in getView, so the lambda needs this final copy.
                    View syncRow = row;
                    // After 15 seconds the text changes to "Sync done", the animation is cleared
                    // and clickcount returns to 0, so the next redraw of position 0 shows the
                    // plain "Sync Now" text.
                    handler.postDelayed(() -> {
                        if ((int) holder.txt1.getTag() == 0 && (int) holder.progressView.getTag() == 0) {
                            holder.txt1.setText("Sync done   Last Synced:  few secs ago");
                            holder.progressView.setAnimation(null);
                            syncRow.setClickable(false);
                        } else {
                            holder.progressView.setVisibility(View.GONE);
                            holder.progressView.setAnimation(null);
                        }
                        clickcount = 0;
                    }, 15000);
                } else {
                    holder.txt1.setText("Sync Now  Last Synced: " + timeStamp);
                }
            } else {
                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so non-sync rows size to their
                // content.
                ViewGroup.LayoutParams params = row.getLayoutParams();
                params.height = -2;
                row.setLayoutParams(params);
                if (data.get(position).id.equalsIgnoreCase("track")) {
                    holder.txt1.setTextColor(Color.GRAY);
                } else {
                    holder.txt1.setTextColor(Color.BLACK);
                }
                row.setBackgroundColor(Color.WHITE);
                holder.progressView.setVisibility(View.GONE);
                // Repeats saveProfileImage's test: a photo decoded from the local copy on the
                // profile row is uploaded as action 112 while "imageuploadstatus" is false.
                if (!AppPreference.getBoolean("imageuploadstatus", TWApp.appContext) && (profileBitmap != null)) {
                    Map<String, Object> objectHashMap = new HashMap<>();
                    objectHashMap.put("profile_image_bitmap", profileBitmap);
                    MainController.getMainController().processAction(112, uiHandler, objectHashMap);
                }
            }
            return row;
        }

        /**
         * Holds one row's view lookups and is stored as that row's tag, so a recycled row skips
         * findViewById.
         */
        public class ViewHolder {
            public AutofitTextView txt1;
            public TextView form_count;
            public SquareTextView notificationCount;
            public ImageView itemImgIcon, iconNext, editIcon;
            public ImageView progressView;
            public ImageView bannerImageView, memberShipImageView;
            public ImageView profile_image;
            public TextView nameTextView, viewProfileTextView, membershipTextView;
            public LinearLayout divider, linearLayoutContent;
            public View spaceView;
        }
    }

    /**
     * Downloads the referral image off the main thread, then shares it with "referralText" and
     * hides the spinner on the main thread. The fragment reference it holds is why the lint
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public class BitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {

        public BitmapAsyncTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
            try {
                URL ulrn = new URL(params[0]);
                // The connection is wrapped by Firebase Performance, so the download is recorded
                // as a network request.
                HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(ulrn.openConnection());
                con.setDoInput(true);
                con.connect();
                InputStream input = con.getInputStream();
                // decodeStream returns null for data it cannot decode. Any IOException, including
                // a malformed URL, also leaves bmp null, and that null is what gets handed to
                // Utility.shareImage.
                bmp = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        public void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            Utility.shareImage(context, "short_course_referral_more", bmp, AppPreference.getString("referralText", context));

            // Runs after the share call, so the spinner stays up until the share has been started.
            progressBar.setVisibility(View.GONE);
        }
    }

}
