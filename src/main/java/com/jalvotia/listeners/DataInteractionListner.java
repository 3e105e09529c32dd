/*
 * Callback receiving one key and its string value from an interaction.
 */
package com.jalvotia.listeners;

public interface DataInteractionListner {
	
	public void getResponseData(String key, String value);

	
}
