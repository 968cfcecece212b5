/*
 * An order request: student id, list of product ids, coupon and agent code.
 */
package com.jalrerel.student.dto;

import java.util.List;

public class OrderInfo {
    public long studentId;
    public List<Long> productIds;
    public String discountCoupon;
    public String agentCode;
}
