/*
 * Checks the result codes GlobalFunc.share sends back under its callback id, and the ACTION_SEND
 * intent it starts for an installed target package. It also shows how LaunchData.onAuthFinish and
 * GlobalFunc.exitApp leave the app. In the auth case, only SUCC moves the task to the back.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.cocos2dx.helper.GlobalFunc;
import org.cocos2dx.lua.LaunchData;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

/** Sharing text to another app, and leaving the app. */
public class ShareExitTest extends AppTestBase {

    @Test
    public void sharesTextToTheChosenApp() throws Exception {
        // Another app on the device takes plain text.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        // The shadow package manager gets an activity whose filter takes ACTION_SEND with
        // text/plain, so the named package can resolve as a share target.
        ShadowPackageManager device = shadowOf(app.getPackageManager());
        device.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        device.addIntentFilterForActivity(chat, filter);
        startFromLauncher();

        // The number is the id under which the result code comes back, and the intent it sends
        // carries the text unchanged in EXTRA_TEXT.
        GlobalFunc.share("{\"type\":1,\"text\":\"来玩 jx.app/r/42\",\"packageName\":\"com.example.chat\"}", 91);
        assertEquals("SUCC", luaJson(91).getString("code"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat", sent.getPackage());
        assertEquals("来玩 jx.app/r/42", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Empty text is rejected as PARAM_ERROR.
        GlobalFunc.share("{\"type\":1,\"text\":\"\"}", 92);
        assertEquals("PARAM_ERROR", luaJson(92).getString("code"));
        // Type 2 gives ERROR here, as does a package with no matching activity below.
        GlobalFunc.share("{\"type\":2,\"text\":\"x\"}", 93);
        assertEquals("ERROR", luaJson(93).getString("code"));
        GlobalFunc.share("{\"type\":1,\"text\":\"x\",\"packageName\":\"com.example.absent\"}", 94);
        assertEquals("ERROR", luaJson(94).getString("code"));
    }

    @Test
    public void authFinishAndExitLeaveTheApp() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("myhy://jx.app/auth?authcode=Q7")));
        // CANCEL clears the auth code taken from the launch URI and leaves the task in front.
        LaunchData.onAuthFinish("CANCEL");
        assertEquals("", LaunchData.getAuthCode());
        assertTrue(!shadowOf(activity).isTaskMovedToBack());
        // Only SUCC moves the task to the back.
        LaunchData.onAuthFinish("SUCC");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Even with isExit false, the activity is finishing once flushGL has run the queued work.
        GlobalFunc.exitApp("{\"isExit\":false}");
        flushGL();
        assertTrue(activity.isFinishing());
    }
}
