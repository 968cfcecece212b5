package com.jalrerel.student.dto;

import java.util.List;

/**
 * Per-subject ticket usage entries with a maximum ticket count.
 */
public class TicketUsageData {
    public List<TicketUsageItem> usage;
    public int maxTickets;
}
