/*
 * Callback carrying an option string, optionally with an attached object.
 */
package com.jalvotia.activities;

public interface FragmentInteractionListener {
    void onFragmentInteraction(String option);

    void onFragmentInteraction(String option, Object object);
}
