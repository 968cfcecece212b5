/*
 * Full student profile extending ProfileBase with contact, location, device and messaging ids,
 * siblings and subscriptions.
 */
package com.jalrerel.student.dto;

import java.util.List;

public class Profile extends ProfileBase {
    public String countryCode;
    /**
     * The postal code is an ObjectBase rather than a plain string.
     */
    public ObjectBase postalCode;
    public String place;
    public int stateId;
    public String mobile;
    public String email;
    public String deviceId;
    public String referralCode;
    public String cloudMessagingId;
    public long customerId;
    public float latitude;
    public float longitude;
    public List<ProfileBase> siblings;
    public List<SubscriptionSummary> subscriptions;
}
