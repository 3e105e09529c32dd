/*
 * Plain holder pairing a diet phase name with its description.
 */
package com.jalvotia.models.tos;

public class DietPhase {
    public  String phaseName;
    public  String description;


    public DietPhase() {
    }

}
