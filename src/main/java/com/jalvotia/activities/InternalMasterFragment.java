/*
 * Gates the Preferences screen behind a password check. The login button's listener hashes the
 * trimmed entry with SHA-256 and compares the lowercase hex result to the stored digest. A match
 * starts Preferences, and anything else shows a toast. onResume empties the field, so returning to
 * this fragment needs the password again.
 */
package com.jalvotia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.common.hash.Hashing;
import com.jalvotia.controllers.R;

import java.nio.charset.StandardCharsets;

public class InternalMasterFragment extends Fragment {

    /** Hex SHA-256 of the internal password, so the password itself is not kept in the app. */
    private static final String INTERNAL_PASSWORD_SHA256 = "9d55bb53c1e851b9ac67a3278a8687a9f898ba3a5861c759349f2f34e3d427d8";

    /**
     * Set in onCreateView and read again in onResume, which must cope with it still being null.
     */
    public EditText internalPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_internal_master, container, false);
        internalPassword = view.findViewById(R.id.internal_password);
        Button loginButton = view.findViewById(R.id.internal_login_btn);
        loginButton.setOnClickListener(v -> {
            if (internalPassword.getText() != null) {
                // Trimming means " secret " is checked the same as "secret".
                String password = internalPassword.getText().toString().trim();
                // Blank input is rejected before hashing, so an empty entry never reaches the
                // digest comparison.
                if (!password.isEmpty() && Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString().equals(INTERNAL_PASSWORD_SHA256)) {
                    startActivity(new Intent(getActivity(), Preferences.class));
                } else {
                    Toast.makeText(getActivity(), "Please enter valid password!", Toast.LENGTH_LONG).show();
                }
            } else {
                // Null text gets the same message as a wrong password.
                Toast.makeText(getActivity(), "Please enter valid password!", Toast.LENGTH_LONG).show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        if (internalPassword != null) {
            internalPassword.setText("");
        }
        super.onResume();
    }

}
