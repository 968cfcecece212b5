/*
 * Holds the scope fields shared by persona records and builds upper-case, dash-joined keys from
 * them. getId adds subject, chapter and a code, while getGroupId stops at product.
 */
package com.jalrerel.student.persona.dto;

public class PersonaBaseInfo {

	public String id;
	public String groupId;
	public long studentId;
	public int productId;
	public int academicYear;
	public int subjectId;
	public int chapterId;

	public PersonaBaseInfo() {

	}

	/**
	 * A blank type becomes __OBJ and a blank code becomes 0. For example, type " topic ", code
	 * null, academicYear 3, studentId 42, productId 7, subjectId 2, chapterId 9 gives
	 * TOPIC-3-42-7-2-9-0.
	 */
	public String getId(String type, String code) {
		if (type == null || type.trim().length() == 0)
			type = "__OBJ";
		type = type.trim().toUpperCase();
		if (code == null || code.trim().length() == 0)
			code = "0";
		code = code.trim().toUpperCase();
		return (type + "-" + academicYear + "-" + studentId + "-" + productId + "-" + subjectId + "-" + chapterId + "-"
				+ code).toUpperCase();
	}

	public String getGroupId(String type) {
		return getGroupId(studentId, productId, academicYear, type);
	}

	public static String getGroupId(long studentId, int productId, int academicYear, String type) {
		if (type == null || type.trim().length() == 0)
			type = "__OBJ";
		type = type.trim().toUpperCase();
		return (type + "-" + academicYear + "-" + studentId + "-" + productId).toUpperCase();
	}
}
