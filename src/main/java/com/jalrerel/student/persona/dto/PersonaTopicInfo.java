/*
 * Per-topic state body shared by the saveTopicProgress, setFavourite and saveNote endpoints.
 */
package com.jalrerel.student.persona.dto;

public class PersonaTopicInfo extends PersonaBaseInfo {

	public int topicId;
	public long videoPosition;
	public int percentage;
	public boolean isFavourite;
	public String note;

}
