/*
 * Package-private string constants for the PROGRESSING and PARAM_ERROR results.
 */
package org.cocos2dx.lua.sdk;

class ResultType {
    public static final String PROGRESSING = "PROGRESSING";
    public static final String PARAM_ERROR = "PARAM_ERROR";
}
