/*
 * An empty public class that declares no fields, constructors or methods.
 */
package com.jalrerel.student.components;

public class AlertDialog {
}
