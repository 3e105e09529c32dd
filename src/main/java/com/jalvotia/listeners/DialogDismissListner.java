/*
 * Callback on dialog dismissal, with a flag saying whether all data was filled.
 */
package com.jalvotia.listeners;

public interface DialogDismissListner {
	
	public void onDialogDismiss(boolean isAllDataFilled);

	
}
