/*
 * Pairs a stored value of any type with its key and expiry date.
 */
package com.jalrerel.student.dto;

import java.util.Date;

public class CachedData<T> {
    public String key;
    public T data;
    public Date expiry;
}
