/*
 * Checks the removal rules of the two callback registries and JsonReader's defaults for missing or
 * mistyped JSON values. Each post is matched against the registry state that the earlier posts
 * left behind.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.helper.Callback;
import org.cocos2dx.lib.CallbackHelper;
import org.cocos2dx.lua.JsonReader;
import org.json.JSONObject;
import org.junit.Test;

/** Callback registries and lenient JSON reading, which every helper relies on. */
public class RulesTest extends AppTestBase {

    @Test
    public void oneShotEntriesAnswerOnceAndKeptEntriesStay() {
        List<String> got = new ArrayList<>();
        // Added with no strategy, so the entry answers only its first post: a0 is recorded and a1
        // finds nothing.
        CallbackHelper.addCallback(1, (flag, data) -> got.add("once " + data));
        // REMOVE_BY_USER keeps the entry after it answers, so both b0 and b1 are recorded.
        CallbackHelper.addCallback(2, (flag, data) -> got.add("kept " + data), CallbackHelper.CALLBACK_STRATEGY_REMOVE_BY_USER);
        Callback.addCallback(3, (flag, data) -> got.add("cb once " + data));
        // A second add under the same id replaces the first handler, and the entry goes after one
        // post, so only "cb latest c0" is recorded.
        Callback.addCallback(3, (flag, data) -> got.add("cb latest " + data));
        for (int i = 0; i < 2; i++) {
            CallbackHelper.postEvent(1, "a" + i);
            CallbackHelper.postEvent(2, "b" + i);
            Callback.postEvent(3, "c" + i);
        }
        // Traced: pass 0 records once a0, kept b0 and cb latest c0; pass 1 adds only kept b1.
        assertEquals(List.of("once a0", "kept b0", "cb latest c0", "kept b1"), got);

        // A plain one-shot handler gets nothing from an activity result and is dropped.
        CallbackHelper.addCallback(4, (flag, data) -> got.add("plain " + data));
        CallbackHelper.postEvent(4, 0, new Intent());
        assertFalse(CallbackHelper.mCallbacks.containsKey(4));
        // The size is still 4, so the handler never ran before its entry was dropped.
        assertEquals(4, got.size());
    }

    @Test
    public void jsonReaderFallsBackOnMissingOrWrongValues() throws Exception {
        // Each key holds a different type: a numeric string, a double, a boolean string, an int,
        // an array and a non-numeric string.
        JSONObject json = new JSONObject("{\"n\":\"12\",\"f\":3.7,\"b\":\"true\",\"s\":5,\"o\":[1],\"x\":\"abc\"}");
        assertEquals(12, JsonReader.getInt(json, "n"));
        // 3.7 is truncated to 3, not rounded.
        assertEquals(3, JsonReader.getInt(json, "f"));
        // A value that can't be parsed gives -1, and so does a null object for getLong.
        assertEquals(-1, JsonReader.getInt(json, "x"));
        assertEquals(-1L, JsonReader.getLong(null, "n"));
        assertTrue(JsonReader.getBoolean(json, "b"));
        assertFalse(JsonReader.getBoolean(json, "x"));
        // getString turns the number 5 into "5", and gives null for an absent key.
        assertEquals("5", JsonReader.getString(json, "s"));
        assertNull(JsonReader.getString(json, "missing"));
        // getObject gives null when the value is an array, while getJSONArray reads that same
        // array.
        assertNull(JsonReader.getObject(json, "o"));
        assertEquals(1, JsonReader.getJSONArray(json, "o").length());
        // Both malformed and empty text give null instead of throwing.
        assertNull(JsonReader.parseJsonText("{bad"));
        assertNull(JsonReader.parseJsonText(""));
    }
}
