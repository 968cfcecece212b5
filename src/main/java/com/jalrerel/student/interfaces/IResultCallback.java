/*
 * Generic single-method callback that receives one value of type T through result.
 */
package com.jalrerel.student.interfaces;

public interface IResultCallback<T> {

	public void result(T data);

}
