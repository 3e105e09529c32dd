package com.truecaller.android.sdk;

/**
 * Stand-in for the Truecaller SDK's shared profile (no registry serves it), written from the
 * fields the app reads.
 */
public class TrueProfile {

    public String firstName;
    public String lastName;
    public String phoneNumber;
    public String countryCode;
    public String gender;
    public String street;
    public String city;
    public String zipcode;
    public String email;
    public String avatarUrl;
    public String companyName;
}
