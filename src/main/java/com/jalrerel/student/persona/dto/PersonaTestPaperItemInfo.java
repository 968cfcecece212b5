package com.jalrerel.student.persona.dto;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a test paper's item list, identified by id.
 */
public class PersonaTestPaperItemInfo {

	public long id;
	// Short names are the serialized JSON keys.
	@SerializedName("a")
	public int selectedOption;
	@SerializedName("c")
	public int correctOption;

}
