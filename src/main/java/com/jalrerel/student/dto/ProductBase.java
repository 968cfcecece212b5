/*
 * Product summary: names, currency code and symbol, float amount, sort order, tag and selection
 * flag.
 */
package com.jalrerel.student.dto;

public class ProductBase extends IdInfo {
    public String name;
    public String shortName;
    public String currencyCode;
    public String currencySymbol;
    public float amount;
    public int sortOrder;
    public String tag;
    public boolean isSelected;
}
