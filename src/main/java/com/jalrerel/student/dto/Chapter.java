/*
 * A chapter of a subject within a product, with lock flag, sort order, topics and questions.
 */
package com.jalrerel.student.dto;

import java.util.List;

public class Chapter extends IdInfo {
    public long productId;
    public long subjectId;
    public String name;
    public boolean isLocked;
    public int sortOrder;
    public List<Topic> topics;
    public List<Question> questions;
}
