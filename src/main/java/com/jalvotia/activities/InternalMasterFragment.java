/*
 * Opens the Preferences screen only when the text typed into the password field, trimmed, equals a
 * fixed string.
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

import com.jalvotia.controllers.R;

public class InternalMasterFragment extends Fragment {

    public EditText internalPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_internal_master, container, false);
        internalPassword = view.findViewById(R.id.internal_password);
        Button loginButton = view.findViewById(R.id.internal_login_btn);
        // Empty, null or non-matching input shows the same toast, and trim means leading or
        // trailing spaces do not count.
        loginButton.setOnClickListener(v -> {
            if (internalPassword.getText() != null) {
                String password = internalPassword.getText().toString().trim();
                if (!password.isEmpty() && password.equals("YOUR_INTERNAL_PASSWORD")) {
                    startActivity(new Intent(getActivity(), Preferences.class));
                } else {
                    Toast.makeText(getActivity(), "Please enter valid password!", Toast.LENGTH_LONG).show();
                }
            } else {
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
