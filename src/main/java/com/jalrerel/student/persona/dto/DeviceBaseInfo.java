/*
 * Device identity fields inherited by the error and download report types.
 */
package com.jalrerel.student.persona.dto;

public class DeviceBaseInfo {

	public String deviceId;
	public String deviceModel;
	public String osVersion;

}
