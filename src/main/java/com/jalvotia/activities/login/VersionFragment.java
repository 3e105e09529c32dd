/*
 * Shows the installed app version and the stored client id, and when the "upgrade" preference is
 * true shows an update notice with a button that opens the app's store listing. The store app's
 * market scheme is tried first, and the web store page is opened if no app can handle it.
 */
package com.jalvotia.activities.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

public class VersionFragment extends Fragment {

    /**
     * Built from the application context when the fragment is constructed, so it is available
     * before the fragment is attached.
     */
    public final SessionManager session = new SessionManager(TWApp.appContext);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.version_check, container, false);
        TextView versionName = view.findViewById(R.id.appversion);
        TextView updateAvailable = view.findViewById(R.id.updateAvailableTxt);
        TextView updateNotAvailabel = view.findViewById(R.id.uptodate);
        TextView clientId = view.findViewById(R.id.clientId);
        Button updateNow = view.findViewById(R.id.updateNowbtn);
        boolean upgrade = AppPreference.getBoolean("upgrade", TWApp.appContext);
        versionName.setText(Utility.getAppVersionName());
        clientId.setText(session.getClientId());
        // When the flag is false, only the up-to-date text from the layout is shown and the update
        // button has no listener.
        if (upgrade) {
            updateAvailable.setVisibility(View.VISIBLE);
            updateNow.setVisibility(View.VISIBLE);
            updateNotAvailabel.setVisibility(View.GONE);
            updateNow.setOnClickListener(v -> {
                final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });
        }

        return view;
    }
}
