/*
 * A referred person's name and mobile, with the inherited id.
 */
package com.jalrerel.student.dto;

public class Referral extends IdInfo {
    public String name;
    public String mobile;
}
