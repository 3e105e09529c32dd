/*
 * Interface constants are implicitly static final, and both URLs are built once from
 * Utility.getServerURI() when the interface is first initialized.
 */
package com.jalvotia.utils;

public interface Constants {

	String BUY_PACKAGE_BASE_URL = Utility.getServerURI() + "/mlistpackagesWithClient";
	String ADD_MEDICATION_URL = Utility.getServerURI() + "/medications/";
	int[] foodType = {2,1,4,3};
	
	Float BMI_CHECK = (float) 26;
	Float HEALTH_CHECK = (float) 23;

}
