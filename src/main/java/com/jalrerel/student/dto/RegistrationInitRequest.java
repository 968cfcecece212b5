/*
 * Starts registration: name, gender, standard, country and postal code, mobile, password and
 * device id.
 */
package com.jalrerel.student.dto;

public class RegistrationInitRequest {
    public String fullName;
    public String gender;
    public int standard;
    public String countryCode;
    public String postalCode;
    public String mobile;
    public String password;
    public String deviceId;
}
