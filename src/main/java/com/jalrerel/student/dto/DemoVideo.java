/*
 * A product's demo video: video and banner URLs plus a title.
 */
package com.jalrerel.student.dto;

public class DemoVideo extends IdInfo {
    public long productId;
    public String videoUrl;
    public String bannerUrl;
    public String title;
}
