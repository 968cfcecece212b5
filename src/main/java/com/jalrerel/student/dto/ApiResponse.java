/*
 * Generic wrapper pairing a typed result with a status string and message.
 */
package com.jalrerel.student.dto;

public class ApiResponse<T> {
    public T result;
    public String status;
    public String message;
}
