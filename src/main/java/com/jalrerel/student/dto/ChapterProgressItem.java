/*
 * Per-subject progress entry: subject id and name with an integer percentage.
 */
package com.jalrerel.student.dto;

public class ChapterProgressItem {
    public int percentage;
    public long subjectId;
    public String subject;
}
