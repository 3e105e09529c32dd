/*
 * Shows the first two stored Dietician records as primary and secondary choices and reports the
 * pick to the parent fragment as index 0 or 1. The secondary choice is dimmed when it is missing
 * or has no name. For trial clients, view creation picks the primary if it is named, else the
 * secondary, else shows a message that none is assigned.
 */
package com.jalvotia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.orm.SugarRecord;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Dietician;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.List;

public class AppointmentDietician extends Fragment implements View.OnClickListener {

	public Dietician primaryDietician, secondaryDietician;
	public final AlertDialogManager alert = new AlertDialogManager ();
	
	public OnDieticianChosenListener mListener;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {		
		
		View	subView = getActivity().getLayoutInflater().inflate(R.layout.fragment_appointment_2, container, false);
	    
	    SessionManager session = new SessionManager(getActivity());  
	    
	    TextView tvPDietician = subView.findViewById(R.id.tvPrimaryDietician); 
	    TextView tvSDietician = subView.findViewById(R.id.tvSecondaryDietician); 
    	
	    List<Dietician> diet = SugarRecord.listAll(Dietician.class);
	    
    	// The order returned by listAll decides the roles: element 0 is primary and element 1 is
    	// secondary.
    	if (diet != null && SugarRecord.listAll(Dietician.class).size() > 0){

           primaryDietician = SugarRecord.listAll(Dietician.class).get(0);
           if (primaryDietician.name != null)
               tvPDietician.setText(primaryDietician.name.toUpperCase());	    	
    		
           if (SugarRecord.listAll(Dietician.class).size() > 1) {
        	   secondaryDietician = SugarRecord.listAll(Dietician.class).get(1);
				// The secondary view gets a click listener only when a name exists, which is why
				// onClick can report index 1 without checking the name.
				if (secondaryDietician.name != null) {
					tvSDietician.setText(secondaryDietician.name.toUpperCase());
					tvSDietician.setOnClickListener(this);
				}
				else
				{
					tvSDietician.setAlpha(0.2f);
					tvSDietician.setClickable(false);
				}		

	    	}else{   		
	    		// With a single dietician, both the secondary name and its label are dimmed, and
	    		// no listener is set.
	    		tvSDietician.setAlpha(0.2f);
	    		subView.findViewById(R.id.tvSecondary).setAlpha(0.2f);
	    	}
    	} 
    	
    	// The primary view is clickable even with no records; onClick then finds primaryDietician
    	// null and shows the alert.
    	tvPDietician.setOnClickListener(this);
    	
		// Runs inside onCreateView, so the parent's callback can fire before this view is
		// returned; getClientStatus must not return null here.
		if (session.getClientStatus().equalsIgnoreCase("trial")) {			
			// trial clients get a dietician chosen automatically
			if(primaryDietician!=null && primaryDietician.name != null && !primaryDietician.name.isEmpty())
				mListener.OnDieticianChosen(0);
			else if (secondaryDietician!=null && secondaryDietician.name != null && !secondaryDietician.name.isEmpty())
				mListener.OnDieticianChosen(1);
			else{
				alert.showAlertDialog(getContext(), "Message!", "Sorry, No Dietician assigned!", false);
			}
			
		}
		
		return subView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// The parent fragment must implement OnDieticianChosenListener; otherwise attaching
			// fails with a descriptive ClassCastException.
			mListener = (OnDieticianChosenListener) getParentFragment();
		}catch(ClassCastException e){
			throw new ClassCastException((getParentFragment().toString() + " must implement OnDieticianChosenListener."));
		}
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.tvPrimaryDietician:{
			if(primaryDietician!=null && primaryDietician.name != null && !primaryDietician.name.isEmpty())
				mListener.OnDieticianChosen(0);
			else
				alert.showAlertDialog(getContext(), "Message!", "Sorry, No Dietician assigned!", false);
		}break;
		case R.id.tvSecondaryDietician:{
			mListener.OnDieticianChosen(1);
		}break;
		}
		
	}

	public interface OnDieticianChosenListener{
		public void OnDieticianChosen(int dietisianIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		Utility.setScreenName("AppointmentDietician");
	}
}
