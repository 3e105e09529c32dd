package com.jalvotia.activities.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welmetix.welmetix.WelmeTixApi;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.Utility;

/**
 * Plays one fixed intro video over the network with a media controller. When offline it shows a
 * no-connection alert instead and never touches the video view.
 */
public class VideoViewActivity extends Activity {
	// VideoView to display the Video.
	public VideoView videoview;
	// ProgressDialog to show the Loading of the Video till the O/P of Video.
	public ProgressDialog pDialog;
	// shows the AlertDialog when there is no connection
	public final AlertDialogManager alert = new AlertDialogManager();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		WelmeTixApi.getInstance(this).show(null, null, null);
		//set the videoView by its id
		videoview=(VideoView)findViewById(R.id.videHere);
		/*
		 * Check Internet connection is present or not
		 * If present then it display the videoView with url link of video
		 * else it display no interntet connectivity by AlertDialog
		 */
		if(!Utility.isOffline(this)){
			//initialize the ProgressDialog
			pDialog = new ProgressDialog(VideoViewActivity.this);
			// Set progressdialog title
			pDialog.setTitle("Possible Video");
			// Set progressdialog message
			pDialog.setMessage("Buffering...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			// Show progressdialog
			pDialog.show();
			// A failure while building the controller or setting the URI is only logged. Focus and
			// the prepared listener are still set afterwards.
			try {
				MediaController media = new MediaController(VideoViewActivity.this);
				media.setAnchorView(videoview);
				Uri video=Uri.parse("https://media.example/wp-content/uploads/intro_diet_plan_video.mp4");
				videoview.setMediaController(media);
				videoview.setVideoURI(video);

			} catch (Exception e) {
				e.printStackTrace();
			}
			videoview.requestFocus();
			// The buffering dialog is dismissed, and playback begins, only once the player reports
			// the video as prepared.
			videoview.setOnPreparedListener(mediaPlayer -> {
				// Close the progress bar and play the video
				pDialog.dismiss();
				videoview.start();
			});
		}
		else{
			alert.showAlertDialog(VideoViewActivity.this, "Alert!",getString(R.string.no_internet_connection_is_available), Boolean.FALSE);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
