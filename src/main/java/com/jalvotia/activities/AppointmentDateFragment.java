/*
 * Lets the user pick an appointment day and time from DieticianSchedule rows stored through Sugar
 * ORM. onCreateView starts at the first stored schedule's day and looks ahead when that day is
 * today and none of its slots pass the differenceBetween check. It sizes the time pager at eight
 * slots per page and fills a horizontal strip with the days that have schedules. Tapping a day
 * rebuilds the pager for that day, and a time picked in a SelectAppointmentTimeFragment is merged
 * into appointmentDate. Each change is pushed to the parent fragment, and ITEMS,
 * selectTimeFragmentList, appointmentDate and selectedDate are shared by both adapters and both
 * rebuild paths.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.DieticianSchedule;
import com.jalvotia.utils.Utility;
import com.jalvotia.utils.WrapContentViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class AppointmentDateFragment extends Fragment implements AdapterView.OnItemClickListener, SelectAppointmentTimeFragment.OnAppointmentTimeSelectedListener {
	public WrapContentViewPager pager;
	public MyPagerAdapter adapter;
	public int screenWidth;
	public final List<Fragment> selectTimeFragmentList = new ArrayList<>();
	public OnAppointmentDateSelectedListener mListener;
	public Date appointmentDate;
	
	public int appointmentType;
	public TextView tvMonth;
	/**
	 * Row view currently highlighted in the date strip, kept so the next tap can clear its
	 * background.
	 */
	public View lastColored;
	public List<DieticianSchedule> scheduleList;
	/**
	 * Day of month, as a string, of the highlighted date; null or empty makes getView highlight
	 * the first row it binds.
	 */
	public String selectedDate;
	/**
	 * Page count of the time pager. MyPagerAdapter.getCount returns it directly, so it must equal
	 * the size of selectTimeFragmentList after every rebuild.
	 */
	public int ITEMS = 4;
	public CirclePageIndicator mIndicator=null;
	
	/**
	 * The appointment type must come through this factory, because onCreate reads "app_type" from
	 * the arguments before calling super.
	 */
	public static Fragment newInstance(int appType){
		Fragment f = new AppointmentDateFragment();
		Bundle args = new Bundle();
		args.putInt("app_type", appType);
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appointmentType = getArguments().getInt("app_type");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View subView;
		 subView = getActivity().getLayoutInflater().inflate(R.layout.fragment_appointment_3, container, false);
		this.screenWidth = findScreenWidth();						
		
		 ArrayList<Date> availableDates = new ArrayList<>();
		 
		 Calendar cal = Calendar.getInstance();
		 
		 TextView tv =(TextView) subView.findViewById(R.id.tvChoseTime);
		 tv.setTypeface(null, Typeface.BOLD);
		 
		 // The first stored schedule's date is the starting day, so an empty DieticianSchedule
		 // table makes get(0) throw; schedules must be saved before this view is created.
		 Date d1 = SugarRecord.listAll( DieticianSchedule.class).get(0).date;
		 
		cal.setTime(d1);
			 
		Date currentTime = new Date();
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
		
		String scheduleTimeFormatted = sdf1.format(currentTime);
		
		// Rows are matched on the exact millisecond value in DATE, so only rows whose stored date
		// equals that starting value are returned.
		scheduleList = Select.from(DieticianSchedule.class).where(Condition.prop("DATE").eq( cal.getTimeInMillis() ) ).list();
		int future_sch_count = 0;
		// number of days shown in the date list
		int daysToLoad = 15;
		
		// Compares dd-MM-yyyy strings, so time of day is ignored: this branch runs only when the
		// starting day is today, and it counts the slots for which differenceBetween(now,
		// fromTime) is zero or less.
		if(scheduleTimeFormatted.equals(sdf1.format(d1))){
			for (DieticianSchedule sch : scheduleList) {
				if (Utility.differenceBetween(currentTime,sch.fromTime) <= 0)
					future_sch_count++;
			}
			// When none of today's slots pass, looks ahead up to 14 days for the first day with
			// any schedule, leaving cal on that day. The strip then scans 14 days instead of 15
			// from there.
			if(future_sch_count==0)
			{
				daysToLoad = 14;

				//goto next dates to fetch schedule
				for (int i = 0; i < 14; i++) {
					cal.add(Calendar.DATE, 1); // number of days to add
			
					scheduleList = Select.from(DieticianSchedule.class).where(Condition.prop("DATE").eq( cal.getTimeInMillis() ) ).list();
					if(scheduleList.size() >0) break;					
				}
				
				if(scheduleList.size() <=0){
					Toast.makeText(getActivity(), "No slots avaiable for next 14 Days. Please contact your dietician", Toast.LENGTH_LONG).show();
					// Nothing found: stepping back the 14 added days restores cal to the starting
					// day, and ITEMS keeps whatever value it already had.
					for (int i = 0; i < 14; i++) {
						cal.add(Calendar.DATE, -1); // negation of days to subtract
					}
				}
				else{
					// On the later day every slot counts, so the offset passed to the time
					// fragments becomes zero.
					future_sch_count = scheduleList.size();
				//no of pages depend on no of slots available
					if (scheduleList.size()%8 == 0)
						ITEMS = scheduleList.size()/8;
					else
						ITEMS = (scheduleList.size()/8)+1;
				}
			}
			else{
				// Ceiling of slots divided by 8. For example, 17 slots give 17/8 = 2 with
				// remainder 1, so 3 pages; 16 give exactly 2; 0 slots give 0 pages.
				if (future_sch_count%8 == 0)
					ITEMS = future_sch_count/8;
				else
					ITEMS = (future_sch_count/8)+1;
			}
		}
		else{
			future_sch_count = scheduleList.size();
			//no of pages depend on no of slots available		
			if (scheduleList.size()%8 == 0)
				ITEMS = scheduleList.size()/8;
			else
				ITEMS = (scheduleList.size()/8)+1;
		}
		
		//page count is halved for appointment type 1
		
		if(appointmentType ==1){
			// Type 1 rounds the page count up to an even number and halves it: 3 becomes 4 then 2,
			// 5 becomes 6 then 3, and 1 becomes 2 then 1.
			if(ITEMS%2 != 0)
				ITEMS++;
			if(ITEMS > 0)
				ITEMS = ITEMS / 2;
		}
		
		// Captured before the strip loop below advances cal, so appointmentDate and every time
		// fragment get the starting day rather than a day up to 15 later.
		appointmentDate = cal.getTime();
		
		//create time fragments
		selectTimeFragmentList.clear();
		for(int i=0; i< ITEMS; i++){
			// Each page gets its index, the day, the type and the number of that day's slots left
			// out of the count; this is nonzero only when today's slots were filtered.
			selectTimeFragmentList.add(SelectAppointmentTimeFragment.newInstance(i, cal.getTime(), appointmentType,(scheduleList.size()-future_sch_count)));
		}
		
		 //month txt
		tvMonth = ((TextView)subView.findViewById(R.id.tvMonth));
		// Calendar.MONTH is zero-based, so it indexes Utility.montharr_fullname directly.
		tvMonth.setText(Utility.montharr_fullname[cal.get(Calendar.MONTH)]);
		
		//load relevant dates only
		for (int i = 0; i < daysToLoad; i++) {
			
			// Only days with at least one stored schedule enter the strip, so strip positions need
			// not be consecutive days.
			Condition con = Condition.prop("DATE").eq( cal.getTimeInMillis() ) ;
			if(Select.from(DieticianSchedule.class).where(con).list().size() > 0)
			{
				availableDates.add(cal.getTime());
			}
			cal.add(Calendar.DATE, 1); // number of days to add
		}
		 
		 //create adapter and bind listview to it
		 
		 MyTwoWayViewAdapter ad = new MyTwoWayViewAdapter(getActivity(),R.layout.row_twowayview, availableDates);
		 TwoWayView lvItems = subView.findViewById(R.id.lvItems);
		    lvItems.setAdapter(ad);
		    lvItems.setOnItemClickListener(this);
		    
		    pager = subView.findViewById(R.id.pager);
			
			adapter = new MyPagerAdapter(getChildFragmentManager(), selectTimeFragmentList);
			pager.setAdapter(adapter);
			
			mIndicator = subView.findViewById(R.id.indicator1);
			mIndicator.setViewPager(pager);
			
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


				// Each page change calls check with the current appointmentDate on the page that
				// just became visible.
				@Override
				public void onPageSelected(int pos) {
					((SelectAppointmentTimeFragment)adapter.timeFragments.get(pos)).check(appointmentDate);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {


				}
			});
			
		return subView; 
	}
	
		/**
	 * 
	 * Adapter for List view For schedule Dates
	 * 
	 *
	 */
	public class MyTwoWayViewAdapter extends ArrayAdapter<Date>{
		public final Context mContext;
		public final int resId;
		public final List<Date> items;

		public MyTwoWayViewAdapter(final Context context, final int textViewResourceId, final List<Date> items) {
	    	super(context, textViewResourceId,items);
	    	this.mContext = context;
	    	this.resId = textViewResourceId;
	    	this.items = items;
	    }

	    @Override
	    public int getCount() {
	    	return this.items.size();
	    }

	    @Override
	    public Date getItem(final int position) {

	    	return this.items.get(position);
	    }

	    @Override
	    public long getItemId(final int position) {
	    	return position;
	    }

	    @Override
	    public View getView(final int position, View convertView, final ViewGroup parent) {

	    	
	    	// A recycled row has its background reset first, because the highlight below is
	    	// decided afresh on every binding.
	    	if (convertView == null) {
	    		
	    		final LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		convertView = vi.inflate(this.resId, null);
	    	}
			else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

	    	// With no selection yet, the first row bound is highlighted and its day stored. Later
	    	// rows are matched by day of month, which cannot repeat within the strip's span of at
	    	// most 15 consecutive days.
	    	if(selectedDate == null || selectedDate.isEmpty()){
	    		
				convertView.setBackgroundResource(R.drawable.btn_yellow);
				lastColored = convertView;
				selectedDate = ""+Utility.getDayofMonth(items.get(position));
	    	}
	    	else
	    	{
	    		if(selectedDate.equals(""+Utility.getDayofMonth(items.get(position)))){
	    			convertView.setBackgroundResource(R.drawable.btn_yellow);
	    		}
	    		else
	    			convertView.setBackgroundColor(Color.TRANSPARENT);
	    	}
	    	
	    	final TextView weekDayTxt = convertView.findViewById(R.id.text1);
			final TextView dateTxt = convertView.findViewById(R.id.text2);
			

			// Seven cells share the screen width; a 1080 px screen gives 154 px per cell.
			weekDayTxt.setWidth(screenWidth/7);
			dateTxt.setWidth(screenWidth/7);
			
			weekDayTxt.setGravity(Gravity.CENTER);
			dateTxt.setGravity(Gravity.CENTER);

			// Subtracting 1 turns the day of week from Utility.getDayofWeek into an index into
			// Utility.weekDays.
			weekDayTxt.setText(""+Utility.weekDays[Utility.getDayofWeek(items.get(position))-1]);
			dateTxt.setText(""+Utility.getDayofMonth(items.get(position)));
			
			
	        return convertView;
	    }
	
    }
	
	/**
	 * 
	 * This adapter holds all the Select Appointment(CAll/Video) Time Fragment list
	 * 
	 * 
	 *
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		public final List<Fragment> timeFragments;
			
		public final FragmentManager _fm;
	
		public MyPagerAdapter(final FragmentManager fm, final List<Fragment> timeFragments) {
			super(fm);
			this._fm = fm;
			this.timeFragments = timeFragments;
		}
	
		@Override
		public int getCount() {
			// Returns ITEMS rather than the list size; both rebuild paths set the two together.
			return ITEMS;
		}
	
		@Override
		public Fragment getItem(final int position) {
			return this.timeFragments.get(position);
		}
	
		@Override
		public int getItemPosition(final Object object) {
			//fragments still held by the manager are reported as changed so they get reloaded
			if (this._fm.getFragments().contains(object))
				return POSITION_NONE;
			else
				return POSITION_UNCHANGED;
		}
	 	 
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Calendar cal = Calendar.getInstance();
		// The tapped position's Date comes from the strip adapter, and the month label follows it.
		cal.setTime((Date) parent.getItemAtPosition(position));
		tvMonth.setText(Utility.montharr_fullname[cal.get(Calendar.MONTH)]);	
			
		
		Calendar curr = Calendar.getInstance();
		 curr.setTime((Date) parent.getItemAtPosition(position));
		 
		 Date currentTime = new Date();
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
		
		String scheduleTimeFormatted = sdf1.format(currentTime);
		
		scheduleList.clear();
		scheduleList = Select.from(DieticianSchedule.class).where(Condition.prop("DATE").eq( curr.getTimeInMillis() ) ).list();
		int future_sch_count = 0;

		 //if selected date is today's date
		//only one column in the list view so count of the pages can be get by (items/8)+1
		
		 if(scheduleTimeFormatted.equals(sdf1.format((Date) parent.getItemAtPosition(position)))){
				// Same today test and counting as in onCreateView, but without the look-ahead, so
				// a tapped day with no passing slots today gives 0 pages.
				for (DieticianSchedule sch : scheduleList) {
					if (Utility.differenceBetween(currentTime,sch.fromTime) <= 0)
						future_sch_count++;
				}
				
				//no of pages depend on no of slots available 
				if (future_sch_count%8 == 0)
					ITEMS = future_sch_count/8;
				else
					ITEMS = (future_sch_count/8)+1;
			}
		 else{
			 future_sch_count = scheduleList.size();
				//no of pages depend on no of slots available
				if (scheduleList.size()%8 == 0)
					ITEMS = scheduleList.size()/8;
				else
					ITEMS = (scheduleList.size()/8)+1;
		 }
		 
		// Same round-up-and-halve rule for type 1; a count of 0 stays 0.
		if(appointmentType ==1){
			if(ITEMS%2 != 0)
				ITEMS++;
				ITEMS = ITEMS / 2;
		}
		
		appointmentDate = curr.getTime();
		
		selectTimeFragmentList.clear();
		for(int i=0; i< ITEMS; i++){
			selectTimeFragmentList.add(SelectAppointmentTimeFragment.newInstance(i, (Date) parent.getItemAtPosition(position), appointmentType,(scheduleList.size()-future_sch_count)));
		}
		
		pager.invalidate();
		// A new adapter replaces the old one instead of notifying it, so the pager rebuilds from
		// the new fragment list. The indicator is then bound again so it follows the new page
		// count.
		adapter  = new MyPagerAdapter(getChildFragmentManager(), selectTimeFragmentList);
		pager.setAdapter(adapter);
		
		mIndicator.setViewPager(pager);
		
		
		ChangeDateOnly((Date) parent.getItemAtPosition(position));
		
		// The parent is told the new day before any time is picked; a time pick later overwrites
		// hour and minute.
		mListener.OnAppointmentDateSelected(appointmentDate);
	
		
		// The tapped view takes the highlight and selectedDate is updated, so rows that getView
		// recycles later stay in step with the tap.
		view.setBackgroundColor(Color.TRANSPARENT);
		selectedDate = ""+Utility.getDayofMonth(appointmentDate);
		if (lastColored!=null)
		{
			lastColored.setBackgroundColor(Color.TRANSPARENT);
			
			lastColored.invalidate();
		}
		
		lastColored = view;
		lastColored.setBackgroundResource(R.drawable.btn_yellow);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//tell fragment that we have an options menu so they can reload/redraw it
		this.setHasOptionsMenu(true);
	}
	
	/**
	 * Copies the day and month of date2 onto a calendar built from appointmentDate.
	 */
	public final void ChangeDateOnly(Date date2){
		Calendar curr = Calendar.getInstance();
		curr.setTime(this.appointmentDate);

		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date2);
		
		curr.set(Calendar.DATE, cal.get(Calendar.DATE));	
		curr.set(Calendar.MONTH, cal.get(Calendar.MONTH));
	}
	
	/**
	 * 
	 * finds the current screen width
	 * 
	 * @return screen width in pixels
	 */
	@SuppressLint("NewApi")
	public final int findScreenWidth() {
		final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();

		final Point size = new Point();
		display.getSize(size);
		return size.x;
	}
	
	@Override
	/*
	 * get Date From fragment form with Appointment Time
	 */
	public Date getSelectedAppointmentDate() {
		return appointmentDate;
	}

	@Override
	/*
	 * get Date/Time From Select Appointment Time fragment Row View
	 */
	public void OnAppointmentTimeSelected(Date d) {
		// Keeps appointmentDate's day and takes only hour and minute from d. A day of 12 March
		// with d at 14:30 gives 12 March 14:30, while seconds and milliseconds remain those of
		// appointmentDate.
		Calendar curr = Calendar.getInstance();
		curr.setTime(this.appointmentDate);

		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		//keep the date, take hour and minute from the selected time
		curr.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));	
		curr.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
		
		this.appointmentDate = curr.getTime();
		
		// The parent receives the merged date after every time pick.
		mListener.OnAppointmentDateSelected(this.appointmentDate);
	}
	
	public interface OnAppointmentDateSelectedListener {
		public void OnAppointmentDateSelected(Date d);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try{
			// The listener is the parent fragment, so this fragment must be added as a child. A
			// parent that does not implement the interface fails here with a descriptive
			// ClassCastException, while a null parent leaves mListener null.
			mListener = (OnAppointmentDateSelectedListener) getParentFragment();
		}catch(ClassCastException e){
			throw new ClassCastException((getParentFragment().toString() + " must implement OnAppointmentDateSelectedListener."));
			}
	}
	
}
