/*
 * Carries an activation request: student, product ids, key, agent code and coupon.
 */
package com.jalrerel.student.dto;

public class ActivationInfo {
    public long studentId;
    public int productId;
    public int freeProductId;
    public String key;
    public String agentCode;
    public String discountCoupon;
}
