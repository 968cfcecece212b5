/*
 * A session: inherited id, token and mobile number.
 */
package com.jalrerel.student.dto;

public class UserSession extends IdInfo {
    public String token;
    public String mobile;
}
