/*
 * One recent-activity entry; RecentActivityDataHandler keeps at most five per student and product.
 */
package com.jalrerel.student.persona.dto;

public class RecentActivity {

	public long studentId;
	public long productId;
	public long subjectId;
	public long chapterId;
	public long topicId;
	public String text;

}
