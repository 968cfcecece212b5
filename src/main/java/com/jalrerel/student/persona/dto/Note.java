/*
 * Plain holder tying a note text to a student, product and topic.
 */
package com.jalrerel.student.persona.dto;

public class Note {

	public long studentId;
	public long productId;
	public long topicId;
	public String text;

}
