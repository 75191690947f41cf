/*
 * Holds a shared result-code string reported when a URL is empty.
 */
package org.cocos2dx.lua.sdk;

class CodeType {
    /**
     * URL为空
     */
    public static final String URL_EMPTY = "URL_EMPTY";

}
