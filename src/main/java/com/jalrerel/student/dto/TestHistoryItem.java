/*
 * A past test: id, percentage, chapter id and date string.
 */
package com.jalrerel.student.dto;

public class TestHistoryItem {
    public long id;
    public int percentage;
    public long chapterId;
    public String date;
}
