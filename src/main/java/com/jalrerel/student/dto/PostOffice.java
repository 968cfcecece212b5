/*
 * A post office: place, name, district, postal code and state.
 */
package com.jalrerel.student.dto;

public class PostOffice extends IdInfo {
    public String place;
    public String name;
    public String district;
    public String postalCode;
    public String state;
}
