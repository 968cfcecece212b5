/*
 * A chapter topic with description, video URL and keys, sort order and old video file name.
 */
package com.jalrerel.student.dto;

public class Topic extends IdInfo {
    public long chapterId;
    public String name;
    public String description;
    public String videoUrl;
    public int sortOrder;
    public String videoKey;
    public String oldVideoFileName;
    public String secondLanguageVideoKey;
}
