/*
 * A list of post offices with a caching hash and inherited id.
 */
package com.jalrerel.student.dto;

import java.util.List;

public class StatePostOfficeData extends IdInfo {
    public String cachingHash;
    public List<PostOffice> postOffices;
}
