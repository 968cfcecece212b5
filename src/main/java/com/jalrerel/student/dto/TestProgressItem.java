/*
 * Per-subject test progress: subject id, percentage, count and subject name.
 */
package com.jalrerel.student.dto;

public class TestProgressItem {
    public long subjectId;
    public int percentage;
    public int count;
    public String subject;
}
