/*
 * Top of the progress tree: a subject id with its ChapterProgress list.
 */
package com.jalrerel.student.persona.dto;

import java.util.List;

public class SubjectProgress {

	public long id;
	public List<ChapterProgress> chapters;

}
