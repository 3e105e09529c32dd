/*
 * Splash screen that, on each resume, compares the saved "version" preference with the running app
 * version, records whether this is a first or repeat visit, and then either shows an upgrade
 * dialog or opens the home screen after one second. Any missing or mismatched version throws into
 * the catch block, which skips visit tracking and the upgrade check and only schedules the delayed
 * home launch. That launch is posted on a shared Handler and removed in onPause, so leaving the
 * screen cancels it.
 */
package com.jalvotia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.welmetix.welmetix.WelmeTixApi;
import com.jalvotia.controllers.R;
import com.jalvotia.fragments.UpgradeFragment;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.Date;

public class SplashActivity extends AppCompatActivity {

    public Context mContext;
    public String action;

    private final Handler mHandler = new Handler();
    /**
     * The same Runnable instance is used for posting and removing, because removeCallbacks only
     * cancels that exact object.
     */
    private final Runnable mHomeRunnable = new Runnable() {
        @Override
        public void run() {
            homeIntent();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Date cal = new Date();
        Log.d("Time",cal.getTime()+"");
        setContentView(R.layout.activity_splash);
        WelmeTixApi.getInstance(SplashActivity.this).show(null,null,null);
        getIntent();
        mContext = SplashActivity.this;

    }

    @Override
    public void onResume() {
        super.onResume();

        try {


            // If the intent has no action, action stays null and the home intent is started with a
            // null action.
            if (getIntent() != null && getIntent().getAction() != null) {
                action = getIntent().getAction();
            }

            // The concatenation turns the result into a String, so the empty check below only
            // catches an empty version.
            String latest_version = Utility.getAppVersion(SplashActivity.this)+"";

            if(latest_version.isEmpty() ) {
                throw new Exception();
            }

            String app_version = AppPreference.getString("version",SplashActivity.this);
            if(app_version==null || app_version.isEmpty()) {
                throw new Exception("saved version is empty");
            }

            // For example, saved "1.2" against running "1.3" throws, so the upgrade flags are
            // never read.
            if(!app_version.equals(latest_version)) {
                throw new Exception();
            }


            // mContext is set in onCreate, which runs before onResume.
            boolean upgrade = AppPreference.getBoolean("upgrade", mContext);
            boolean force_upgrade = AppPreference.getBoolean("force_upgrade", mContext);

            if(AppPreference.getBoolean("APP_VISIT",mContext)){
                AppPreference.putString("USER_STATUS","RE_VISIT",mContext);
            }else {
                AppPreference.putBoolean("APP_VISIT",true,mContext);
                AppPreference.putString("USER_STATUS","FIRST_VISIT",mContext);
            }


            // On this path no home launch is scheduled.
            if(upgrade==true) {
                showMyDialog(upgrade, force_upgrade);
            } else {
                startHomeScreenWithDelay();
            }


        } catch (Exception e){
            e.printStackTrace();
            startHomeScreenWithDelay();
        }
    }

    public final void homeIntent() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setAction(action);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from home does not return
        // here.
        finish();
    }

    public final void startHomeScreenWithDelay() {
        // Removing first keeps at most one pending launch when onResume runs again.
        mHandler.removeCallbacks(mHomeRunnable);
        mHandler.postDelayed(mHomeRunnable, 1000);
    }

    @Override
    public void onPause() {
        // Cancels the pending launch so home does not open while the splash is in the background;
        // the next onResume schedules it again.
        mHandler.removeCallbacks(mHomeRunnable);
        super.onPause();
    }

    // Shows the upgrade dialog.
    public final void showMyDialog(final boolean upgrade, final boolean forceUpgrade) {

        FragmentManager fm = getSupportFragmentManager();
        UpgradeFragment upgradeFragment = new UpgradeFragment();
        Bundle bundle = new Bundle();
        String msg  = getString(R.string.update_message);

        bundle.putBoolean("upgrade",upgrade);
        bundle.putBoolean("force_upgrade",forceUpgrade);
        bundle.putString("msg",msg);
        upgradeFragment.setArguments(bundle);
        upgradeFragment.show(fm, "Sample Fragment");

    }

}
