/*
 * Subject with name, icon and banner URLs, color string and chapters.
 */
package com.jalrerel.student.dto;

import java.util.List;

public class Subject extends IdInfo {
    public String name;
    public String iconUrl;
    public String bannerUrl;
    public String color;
    public List<Chapter> chapters;
}
