/*
 * A ProductBase with its subjects, demo videos and a caching hash.
 */
package com.jalrerel.student.dto;

import java.util.List;

public class Product extends ProductBase {
    public String cachingHash;
    public List<Subject> subjects;
    public List<DemoVideo> demoVideos;
}
