/*
 * Home tile data: id, text, key and color.
 */
package com.jalrerel.student.dto;

public class TiledHomeItemInfo {
    public long id;
    public String text;
    public String key;
    public String color;

    /**
     * The empty constructor leaves every string null, while the three-argument one sets color to
     * an empty string.
     */
    public TiledHomeItemInfo() {

    }

    public TiledHomeItemInfo(long id, String text, String key) {
        this(id, text, key, "");
    }

    public TiledHomeItemInfo(long id, String text, String key, String color) {
        this.id = id;
        this.text = text;
        this.key = key;
        this.color = color;
    }
}
