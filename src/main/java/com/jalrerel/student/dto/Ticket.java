package com.jalrerel.student.dto;

import java.util.List;

/**
 * Extends TicketBase with topic, dates, closed flag, reply and reply attachments.
 */
public class Ticket extends TicketBase {
    public String topic;
    public String createdDate;
    public String repliedDate;
    public boolean isClosed;
    public String reply;
    public List<String> replyAttachments;
}
