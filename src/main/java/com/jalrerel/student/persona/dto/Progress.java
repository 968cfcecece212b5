/*
 * Flat progress record: ids from student down to topic, plus a position and a percentage.
 */
package com.jalrerel.student.persona.dto;

public class Progress {

	public long studentId;
	public long productId;
	public long subjectId;
	public long chapterId;
	public long topicId;
	public long position;
	public int percentage;

}
