/*
 * Base for entities identified by a long id; it declares nothing else.
 */
package com.jalrerel.student.dto;

public class IdInfo {
    public long id;
}
