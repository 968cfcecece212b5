/*
 * Holds a single public cancel flag that any code sharing the instance can set or read.
 */
package com.jalrerel.student.common;

public class CancellationToken {
    public boolean cancel;
}
