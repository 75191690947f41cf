/*
 * Status strings sent to script callbacks through Callback.toScript to report each operation's
 * outcome.
 */
package org.cocos2dx.helper;

public class ResultCode
{
	public static final String SUCC = "SUCC";
	public static final String ERROR = "ERROR";
	public static final String PARAM_ERROR = "PARAM_ERROR";
	public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
	public static final String USER_CANCEL = "USER_CANCEL";
}
