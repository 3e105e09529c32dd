/*
 * Non-cancelable update dialog that shows a message from its arguments. "Update" opens the app's
 * store page, and "Update later" goes to HomeActivity and finishes the current activity. The later
 * button is hidden for forced upgrades.
 */
package com.jalvotia.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.Utility;

public class UpgradeFragment extends DialogFragment implements View.OnClickListener {
    public String msg;
    public Boolean isUpgrade;
    public Boolean isForceUpgrade;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before content is added, so it is done here, before
        // inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.upgrade_dialog, container, false);

        Button btn_update = view.findViewById(R.id.btn_update);
        Button btn_update_later = view.findViewById(R.id.btn_update_later);
        TextView txt_message = view.findViewById(R.id.update_msg);

        btn_update.setOnClickListener(this);
        btn_update_later.setOnClickListener(this);

        Bundle args = getArguments();
        if (args != null) {
            msg = args.getString("msg");
            isUpgrade = args.getBoolean("upgrade");
            isForceUpgrade = args.getBoolean("force_upgrade");
        }

        txt_message.setText(msg);
        // Back presses and outside taps do not close the dialog. Only the two buttons can leave
        // it.
        this.setCancelable(false);

        // Taking both inner branches together, the later button is hidden exactly when
        // force_upgrade is true, whatever "upgrade" holds. When force_upgrade is false, both
        // buttons stay visible.
        if (!isUpgrade || isForceUpgrade) {
            if (isUpgrade && isForceUpgrade) {
                //show msg + update button (no update later button)
                btn_update_later.setVisibility(View.GONE);
            } else if (!isUpgrade && isForceUpgrade) {
                //show msg + update button (no update later button)
                btn_update_later.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_update:
                // Dismisses the dialog first, then launches the store page.
                dismiss();
                openAppLink();
                break;

            case R.id.btn_update_later:
                dismiss();
                homeIntent();
                break;
        }
    }

    public final void homeIntent() {
        startActivity(new Intent(getActivity(), HomeActivity.class));
        getActivity().finish();
    }

        /**
         * Tries the Play Store app through the market: scheme. If no activity handles that scheme,
         * it falls back to the same page as a web URL.
         */
        public final void openAppLink() {
        String appPackageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("UpgradeFragment");
    }
}
