/*
 * Shared literal values: a live-exam base address, response status codes, date patterns, intent
 * extra keys, request and view id numbers, a color palette and offline storage keys. Every field
 * is an instance field rather than static, so reading one requires a Constants object.
 */
package com.jalrerel.student.common;

@SuppressWarnings({"All"})
public class Constants {
    // The value ends in a question mark, so query parameters are appended directly to it.
    public final String URL_LIVE_EXAM = "http://live.quizhost.example?";

    // Actions
    public final String DATA_QUIZ_INFO = "__QUIZ_INFO";

    // Format
    public final String FORMAT_SHORT_DATE = "dd MMM yyyy";
    // Here hh is the 12-hour clock and a is the AM/PM marker, so an afternoon time prints with PM
    // rather than as a 24-hour hour.
    public final String FORMAT_LONG_DATE = "dd MMM yyyy hh:mm a";

    // Responses
    public final String STATUS_SUCCESS = "SUCCESS";
    public final String STATUS_ERROR = "ERROR";
    public final String STATUS_EXIST = "EXIST";

    // Errors
    public final String DEFAULT_ERROR_TEXT = "Operation failed, please try again.";

    // Consts
    // = To Relative layouts
    public final int CONST_SUBSCRIBE_PANEL_ID = 1000000 + 1;
    public final int CONST_TEST_TYPE_PRACTICE = 1001;
    public final int CONST_TEST_TYPE_HOME = 1002;
    public final int CONST_TEST_REVIEW = 1003;
    public final String CONST_EXTRA_CURRENCY_CODE = "CURRENCY_CODE";
    public final String CONST_EXTRA_CURRENCY_SYMBOL = "CURRENCY_SYMBOL";
    public final String CONST_EXTRA_ID = "ID";
    public final String CONST_EXTRA_TEXT = "TEXT";
    public final String CONST_EXTRA_TAG = "TAG";
    public final String CONST_EXTRA_DATA = "DATA";
    public final String CONST_EXTRA_RETURN_RESULT = "RETURN";
    // = To Activities
    public final int CONST_ACTIVITY_RESULT_POSTAL_CODE = 10000 + 1;

    // Color picker
    public final String[] CONST_COLORS = {
            "#FF453A", "#FF9F0A", "#32D74B", "#5E5CE6", "#BF5AF2", "#FF375F"
    };

    // Offline data
    public final String DATA_USER_ID = "__USER_ID";
    public final String DATA_USER_MOBILE = "__USER_MOBILE";
    public final String DATA_USER_PROFILE = "__USER_PROFILE";
    public final String DATA_USER_PRODUCT = "__USER_PRODUCT_";
    public final String DATA_PRODUCTS = "__PRODUCTS";
    public final String DATA_CONTACT_INFO = "__CONTACT_INFO";
    public final String DATA_SUBSCRIPTIONS = "__SUBSCRIPTIONS_";
    public final String DATA_STUDENT_PRODUCT_EXPIRY = "__STUDENT_PRODUCT_EXPIRY_";
}
