/*
 * Array adapter for strings that renders each item as bold, centered text in a row built from a
 * caller-given layout resource. Rows are reused when the list supplies a recycled view. The text
 * is stretched to the parent's current width, so centering spans the whole list. Item ids are
 * simply positions.
 */
package com.jalvotia.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.branch.referral.R;

import java.util.List;

@TargetApi(16)
public class MealTwoWayViewAdapter extends ArrayAdapter<String> {
	
	public final Context mContext;
    public final int resId;
	public final List<String> items;
	
	/**
	 * The layout resource must contain a TextView with id text1, which getView looks up in every
	 * row.
	 */
	public MealTwoWayViewAdapter(Context context, int resource, List<String> items) {
		super(context, resource, items);
		this.mContext = context;
        this.resId = resource;
		this.items = items;
		
	}
	
	@Override
	public int getCount() {
        return this.items.size();
	}
	
	@Override
	public String getItem(int position) {
        return this.items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A row is inflated only when no recycled view is offered; it is inflated with a null
		// parent, so its root layout parameters are not applied.
		if(row==null){
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService("layout_inflater"));
			row = inflater.inflate(resId, null);
		}
		TextView text = ((TextView)row.findViewById(R.id.text1));
		text.setTypeface(null, Typeface.BOLD);
		// Width is reset on every bind, so text centers across the parent's width at that moment;
		// a zero parent width gives zero-width text.
		text.setWidth(parent.getWidth());
		text.setGravity(Gravity.CENTER);
		text.setText(getItem(position));
		return row;
	}
}
