/*
 * Core ticket fields: student, category, topic id, text, type, and media and doc URLs.
 */
package com.jalrerel.student.dto;

public class TicketBase extends IdInfo {
    public long studentId;
    public String category;
    public int topicId;
    public String text;
    public String type;
    public String mediaUrl;
    public String docUrl;
}
