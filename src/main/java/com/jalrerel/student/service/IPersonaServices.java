/*
 * Retrofit contract for PersonaApiClient. Two GETs fetch a student's topic and test records per
 * product and academic year, and six POSTs send topic, test, favourite, note, error and download
 * bodies. Every method carries @Retry(max = 3), and paths have no leading slash, so Retrofit
 * resolves them under the base URL's path.
 */
package com.jalrerel.student.service;

import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.persona.dto.DeviceDownloadInfo;
import com.jalrerel.student.persona.dto.DeviceErrorInfo;
import com.jalrerel.student.persona.dto.PersonaTestPaperInfo;
import com.jalrerel.student.persona.dto.PersonaTopicInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IPersonaServices {

	/**
	 * Retrofit URL-encodes the path values, and the payload arrives as a single String inside
	 * ApiResponse.
	 */
	@Retry(max = 3)
	@GET("secured-api/mobility-student-persona/get-all-topics/{studentId}/{productId}/{academicYear}")
	Call<ApiResponse<String>> getAllTopics(@Path("studentId") long studentId, @Path("productId") int productId,
			@Path("academicYear") int academicYear);

	@Retry(max = 3)
	@GET("secured-api/mobility-student-persona/get-all-tests/{studentId}/{productId}/{academicYear}")
	Call<ApiResponse<String>> getAllTests(@Path("studentId") long studentId, @Path("productId") int productId,
			@Path("academicYear") int academicYear);

	@Retry(max = 3)
	@POST("secured-api/mobility-student-persona/save-topic-progress")
	Call<ApiResponse<String>> saveTopicProgress(@Body PersonaTopicInfo personaTopicInfo);

	@Retry(max = 3)
	@POST("secured-api/mobility-student-persona/save-test")
	Call<ApiResponse<String>> saveTest(@Body PersonaTestPaperInfo personaTestInfo);

	@Retry(max = 3)
	@POST("secured-api/mobility-student-persona/save-error-info")
	Call<ApiResponse<Boolean>> saveErrorInfo(@Body DeviceErrorInfo deviceErrorInfo);

	@Retry(max = 3)
	@POST("secured-api/mobility-student-persona/save-download-info")
	Call<ApiResponse<Boolean>> saveDownloadInfo(@Body DeviceDownloadInfo deviceDownloadInfo);

	/**
	 * setFavourite, saveNote and saveTopicProgress share the PersonaTopicInfo body, so one object
	 * type carries the favourite, note and progress fields.
	 */
	@Retry(max = 3)
	@POST("secured-api/mobility-student-persona/set-favourite")
	Call<ApiResponse<String>> setFavourite(@Body PersonaTopicInfo personaTopicInfo);

	@Retry(max = 3)
	@POST("secured-api/mobility-student-persona/save-note")
	Call<ApiResponse<String>> saveNote(@Body PersonaTopicInfo personaTopicInfo);

}
