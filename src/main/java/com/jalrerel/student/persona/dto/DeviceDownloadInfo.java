/*
 * Download report for IPersonaServices.saveDownloadInfo: inherited device fields plus file, size,
 * speed and duration.
 */
package com.jalrerel.student.persona.dto;

public class DeviceDownloadInfo extends DeviceBaseInfo {

	public String course;
	public String subject;
	public String fileName;
	public double fileSizeInMb;
	public long speedInKbps;
	public long totalTimeInSeconds;

}
