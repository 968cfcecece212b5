/*
 * Test result for IPersonaServices.saveTest, with score, percentage, date and per-question answer
 * items.
 */
package com.jalrerel.student.persona.dto;

import java.util.List;

public class PersonaTestPaperInfo extends PersonaBaseInfo {

	public long uniqueId;
	public String score;
	public int percentage;
	public String date;
	public List<PersonaTestPaperItemInfo> items;

}
