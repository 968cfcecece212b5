package com.jalrerel.student.common;

/**
 * A topic video: its download url and the key it is encrypted with.
 */
public class VideoMetaData {
    public String url;
    public String key;

    public VideoMetaData(String url, String key) {
        this.url = url;
        this.key = key;
    }
}
