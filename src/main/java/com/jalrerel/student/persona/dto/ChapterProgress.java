/*
 * Middle level of the progress tree: a chapter id with its TopicProgress list.
 */
package com.jalrerel.student.persona.dto;

import java.util.List;

public class ChapterProgress {

	public long id;
	public List<TopicProgress> topics;

}
