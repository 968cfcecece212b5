/*
 * Chapter question: text, image URL, serial, option count and answer option.
 */
package com.jalrerel.student.dto;

public class Question extends IdInfo {
    public long chapterId;
    public String text;
    public String imageUrl;
    public int serial;
    public int maxOptions;
    public int answerOption;
}
