/*
 * Carries an OTP together with the device id and cloud messaging id.
 */
package com.jalrerel.student.dto;

public class DeviceInfo {
    public String otp;
    public String deviceId;
    public String cloudMessagingId;
}
