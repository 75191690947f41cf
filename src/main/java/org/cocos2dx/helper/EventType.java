/*
 * Holds the event name string for native-to-script events.
 */
package org.cocos2dx.helper;

public class EventType {
  public static final String NATIVE_TO_SCRIPT = "native.toScript";
}
