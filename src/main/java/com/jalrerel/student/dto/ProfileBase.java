/*
 * Basic profile: name, gender, product id and school. toString returns the name.
 */
package com.jalrerel.student.dto;

public class ProfileBase extends IdInfo {
    public String name;
    public String gender;
    public int productId;
    public String schoolName;

    @Override
    public String toString() {
        return name;
    }
}
