/*
 * Quiz state flags, image URL, validFrom/validTo window, validity seconds and a tag.
 */
package com.jalrerel.student.dto;

public class QuizConfig extends IdInfo {
    public boolean submitted;
    public boolean skipped;
    public String imageUrl;
    public long validFrom;
    public long validTo;
    public long validityInSeconds;
    public String tag;
}
