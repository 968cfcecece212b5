/*
 * Groups mobile, password, OTP and device id in one object.
 */
package com.jalrerel.student.dto;

public class SecurityInfo {
    public String mobile;
    public String password;
    public String otp;
    public String deviceId;
}
