/*
 * List adapter for chat messages. Each row is inflated as a right- or left-side bubble depending
 * on whether the message is the user's own. The message and sender name are rendered from
 * markdown, and a link preview is attached when the message is a valid URL. Each row's share
 * button sends the message as text, or downloads a linked image in the background with LoadImage
 * and shares it as a JPEG, falling back to text if no bitmap results.
 */
package com.jalvotia.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Message;
import com.jalvotia.utils.Preview;
import com.jalvotia.utils.Utility;

import in.uncod.android.bypass.Bypass;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.List;

public class MessagesListAdapter extends BaseAdapter implements Preview.PreviewListener {
	public final Context context;
	/**
	 * May be null; getCount reports 0 for both null and empty lists.
	 */
	public final List<Message> messagesItems;

	public MessagesListAdapter(Context context, List<Message> navDrawerItems) {
		this.context = context;
		this.messagesItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		if (messagesItems == null || messagesItems.isEmpty()) {
			return 0;
		} else {
			return messagesItems.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return messagesItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message m = messagesItems.get(position);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every call inflates a new row and ignores convertView, since a recycled row may belong
		// to the other side. This also means visibility changes below never carry over to another
		// message.
		if (messagesItems.get(position).isSelf()
				== true) {
			convertView = mInflater.inflate(R.layout.list_item_message_right,
					null);
		} else {
			convertView = mInflater.inflate(R.layout.list_item_message_left,
					null);
		}
		// Identifying the message owner
		final TextView lblFrom = (TextView) convertView
				.findViewById(R.id.lblMsgFrom);
		TextView txtMsg = convertView.findViewById(R.id.txtMsg);
		TextView tvTimeStamp = convertView.findViewById(R.id.tvTimeStamp);
		ImageView shareMessage = convertView.findViewById(R.id.share_button);
		//Bypass to render markdown
		Bypass bp = new Bypass(context);
		String mediaImage = m.getMessage();

		CharSequence markdownChar = bp.markdownToSpannable(mediaImage);
		CharSequence markdownCharFrom = bp.markdownToSpannable(m.getFromName());

		txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
		lblFrom.setMovementMethod(LinkMovementMethod.getInstance());

		// toString drops the markdown spans, so the body shows as plain text while the sender name
		// at lblFrom keeps its formatting.
		String msgTest = markdownChar.toString();
		// image links are shown only by the preview
		if (URLUtil.isValidUrl(mediaImage)) {
			String type = Utility.getMimeType(mediaImage);
			if(type != null && !type.isEmpty()){
				if (!type.contains("image")) {
					txtMsg.setText(msgTest);
				} else {
					txtMsg.setVisibility(View.GONE);
				}
			}
			else{
				txtMsg.setText(msgTest);
			}
		} else {
			txtMsg.setText(msgTest);
		}

		lblFrom.setText(markdownCharFrom);
		Preview preView = convertView.findViewById(R.id.preview);

		//display website link below the messages
		showPreview(mediaImage, preView);
		// Setting the message timestamp
		SimpleDateFormat input_sdf = new SimpleDateFormat("MMM dd, hh:mm a", Utility.getLocalTime());
		// Uses a 12-hour clock with an AM/PM marker and no year.
		tvTimeStamp.setText(input_sdf.format(m.getTimeStamp()));
        // share messages
		shareMessage(msgTest, shareMessage);
		return convertView;
	}

	// display website link below the messages
	public final void showPreview(String messageStr, Preview prev) {
		try {

			// The listener is set on every call, but the preview is made visible and loaded only
			// for a valid URL; onDataReady ignores the callback.
			prev.setListener(this);
			if (URLUtil.isValidUrl(messageStr)) {
				prev.setVisibility(View.VISIBLE);
				prev.setData(messageStr, prev);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDataReady(Preview preview) {
	}

	//Share the message, as an image when it links to one
	public final void shareMessage(final String msgTest, ImageView shareMessage) {
		shareMessage.setOnClickListener(view -> {
			// Checks the rendered plain text, not the raw message. Image links start a download
			// only if Utility.isPermission allows it; otherwise the tap does nothing. Every other
			// case shares as text.
			if (URLUtil.isValidUrl(msgTest)) {
				String type = Utility.getMimeType(msgTest);
				if (type != null && !type.isEmpty()) {
					if (type.contains("image")) {
						if (Utility.isPermission(context)) {
							new LoadImage().execute(msgTest);
						}
					} else {
						shareTextMessage(msgTest);
					}
				} else {
					shareTextMessage(msgTest);
				}
			} else {
				shareTextMessage(msgTest);
			}
		});
	}
	//Share Text Message
	public final void shareTextMessage(String url) {
		// ACTION_SEND with text/plain, wrapped in a chooser so the user picks the target app.
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
		sharingIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with_friends_and_family)));
	}

	//Class extends AsyncTask for download the images and convert them in bitmap format by the help of background Thread
	public class LoadImage extends AsyncTask<String, Void, Bitmap> {
		public ProgressDialog progressBar;
		/**
		 * Holds the requested link so onPostExecute can pass it to shareImageFromUrl as the text
		 * fallback.
		 */
		public String url = null;

		private LoadImage() {
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			progressBar = new ProgressDialog(context);
			progressBar.setTitle("Please wait ...");
			progressBar.show();
		}

		@Override
		public Bitmap doInBackground(String... args) {
			Bitmap bitmap = null;
			try {
				// The string goes into the field for the fallback, while the local URL object
				// opens the connection.
				url = args[0];
				URL url = new URL(args[0]);
				// The connection is wrapped by Firebase Performance monitoring. If the stream
				// cannot be decoded, or an IOException occurs, the bitmap stays null.
				URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap image) {
			// The progress dialog is closed before sharing, whether or not a bitmap arrived.
			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}
			shareImageFromUrl(image, url);
		}
	}
	public final void shareImageFromUrl(Bitmap bitmap, String messageStr) {
		try {
			// A null bitmap, or any exception while building the image URI or starting the
			// chooser, falls back to sharing the link as text.
			if (bitmap != null) {
				Uri uriForImage = Utility.getUriForImage(context, bitmap);
				Intent sharingIntentForImage = new Intent(Intent.ACTION_SEND);
				sharingIntentForImage.setType("image/jpeg");
				sharingIntentForImage.putExtra(Intent.EXTRA_STREAM, uriForImage);
				context.startActivity(Intent.createChooser(sharingIntentForImage, context.getString(R.string.share_with_friends_and_family)));
			} else {
				shareTextMessage(messageStr);
			}
		} catch (final Exception e) {
			shareTextMessage(messageStr);
			e.printStackTrace();
		}
	}
}
