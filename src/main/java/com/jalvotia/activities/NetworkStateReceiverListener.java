/*
 * Declares two callbacks for the network becoming available or unavailable.
 */
package com.jalvotia.activities;

public interface NetworkStateReceiverListener {

    void networkAvailable();

    void networkUnavailable();


}
