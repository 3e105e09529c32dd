/*
 * Persisted client profile with program dates, weights and two flags, plus lookups of related
 * weight, diet-plan and dietician rows by this record's id. Its evalAttribute turns an attribute,
 * either a literal value or a name, into a pair of type and value text, drawing on this record,
 * the SessionManager passed in, Utility and the local clock. Dates are parsed in the constructor
 * from two-digit-year text and default to today when blank.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;
import com.orm.query.Select;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/* 
Stores some basic details about the client.
*/


public class Client extends SugarRecord {
	public String serverId;
	public String name;	
    public Date programStartDate;
    public Date programEndDate;
    public Float startingWeight;
    public Float targetWeight;
    public String appUserId;
    public Boolean SAMPLEKITREQUESTED;
    public Boolean DIETSCORINGDONE;

	public Client() {}

	public Client(String serverId, 
				  String name,
				  String programStartDate,
				  String programEndDate,
				  Float startingWeight,
				  Float targetWeight,
				  String appUserId,
				  Boolean sampleKitRequested,
				  Boolean dietScoringDone) {
		this.serverId = serverId;
		this.name = name;
		// Format is day-month-two-digit-year; a blank or null string becomes today by formatting
		// and reparsing now, which drops the time to midnight. If the start date fails to parse,
		// the catch skips the end-date step too, so both stay null.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy",Utility.getLocalTime());
                try {
			if(programStartDate != null && !programStartDate.isEmpty())
				this.programStartDate = format.parse(programStartDate);
			else
				this.programStartDate = format.parse(format.format(new Date()));
			if(programEndDate != null && !programEndDate.isEmpty())
				this.programEndDate = format.parse(programEndDate);
			else
				this.programEndDate = format.parse(format.format(new Date()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.startingWeight = startingWeight;
		this.targetWeight = targetWeight;
		this.appUserId = appUserId;
		this.SAMPLEKITREQUESTED = sampleKitRequested;
		this.DIETSCORINGDONE = dietScoringDone;
	}
    
    /**
     * Related rows are matched on their CLIENT column against this record's id as text.
     */
    public List<WeightRecord> getWeightRecordList(){
    	// return weight record entities associated with this client
    	return WeightRecord.find(WeightRecord.class, "CLIENT = ?", new String[]{this.getId() + ""});
    }
    
    /**
     * Takes the newest WeightRecord across the whole table by DATE descending; an empty table
     * makes get(0) throw IndexOutOfBoundsException.
     */
    public Float getCurrentWeight(){
    	return Select.from(WeightRecord.class).orderBy("DATE DESC").list().get(0).weight;
    }
    
  
    
    public List<DietPlan> getDietPlanList(){
    	// return diet plan entities associated with this client
    	return DietPlan.find(DietPlan.class, "CLIENT = ?", new String[]{this.getId() + ""});
    }
    
    public List<Dietician> getDieticianList(){
    	// return dieticians associated with this client
    	return Dietician.find(Dietician.class, "CLIENT = ?", new String[]{this.getId() + ""});
    }
    
  
    
    /**
     * Counts every Appointment row, so any stored appointment yields true.
     */
    public Boolean hasBookedAppointment(){
    	// return true if appointment booked, false otherwise
		return Appointment.count(Appointment.class, null, null) != 0;
    }
    
    /**
     * Hour from a calendar in the default time zone, 0 to 23.
     */
    private Integer hourOfDay(){
    	Calendar calendar = Calendar.getInstance();
        return (calendar.get(Calendar.HOUR_OF_DAY));
    }
    
    /**
     * Typed literals return at once: 5 gives {"integer","5"}, Boolean.TRUE gives
     * {"boolean","true"}. Anything else is cast to String, so another type throws
     * ClassCastException and null throws NullPointerException at the first equalsIgnoreCase.
     */
    public String[] evalAttribute(Object attribute, SessionManager session){
    	// the first element is the value's type (string, strarray, integer, double or boolean), the second its value
    	String[] ret = {"string", "client name goes here"};
    	if (attribute instanceof Boolean){
    		ret[0] = "boolean";
    		ret[1] = attribute.toString();
    		return ret;
    	}
    	else if (attribute instanceof Integer){
    		ret[0] = "integer";
    		ret[1] = attribute.toString();
    		return ret;
    	}               
    	else if (attribute instanceof Double){
    		ret[0] = "double";
    		ret[1] = attribute.toString();
    		return ret;
    	}
    	else{
    		// Names match case-insensitively; e.g. "HourOfDay" at half past two in the afternoon
    		// gives {"integer","14"}.
    		String attributeName = (String)attribute;
    		if (attributeName.equalsIgnoreCase("istrial")){
    			ret[0] = "boolean";
        		// True only when the session status equals trial, ignoring case.
        		ret[1] = session.getClientStatus().equalsIgnoreCase("trial") ? "true" :"false";
    		}
    		else if(attributeName.equalsIgnoreCase("wastrial")){
    			ret[0] = "boolean";
        		ret[1] = "false";
    		}
    		else if(attributeName.equalsIgnoreCase("clientstatus")){
    			ret[0] = "string";
        		ret[1] = session.getClientStatus();
    		}
    		else if(attributeName.equalsIgnoreCase("disease")){
    			ret[0] = "strarray";
    			// The disease list is flattened to one comma-joined string, e.g. two entries
    			// become "a,b".
    			ret[1] = StringUtils.join(session.getDiseaseArr(), ",");
    		}
    		else if(attributeName.equalsIgnoreCase("hourofday")){
    			ret[0] = "integer";
    			ret[1] = this.hourOfDay().toString();
    		}
    		else if(attributeName.equalsIgnoreCase("hasbookedappointment")){
    			ret[0] = "boolean";
    			ret[1] = this.hasBookedAppointment().toString();
    		}
    		else if(attributeName.equalsIgnoreCase("clientid")){
    			ret[0] = "string";
    			ret[1] = session.getClientId();
    		}
    		
    		else if(attributeName.equalsIgnoreCase("dayssincewizardcompleted")){
    			ret[0] = "double";
    			ret[1] =  session.getDaysSinceWizardCompleted().toString();
    		}
    		else if(attributeName.equalsIgnoreCase("samplekitrequested")){
    			ret[0] = "boolean";
    			// Boxed flags: a null SAMPLEKITREQUESTED or DIETSCORINGDONE makes toString throw
    			// NullPointerException.
    			ret[1] =  this.SAMPLEKITREQUESTED.toString();
    		}
    		else if(attributeName.equalsIgnoreCase("dietscoringdone")){
    			ret[0] = "boolean";
    			ret[1] =  this.DIETSCORINGDONE.toString();
    		}
    			else if(attributeName.equalsIgnoreCase("lastLoginTime")){
        			ret[0] = "double";
        			// Always reports zero for lastLoginTime.
        			ret[1] =  String.valueOf(0);
        		}
    		//To set if the client lost weight
    		else if(attributeName.equalsIgnoreCase("weightLoss")){
				ret[0] = "boolean";
				ret[1] =  String.valueOf(Utility.getcalculateWeightLoss());
			}
    		//To set if the client has posted data and save in server
    		else if(attributeName.equalsIgnoreCase("foodLogging")){
				ret[0] = "boolean";
				ret[1] =  String.valueOf(Utility.getFoodDataSaveTime());
			}
    		else{
    			// we have a string
    	    	ret[0] = "string";
    			ret[1] = attributeName;    			
    		}
    		return ret;    		
    	}
    }

}
