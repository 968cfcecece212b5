/*
 * Declares a class with no fields or methods of its own.
 */
package com.jalrerel.student.components;

public class ProductGrid
{
}
