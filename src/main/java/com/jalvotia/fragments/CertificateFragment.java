/*
 * Shows a completed-challenge certificate image from an argument address in a dimmed dialog, and
 * lets the user close it or share the image. Sharing reads the bitmap Glide has already put into
 * the ImageView, saves it through Utility to get a URI, and sends it with a client text. The
 * dialog closes after every share tap.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class CertificateFragment extends DialogFragment 
{
	public Context context;
    public String certificateUrl;
    /**
     * Read from the "challengeId" argument; it keeps its default of 0 when that key is absent.
     */
    public int challengeId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View certificateFragmentView = inflater.inflate(R.layout.fragment_certificate, container, false);
		context = getContext();
		// Fonts are loaded with context, so this assumes the fragment is attached when the view is
		// created.
		Typeface lato_regular = ResourcesCompat.getFont(context, R.font.lato_regular);
		Typeface lato_semibold = ResourcesCompat.getFont(context, R.font.lato_semibold);
        // getDialog() is null when this fragment is embedded as a normal view instead of shown as
        // a dialog; the window styling is then skipped.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                // The inset is in pixels, not dp, so the visible gap around the content changes
                // with screen density.
                int margin = 48;
                ColorDrawable ccd = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable inset = new InsetDrawable(ccd, margin, margin, margin, margin);
                // The transparent inset background lets the 0.9 dim show through the 48-pixel
                // border on each side.
                window.setDimAmount(.9f);
                window.setBackgroundDrawable(inset);
            }
        }
        Bundle bundle = getArguments();
        if(bundle !=null)
        {
            if(bundle.containsKey("challengeId"))
            {
                challengeId = bundle.getInt("challengeId");
            }
            if(bundle.containsKey("certificate"))
            {
                certificateUrl = bundle.getString("certificate");
            }
        }

        TextView exelentTextView = certificateFragmentView.findViewById(R.id.awesome_text_view);
        exelentTextView.setTypeface(lato_regular, Typeface.NORMAL);

        TextView completedTextView = certificateFragmentView.findViewById(R.id.completed_text_view);
        completedTextView.setTypeface(lato_regular, Typeface.NORMAL);

        ImageView closeImageView = certificateFragmentView.findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener (view -> {
            // Closing is tied to the host: under any other activity the close icon does nothing.
            if(getActivity() instanceof HomeActivity) {
                dismiss();
            }
        });

        ImageView certificateImageView = certificateFragmentView.findViewById(R.id.certificate_image_view);
        // With no address the image stays empty, and the share button below then sends nothing.
        if(certificateUrl != null && !certificateUrl.isEmpty()) {
            Glide.with(context).load(certificateUrl).into(certificateImageView);
        }

        TextView shareTextView = certificateFragmentView.findViewById(R.id.share_text_view);
        shareTextView.setTypeface(lato_semibold, Typeface.NORMAL);
        shareTextView.setOnClickListener(view -> {
            boolean isOffline = Utility.isOffline(context);
            if(!isOffline) {
                // The image is shared only once it is a BitmapDrawable, meaning Glide has finished
                // loading. If the image is still loading or permission is missing, the tap does
                // nothing except close the dialog.
                if (Utility.isPermission(context) && certificateImageView.getDrawable() instanceof BitmapDrawable) {
                    BitmapDrawable drawable = (BitmapDrawable) certificateImageView.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();
                    Uri imgFile = Utility.getUriForImage(context, bitmap);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    // The share text is looked up under "shareCertificate" in the client message
                    // map and cast to String.
                    intent.putExtra(Intent.EXTRA_TEXT, (String) Utility.getClientMessages().get("shareCertificate"));
                    intent.putExtra(Intent.EXTRA_STREAM, imgFile);
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with_friends)));
                }
            }
            else {
                Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
            }
            // Dismiss runs on every path, so the dialog closes even when offline or when nothing
            // was shared.
            dismiss();
        });

        return certificateFragmentView;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		Utility.setScreenName("CertificateFragment");
	}
}
