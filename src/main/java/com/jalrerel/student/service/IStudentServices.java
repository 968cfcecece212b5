/*
 * Retrofit contract behind ApiClient for the student app. It covers lookups of states, post
 * offices, products, syllabi and country codes; account flows such as OTP, sign-up, sign-in and
 * password change; and profile and device records, doubt tickets, payments and quizzes. Paths
 * start with api/ or secured-api/, and ApiClient sends the bearer header on both whenever a token
 * is set. Only some GETs carry @Retry(max = 3), and no POST does. Paths have no leading slash, so
 * Retrofit resolves them below the base URL's path.
 */
package com.jalrerel.student.service;

import com.jalrerel.student.dto.AWSS3Config;
import com.jalrerel.student.dto.ActivationInfo;
import com.jalrerel.student.dto.ActivationResult;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.ContactInfo;
import com.jalrerel.student.dto.CurrentProductInfo;
import com.jalrerel.student.dto.DeviceInfo;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.ObjectBase;
import com.jalrerel.student.dto.OrderInfo;
import com.jalrerel.student.dto.PaymentData;
import com.jalrerel.student.dto.PaymentResult;
import com.jalrerel.student.dto.ProductBase;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.ProfileBase;
import com.jalrerel.student.dto.ProfileUpdateInfo;
import com.jalrerel.student.dto.QuizAnswer;
import com.jalrerel.student.dto.QuizConfig;
import com.jalrerel.student.dto.Referral;
import com.jalrerel.student.dto.RegistrationCompletionRequest;
import com.jalrerel.student.dto.RegistrationInitRequest;
import com.jalrerel.student.dto.SecurityInfo;
import com.jalrerel.student.dto.SubscriptionSummary;
import com.jalrerel.student.dto.Ticket;
import com.jalrerel.student.dto.TicketBase;
import com.jalrerel.student.dto.TicketSummary;
import com.jalrerel.student.dto.TicketUsageData;
import com.jalrerel.student.dto.UserSession;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IStudentServices {

	/**
	 * The zip endpoints return their payload as a String inside ApiResponse, not as a typed list.
	 */
	@Retry(max = 3)
	@GET("secured-api/mobility-student/get-post-offices-zip/{stateId}")
	Call<ApiResponse<String>> getPostOfficesZip(@Path("stateId") String stateId);

	/**
	 * Both ids are String path values; Retrofit URL-encodes them, including any slash, so each
	 * stays a single segment.
	 */
	@Retry(max = 3)
	@GET("secured-api/mobility-student/get-product-zip/{studentId}/{productId}")
	Call<ApiResponse<String>> getProductZip(@Path("studentId") String studentId, @Path("productId") String productId);

	/**
	 * get-all-states and get-states share the return type List<ObjectBase>; only the path tells
	 * them apart.
	 */
	@Retry(max = 3)
	@GET("secured-api/mobility-student/get-all-states")
	Call<ApiResponse<List<ObjectBase>>> getAllStates();

	@Retry(max = 3)
	@GET("secured-api/mobility-student/get-states")
	Call<ApiResponse<List<ObjectBase>>> getStates();

	/**
	 * Profile lookup keyed by studentId as a String, retried like the lookups above.
	 */
	@Retry(max = 3)
	@GET("secured-api/mobility-student/get-profile/{studentId}")
	Call<ApiResponse<Profile>> getProfile(@Path("studentId") String studentId);

	@GET("secured-api/mobility-student/get-subscriptions/{studentId}")
	Call<ApiResponse<List<SubscriptionSummary>>> getSubscriptions(@Path("studentId") String studentId);

	/**
	 * Both save calls post with no body; the id travels only in the path.
	 */
	@POST("secured-api/mobility-student/save-default-student-id/{studentId}")
	Call<ApiResponse<IdInfo>> saveDefaultStudentId(@Path("studentId") String studentId);

	@POST("secured-api/mobility-student/save-postal-code/{postalCodeId}")
	Call<ApiResponse<IdInfo>> savePostalCode(@Path("postalCodeId") String postalCodeId);

	@POST("secured-api/mobility-student/apply-activation-key")
	Call<ApiResponse<ActivationResult>> applyActivationKey(@Body ActivationInfo activationInfo);

	/**
	 * The payment-v3 paths mirror the plain ones with the same body and result types; callers pick
	 * the variant by method name.
	 */
	@POST("secured-api/mobility-student/payment-v3/apply-activation-key")
	Call<ApiResponse<ActivationResult>> applyActivationKey_V3(@Body ActivationInfo activationInfo);

	@POST("secured-api/mobility-student/pay-emi")
	Call<ApiResponse<ActivationResult>> payEMI(@Body ActivationInfo activationInfo);

	@POST("secured-api/mobility-student/payment-v3/pay-emi")
	Call<ApiResponse<ActivationResult>> payEMI_V3(@Body ActivationInfo activationInfo);

	/**
	 * The api/ prefix runs from here through completeSignUp, in contrast to secured-api/ above and
	 * below.
	 */
	@GET("api/mobility-student/get-contact-details")
	Call<ApiResponse<ContactInfo>> getContactDetails();

	@Retry(max = 3)
	@GET("api/mobility-student/get-all-products/{syllabusId}")
	Call<ApiResponse<List<ProductBase>>> getAllProducts(@Path("syllabusId") long syllabusId);

	@Retry(max = 3)
	@GET("api/mobility-student/get-products")
	Call<ApiResponse<List<ProductBase>>> getProducts();

	@Retry(max = 3)
	@GET("api/mobility-student/get-all-syllabus")
	Call<ApiResponse<List<ObjectBase>>> getAllSyllabus();

	/**
	 * Retrofit appends countryCode as a query parameter and omits it when the value is null.
	 */
	@Retry(max = 3)
	@GET("api/mobility-student/get-all-syllabus?")
	Call<ApiResponse<List<ObjectBase>>> getAllSyllabus_V3(@Query("countryCode") String countryCode);

	@POST("api/mobility-student/change-password")
	Call<ApiResponse<String>> changePassword(@Body SecurityInfo securityInfo);

	@Retry(max = 3)
	@GET("api/mobility-student/find-customer-by-mobile/{mobile}")
	Call<ApiResponse<IdInfo>> findCustomerByMobile(@Path("mobile") String mobile);

	/**
	 * signIn and completeSignUp both return a UserSession, while initiateSignUp returns only an
	 * IdInfo.
	 */
	@POST("api/mobility-student/sign-in")
	Call<ApiResponse<UserSession>> signIn(@Body SecurityInfo securityInfo);

	/**
	 * There are two path segments, mobile then countryCode; their order in the URL follows the
	 * template, not the parameter order.
	 */
	@GET("api/mobility-student/get-otp/{mobile}/{countryCode}")
	Call<ApiResponse<String>> getOTP(@Path("mobile") String mobile, @Path("countryCode") String countryCode);

	@POST("api/mobility-student/initiate-sign-up")
	Call<ApiResponse<IdInfo>> initiateSignUp(@Body RegistrationInitRequest request);

	@POST("api/mobility-student/complete-sign-up")
	Call<ApiResponse<UserSession>> completeSignUp(@Body RegistrationCompletionRequest request);

	@POST("secured-api/mobility-student/save-profile")
	Call<ApiResponse<IdInfo>> saveProfile(@Body ProfileUpdateInfo profile);

	@POST("secured-api/mobility-student/add-sibling")
	Call<ApiResponse<IdInfo>> addSibling(@Body ProfileBase profile);

	@POST("secured-api/mobility-student/refer-friend")
	Call<ApiResponse<IdInfo>> referFriend(@Body Referral referral);

	/**
	 * saveDeviceInfo posts a DeviceInfo body, while validateDeviceId checks one device id given in
	 * the path.
	 */
	@POST("secured-api/mobility-student/save-device-info")
	Call<ApiResponse<IdInfo>> saveDeviceInfo(@Body DeviceInfo deviceInfo);

	@GET("secured-api/mobility-student/validate-device-id/{deviceId}")
	Call<ApiResponse<IdInfo>> validateDeviceId(@Path("deviceId") String deviceId);

	@GET("secured-api/mobility-student/get-s3-details")
	Call<ApiResponse<AWSS3Config>> getS3Details();

	/**
	 * For doubt tickets, saveTicket posts a TicketBase, the usage and list calls key on studentId,
	 * and the details call keys on ticketId.
	 */
	@POST("secured-api/mobility-student/save-ticket")
	Call<ApiResponse<IdInfo>> saveTicket(@Body TicketBase ticketBase);

	@GET("secured-api/mobility-student/get-doubt-tickets-usage/{studentId}")
	Call<ApiResponse<TicketUsageData>> getDoubtTicketsUsage(@Path("studentId") String studentId);

	@GET("secured-api/mobility-student/get-doubt-tickets/{studentId}")
	Call<ApiResponse<List<TicketSummary>>> getDoubtTickets(@Path("studentId") String studentId);

	@GET("secured-api/mobility-student/get-doubt-ticket-details/{ticketId}")
	Call<ApiResponse<Ticket>> getDoubtTicketDetails(@Path("ticketId") String ticketId);

	/**
	 * The country-code list returns plain Strings, not ObjectBase entries.
	 */
	@Retry(max = 3)
	@GET("secured-api/mobility-student/get-country-codes")
	Call<ApiResponse<List<String>>> getCountryCodes();

	@GET("secured-api/mobility-student/current-product/{studentId}")
	Call<ApiResponse<CurrentProductInfo>> CurrentProduct(@Path("studentId") Long studentId);

	@POST("secured-api/mobility-student/init-payment")
	Call<ApiResponse<PaymentData>> initPayment(@Body OrderInfo order);

	@POST("secured-api/mobility-student/payment-v3/init-payment")
	Call<ApiResponse<PaymentData>> initPayment_V3(@Body OrderInfo order);

	/**
	 * orderId is a long and gatewayOrderId is a String; both go into the path in that order.
	 */
	@POST("secured-api/mobility-student/complete-payment/{orderId}/{gatewayOrderId}")
	Call<ApiResponse<PaymentResult>> completePayment(@Path("orderId") long orderId,
			@Path("gatewayOrderId") String gatewayOrderId);

	@POST("secured-api/mobility-student/payment-v3/complete-payment/{orderId}/{gatewayOrderId}")
	Call<ApiResponse<PaymentResult>> completePayment_V3(@Path("orderId") long orderId,
			@Path("gatewayOrderId") String gatewayOrderId);

	/**
	 * Quiz config is fetched with GET, and answers are posted as QuizAnswer with a Boolean result.
	 */
	@GET("secured-api/mobility-student/get-quiz-details")
	Call<ApiResponse<QuizConfig>> getQuizDetails();

	@POST("secured-api/mobility-student/submit-quiz-answer")
	Call<ApiResponse<Boolean>> submitQuizAnswer(@Body QuizAnswer quizAnswer);

}
