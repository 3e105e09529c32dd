/*
 * Builds and shows the app's modal prompts: plain alerts, sign-up and sign-in choices, a coach
 * popup, and logout and force-sync confirmations that start a data sync. Most methods build an
 * AlertDialog from the given context and leave empty titles and messages unset. Button presses go
 * through one click listener per dialog, which switches on the button that fired. The logout and
 * force-sync prompts share the static progress dialog pd. Their Yes actions run only when the
 * context is a HomeActivity and the device is online; offline they show a no-network toast, and
 * from any other context they do nothing.
 */
package com.jalvotia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.R;

import java.util.Date;

@SuppressWarnings("unused")
public class AlertDialogManager {

    /**
     * Holds the progress dialog created by the latest logout or force-sync prompt, and each such
     * call replaces it. The logout path shows it once the upload sync has been requested.
     */
    public static ProgressDialog pd = null;

    /**
     * Function to display simple Alert Dialog
     *
     * @param context - application context
     * @param title   - alert dialog title
     * @param message - alert message
     * @param isInfo  - true for the info icon, false for the fail icon, null for no icon
     */
    public void showAlertDialog(Context context, String title, String message,
                                Boolean isInfo) {
        // Any exception while building or showing the dialog is printed rather than thrown, so the
        // caller carries on without a dialog.
        try {
            if (context != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                // Set Dialog Title
                alertDialog.setTitle(title);

                // Set Dialog Message
                alertDialog.setMessage(message);

                if (isInfo != null) {
                    // Set alert dialog icon
                    alertDialog.setIcon((isInfo) ? R.drawable.info : R.drawable.fail);
                }

                // Show Alert Message
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like showAlertDialog but adds an OK button. Its listener is empty because an
     * AlertDialog dismisses itself after any button click, so OK just closes the dialog.
     */
    public void showAlertMealNotallowed(Context context, String title, String message,
                                        Boolean isInfo) {
        try {
            if (context != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                // Set Dialog Title
                alertDialog.setTitle(title);

                // Set Dialog Message
                alertDialog.setMessage(message);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        (dialog, which) -> {
                        });

                if (isInfo != null) {
                    // Set alert dialog icon
                    alertDialog.setIcon((isInfo) ? R.drawable.info : R.drawable.fail);
                }

                // Show Alert Message
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the coach_popup layout in a material Dialog. button1 dismisses it, button2 opens
     * WizardActivity with the "isFromBmi" action and then dismisses it, and the close icon cancels
     * it.
     */
    public void showAlertCoachNotallowed(Activity context) {
        try {
            Dialog dialog;
            dialog = new Dialog(context);
            // The cast throws ClassCastException if the activity doesn't implement
            // FragmentInteractionListener. Because this runs before show, the outer catch prints
            // the exception and the popup never appears.
            FragmentInteractionListener mListener = (FragmentInteractionListener) context;
            ScrollView scrollView = (ScrollView) View.inflate(TWApp.appContext, R.layout.coach_popup, null);
            dialog.setContentView(scrollView);
            dialog.show();
            Button close_icon = scrollView.findViewById(R.id.close_icon);
            TextView button1 = scrollView.findViewById(R.id.button1);
            TextView button2 = scrollView.findViewById(R.id.button2);
            TextView contentTxt = scrollView.findViewById(R.id.contentTxt);
            contentTxt.setText(R.string.coachpopup);
            button1.setOnClickListener(v -> {
                dialog.dismiss();
            });
            button2.setOnClickListener(v -> {

                try {
                    Intent intent = new Intent(context, WizardActivity.class);
                    // CLEAR_TOP finishes the activities above an existing WizardActivity in the
                    // task, so the wizard comes back to the top rather than being stacked over
                    // them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction("isFromBmi");
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when startActivity threw, because that exception is caught just above.
                dialog.dismiss();
            });
            close_icon.setOnClickListener(v-> dialog.cancel());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes/No prompt that can't be dismissed with back or an outside touch. Yes asks mListener to
     * show "SignInMailOrMobileFragment" and passes isInfo through as the interaction argument; No
     * only closes the dialog.
     */
    public void showAlertDialogForSignUp(Context context, String title, String message,
                                         Boolean isInfo, FragmentInteractionListener mListener) {

        try {

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        mListener.onFragmentInteraction("SignInMailOrMobileFragment", isInfo);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            };

            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // A null or empty message or title is left unset rather than shown as blank text.
                if (message != null && !message.isEmpty()) {
                    // Set Dialog Message
                    builder.setMessage(message);
                }

                if (title != null && !title.isEmpty()) {
                    // Set Dialog Title
                    builder.setTitle(title);
                }

                builder.setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sign Up casts the context to Activity and calls onBackPressed on it, which returns to the
     * previous screen. Try Again only closes the dialog. The dialog is not cancelable, so one of
     * the two buttons must be chosen.
     */
    public void showAlertDialogForSignInMailOrMobile(Context context, String title, String message,
                                                     FragmentInteractionListener mListener) {

        try {

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Sign Up button clicked
                        ((Activity) context).onBackPressed();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //Try Again button clicked
                        break;
                }
            };

            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if (message != null && !message.isEmpty()) {
                    // Set Dialog Message
                    builder.setMessage(message);
                }

                if (title != null && !title.isEmpty()) {
                    // Set Dialog Title
                    builder.setTitle(title);
                }

                builder.setPositiveButton("Sign Up", dialogClickListener).setNegativeButton("Try Again", dialogClickListener).setCancelable(false).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Non-cancelable alert whose OK button logs out and clears data, but only when the context is
     * a HomeActivity; from any other context OK just closes it. The dialog is shown only when
     * isSuccess is non-null, and that value also picks the success or fail icon.
     */
    public void showAlertDialogHomeActivity(Context context, String title, String message,
                                            Boolean isSuccess) {
        try {
            if (context != null) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                // Set Dialog Title
                alertDialog.setTitle(title);

                // Set Dialog Message
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        (dialog, which) -> {
                            if (context instanceof HomeActivity) {
                                Utility.logoutAndClearData(context);
                            }
                        });

                if (isSuccess != null) {
                    // Set alert dialog icon
                    alertDialog.setIcon((isSuccess) ? R.drawable.success
                            : R.drawable.fail);

                    // Show Alert Message
                    alertDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logout confirmation. Yes, from a HomeActivity while online, starts an upload-only sync and
     * shows the shared pd; while offline it shows the no-network toast instead.
     */
    public void showAlertDialogForLogout(Context context, String message, String title) {
        pd = new ProgressDialog(context);
        pd.setMessage("Please wait while we synchronize your data…");
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    if (context instanceof HomeActivity) {
                        if (!Utility.isOffline(context)) {
                            Utility.syncDataService("OnlyUploadData");
                            pd.show();
                            // Made non-cancelable right after show, so a back press can't close it
                            // while the upload runs.
                            pd.setCancelable(false);
                        } else {
                            Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            // Set Dialog Title
            builder.setTitle(title);
        }

        if (message != null && !message.isEmpty()) {
            // Set Dialog Message
            builder.setMessage(message);
        }
        builder.setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
    }

    /**
     * Force-sync confirmation. Yes, from a HomeActivity while online, requests a whole sync,
     * stores the current time under "sync_alert" and tells the user to wait; while offline it
     * shows the no-network toast.
     */
    public void showAlertDialogForForceSync(Context context, String message, String title) {
        try {
            if (context != null) {
                pd = new ProgressDialog(context);
                pd.setMessage("Please wait while we synchronize your data…");
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            if (context instanceof HomeActivity) {

                                if (!Utility.isOffline(context)) {
                                    Utility.syncDataService("wholeSync");
                                    // Stored as epoch milliseconds from Date.getTime().
                                    // AppPreference.getLong returns 0 for this key until the first
                                    // online force-sync request.
                                    AppPreference.putLong("sync_alert", new Date().getTime(), TWApp.appContext);
                                    Toast.makeText(context, "Please wait for some time", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (title != null && !title.isEmpty()) {
                    // Set Dialog Title
                    builder.setTitle(title);
                }
                if (message != null && !message.isEmpty()) {
                    // Set Dialog Message
                    builder.setMessage(message);
                }
                // Not cancelable, so the prompt closes only through Yes or No.
                builder.setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
