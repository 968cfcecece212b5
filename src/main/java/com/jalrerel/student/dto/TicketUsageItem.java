package com.jalrerel.student.dto;

/**
 * How many tickets one subject id has used.
 */
public class TicketUsageItem {
    public int subjectId;
    public int usedCount;
}
