/*
 * Single-method contract whose run is handed a WaitDialog by its caller.
 */
package com.jalrerel.student.interfaces;

import com.jalrerel.student.common.WaitDialog;

public interface IExecutionContext {

	public void run(WaitDialog waitDialog);

}
