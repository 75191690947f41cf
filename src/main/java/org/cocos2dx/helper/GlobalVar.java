/*
 * Holds the running activity that helper methods read, and they check it for null.
 */
package org.cocos2dx.helper;

import org.cocos2dx.lua.AppActivity;

public class GlobalVar
{

	public static AppActivity gActivity;

}
