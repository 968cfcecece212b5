/*
 * Profile edit payload with name, contact, school, place and postal code. Coordinates are doubles
 * here, not floats as in Profile.
 */
package com.jalrerel.student.dto;

public class ProfileUpdateInfo extends IdInfo {
    public String name;
    public String gender;
    public String schoolName;
    public String place;
    public ObjectBase postalCode;
    public double latitude;
    public double longitude;
    public long customerId;
    public String mobile;
    public String email;
    public String referralCode;
}
