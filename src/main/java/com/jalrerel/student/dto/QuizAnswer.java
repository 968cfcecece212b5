/*
 * Pairs an id from IdInfo with the selected option number.
 */
package com.jalrerel.student.dto;

public class QuizAnswer extends IdInfo {
    public int selectedOption;
}
