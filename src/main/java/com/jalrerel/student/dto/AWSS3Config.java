/*
 * Holds credentials, bucket name, access point and public path for object storage.
 */
package com.jalrerel.student.dto;

public class AWSS3Config {
    public String accessKey;
    public String secretKey;
    public String bucketName;
    public String bucketAccessPoint;
    public String publicPath;
}
