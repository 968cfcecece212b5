/*
 * Leaf progress entry: topic id, position and percentage.
 */
package com.jalrerel.student.persona.dto;

public class TopicProgress {

	public long id;
	public long position;
	public int percentage;

}
