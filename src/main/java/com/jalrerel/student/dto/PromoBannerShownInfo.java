/*
 * Holds a promo banner shown count together with a date string.
 */
package com.jalrerel.student.dto;

public class PromoBannerShownInfo {
    public int count;
    public String date;
}
