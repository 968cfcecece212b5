/*
 * Device fields plus one error string, posted by IPersonaServices.saveErrorInfo.
 */
package com.jalrerel.student.persona.dto;

public class DeviceErrorInfo extends DeviceBaseInfo {

	public String error;

}
