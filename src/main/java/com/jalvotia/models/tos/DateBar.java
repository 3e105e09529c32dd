/*
 * Plain holder for one phase label, its list of dates and a flag marking where the phase changes;
 * getPhaseIndicator and setPhaseIndicator read and write that flag.
 */
package com.jalvotia.models.tos;

import java.util.Date;
import java.util.List;

public class DateBar {
	private String phase;
	private boolean phaseChangeIndicatorFlag; //flag for marking the change of phase
	private List<Date> phaseDateList;
	
	public List<Date> getPhaseDateList() {
		return phaseDateList;
	}
	public void setPhaseDateList(List<Date> phaseDateList) {
		this.phaseDateList = phaseDateList;
	}
	/**
	 * The list is stored as given, so later changes by the caller show through.
	 */
	public DateBar(String phase, List<Date> phaseDateList, boolean changePhase){
		super();
		this.phase = phase;
		this.phaseChangeIndicatorFlag = changePhase;
		this.phaseDateList = phaseDateList;
	}
	public String getPhase() {
		return phase;
	}
	public void setPhase(String phase) {
		this.phase = phase;
	}
	public boolean getPhaseIndicator() {
		return phaseChangeIndicatorFlag;
	}
	public void setPhaseIndicator(boolean changePhase) {
		this.phaseChangeIndicatorFlag = changePhase;
	}

}
