/*
 * Extends ObjectBase with subscription and expiry dates, a second language and promo URLs.
 */
package com.jalrerel.student.dto;

import java.util.List;

public class CurrentProductInfo extends ObjectBase {
    public String expiryDate;
    public String secondLanguage;
    public String subscribedDate;
    public List<String> promoUrls;
}
