package com.jalrerel.student.persona.dto;

/**
 * One entry of a test paper's item list, identified by id.
 */
public class PersonaTestPaperItemInfo {

	public long id;
	// Short field names are the serialized JSON keys.
	public int a;
	public int c;

}
