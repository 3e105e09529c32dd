/*
 * Shows a health dollar balance screen with bold labels, the client's name, the latest balance as
 * a large figure and a list of balance entries under a header row. When the view is created and
 * the device is online, SyncClientData shows the progress dialog, calls Utility.getDietPlan off
 * the main thread and then calls showHealthDollar. When offline, showHealthDollar runs at once and
 * a centred toast is shown. The progress dialog field is shared by view creation, the task,
 * showHealthDollar and onDestroyView. The question mark icon asks the host activity, held between
 * onAttach and onDetach, to open a web view.
 */
package com.jalvotia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.adapter.HealthDolorAdapter;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.HDBalance;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.List;

public class HealthDolorBalanceFragment extends Fragment {
	public Context context;
	public ProgressDialog pd;
	public RecyclerView rvDolorList;
	public SessionManager session;
	/**
	 * Header row inflated once per view and passed to every HealthDolorAdapter that
	 * showHealthDollar builds.
	 */
	public View header;
	/**
	 * Set by showHealthDollar to the rounded balance of the first entry in the ordered list.
	 */
	public TextView healthDollarSavedValue;
	public FragmentInteractionListener homeScreenListener;

	@Override
	public void onResume() {
		super.onResume();
		// Screen name
		Utility.setScreenName("HealthDolorBalanceFragment");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		context = getContext();
		session = new SessionManager(context);

		View view = inflater.inflate(R.layout.fragment_balance_healthdolor, parent, false);
		rvDolorList = view.findViewById(R.id.rv_dolor);
		rvDolorList.setLayoutManager(new LinearLayoutManager(context));
		TextView titleTextView = view.findViewById(R.id.tv_health_dollar_account_title);
		titleTextView.setTypeface(null, Typeface.BOLD);
		healthDollarSavedValue = view.findViewById(R.id.tv_health_saved_value);
		healthDollarSavedValue.setTypeface(null, Typeface.BOLD);
		TextView clientNameTextView = view.findViewById(R.id.tv_health_dollar_client_name);
		TextView textView3 = view.findViewById(R.id.tv_health_dollar_saved);
		textView3.setTypeface(null, Typeface.BOLD);
		TextView textView2 = view.findViewById(R.id.tv_health_dollar);
		textView2.setTypeface(null, Typeface.BOLD);
		clientNameTextView.setTypeface(null, Typeface.BOLD);
		clientNameTextView.setText(session.getClientName().trim() + ", ");

		ImageView questionMarkImageView = view.findViewById(R.id.question_mark_image_view);

		// Set header section of list
		header = inflater.inflate(R.layout.health_dollor_act_header, rvDolorList, false);
		// The header is inflated with the list as parent for its layout params but is not attached
		// to it; it reaches the screen only through the adapter it is passed to.
		TextView tvDate = header.findViewById(R.id.tv_date);
		tvDate.setTypeface(null, Typeface.BOLD);
		TextView tvSpent = header.findViewById(R.id.tv_spent);
		tvSpent.setTypeface(null, Typeface.BOLD);
		TextView tvSaved = header.findViewById(R.id.tv_saved);
		tvSaved.setTypeface(null, Typeface.BOLD);
		TextView tvBalance = header.findViewById(R.id.tv_balance);
		tvBalance.setTypeface(null, Typeface.BOLD);

		// The URL is read once here and captured by the click handler, so a later change to the
		// preference is seen only after the view is created again.
		String healthDollarInfoUrl = AppPreference.getString("health_dollar_info_url", context);
		// If online, a host listener is present and the URL is non-empty, this opens
		// "webViewFragment" with the URL and tabLayout set to true. If online without a URL
		// nothing happens, and if offline a no-network toast is shown.
		questionMarkImageView.setOnClickListener(v -> {
			if (!Utility.isOffline(context)) {
				// Load webview
				if (homeScreenListener != null && healthDollarInfoUrl != null && !healthDollarInfoUrl.isEmpty()) {
					Bundle bundle = new Bundle();
					bundle.putString("webUrl", healthDollarInfoUrl);
					bundle.putBoolean("tabLayout", true);
					homeScreenListener.onFragmentInteraction("webViewFragment", bundle);
				}
			} else {
				// show toast no network
				Toast.makeText(context, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
		});


		// Any exception while building the dialog or starting the task falls back to
		// showHealthDollar, so the list is still filled from what Utility.getOrderedHDBalanceList
		// returns.
		try {
			// Created before the task starts so that onPreExecute finds a non-null dialog to show.
			pd = new ProgressDialog(context);
			pd.setMessage("Please wait");
			if (!Utility.isOffline(context))
				new SyncClientData().execute();
			else {
				showHealthDollar();
				Toast toast = Toast.makeText(context, R.string.offline_msg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			}
		} catch (Exception e) {
			showHealthDollar();
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes a dialog that is still showing when the view goes away before the task has
		// finished.
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	/**
	 * Inner task that reaches the fragment's dialog and showHealthDollar. The private constructor
	 * means only this fragment can create it.
	 */
	public class SyncClientData extends AsyncTask<Void, Void, Void> {
		private SyncClientData() {
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (pd != null)
				pd.show();
		}

		@Override
		public Void doInBackground(Void... voids) {
			// The result is discarded; the list is read afterwards, in onPostExecute on the main
			// thread, through showHealthDollar.
			Utility.getDietPlan();
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			showHealthDollar();

		}

	}


	// Show health dollar
	public final void showHealthDollar() {
		// The dialog is dismissed first on both the online and offline paths; on the offline path
		// it was never shown.
		if (pd != null && pd.isShowing())
			pd.dismiss();

		List<HDBalance> hdBalanceList = Utility.getOrderedHDBalanceList(false);
		if (hdBalanceList != null && hdBalanceList.size() > 0) {
			// Uses only the first entry of the ordered list. For example, a balance of 123.5 gives
			// Math.round 124 and shows "124 ".
			healthDollarSavedValue.setText(Math.round(hdBalanceList.get(0).getBalance().doubleValue()) + " ");
			rvDolorList.setVisibility(View.VISIBLE);
			// A new adapter is built on every call, so each refresh replaces the whole list.
			HealthDolorAdapter adapter = new HealthDolorAdapter(context, header, hdBalanceList);
			rvDolorList.setAdapter(adapter);
		} else
			rvDolorList.setVisibility(View.GONE);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Fails fast with a ClassCastException if the host does not implement
			// FragmentInteractionListener.
			this.homeScreenListener = (FragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement onFreeUserListener.");
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.homeScreenListener = null;
	}

}
