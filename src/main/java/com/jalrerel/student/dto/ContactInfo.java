/*
 * Contact title, company, phone and email, plus privacy policy, tnc, cancellation policy and
 * website URLs.
 */
package com.jalrerel.student.dto;

public class ContactInfo {
    public String title;
    public String companyName;
    public String telephone;
    public String email;
    public String privacyPolicyUrl;
    public String tncUrl;
    public String cancellationPolicyUrl;
    public String websiteUrl;
}
