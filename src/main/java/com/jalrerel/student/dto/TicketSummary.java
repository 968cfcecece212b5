/*
 * Ticket summary: created date, text and closed flag.
 */
package com.jalrerel.student.dto;

public class TicketSummary extends IdInfo {
    public String createdDate;
    public String text;
    public boolean isClosed;
}
