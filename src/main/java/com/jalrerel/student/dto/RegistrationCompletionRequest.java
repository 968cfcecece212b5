/*
 * Completes registration with an id, OTP and device id.
 */
package com.jalrerel.student.dto;

public class RegistrationCompletionRequest {
    public long id;
    public String otp;
    public String deviceId;
}
