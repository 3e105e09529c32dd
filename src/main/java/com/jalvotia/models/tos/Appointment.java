/*
 * Persisted appointment record holding type codes, a duration and a date parsed from text;
 * updateAppointment copies all four values from another instance onto this one.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;
import com.jalvotia.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Appointment extends SugarRecord {
	public int appointmentType;
	public int dieticianType;
	
	public int appointmentDuration;
	
	public Date appointmentDate;
	
	public Appointment(){}
	
	public Appointment(int appointmentType,
					   int dieticianType,
					   String appointmentDate,
					   int appointmentDuration){
		this.appointmentType = appointmentType;
		this.dieticianType = dieticianType;
		
		// Pattern expects day-month-year then a 12-hour time with an AM/PM marker; the locale
		// comes from Utility.getLocalTime().
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm a",Utility.getLocalTime());

		try {
			this.appointmentDate = format.parse(appointmentDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.appointmentDuration = appointmentDuration;
	}
	
	public void updateAppointment(Appointment appt) {
		this.appointmentType = appt.appointmentType;
		this.dieticianType = appt.dieticianType;
		this.appointmentDate = appt.appointmentDate;
		this.appointmentDuration = appt.appointmentDuration;
	}
	
}
