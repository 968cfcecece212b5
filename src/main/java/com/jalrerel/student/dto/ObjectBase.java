/*
 * Generic id, text and tag value whose toString returns the text.
 */
package com.jalrerel.student.dto;

public class ObjectBase {
    public long id;
    public String text;
    public String tag;

    /**
     * Defaults to id 0 with empty text and tag, so toString here gives an empty string rather than
     * null.
     */
    public ObjectBase() {
        this(0, "");
    }

    public ObjectBase(long id, String text) {
        this(id, text, "");
    }

    public ObjectBase(long id, String text, String tag) {
        this.id = id;
        this.text = text;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return text;
    }
}
