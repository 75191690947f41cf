/*
 * Robolectric tests of the app's start. A launcher start, or a start from a link, must set the
 * activity's shared static state. An auth link must yield its code. Later intents must reach Lua
 * as JSON under "native.toScript". AppTestBase resets static state before each test, starts the
 * activity as the manifest resolves it, and reads what Lua received.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.yanzhenjie.album.Album;

import org.cocos2dx.helper.GlobalVar;
import org.cocos2dx.helper.Launch;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LaunchData;
import org.cocos2dx.lua.sdk.AlbumSDKHelper;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The app's start; the README's start command runs this class, with -Dlink=... if given. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startsFromTheLauncherOrALink() throws Exception {
        // Empty unless the run passes -Dlink. In that case the activity starts from an ACTION_VIEW
        // intent for that link.
        String link = System.getProperty("link", "");
        AppActivity started = link.isEmpty() ? startFromLauncher()
                : start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

        assertSame(started, AppActivity.getInstance());
        assertSame(started, GlobalVar.gActivity);
        assertTrue(Album.getAlbumConfig().getAlbumLoader() instanceof AlbumSDKHelper.MediaLoader);
        // Exactly one bound connection is expected: the location service that the activity binds
        // in onCreate.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // These values are printed rather than asserted, because they depend on the link given.
        System.out.println("Launch.getLaunchParam() -> " + Launch.getLaunchParam());
        System.out.println("LaunchData.getAuthCode() -> " + LaunchData.getAuthCode());
    }

    @Test
    public void authLinkGivesTheCodeAndNewLinksReachLua() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("myhy://jx.app/auth?authcode=A1B2")));
        assertEquals("A1B2", LaunchData.getAuthCode());

        // The empty pwd value is not checked. The test checks roomId, the path as schemeType, and
        // the scheme, and that roomId is kept in the launch parameters.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myhy://jx.app/room?roomId=778&pwd=")));
        JSONObject toScript = new JSONObject(awaitLua("native.toScript"));
        assertEquals("778", toScript.getString("roomId"));
        assertEquals("/room", toScript.getString("schemeType"));
        assertEquals("myhy", toScript.getString("scheme"));
        assertTrue(new JSONObject(Launch.getLaunchParam()).has("roomId"));
    }

    @Test
    public void extrasAndLinksMergeAndOnlyValuesWithContentCount() throws Exception {
        // The extras carry a path, a scheme and a value, so they are merged into one object for
        // Lua, with the path as schemeType.
        startFromLauncher();
        controller.newIntent(new Intent().putExtra("type", 1).putExtra("path", "/club")
                .putExtra("scheme", "myhy").putExtra("clubId", "9"));
        JSONObject sent = new JSONObject(awaitLua("native.toScript"));
        assertEquals("/club", sent.getString("schemeType"));
        assertEquals("9", sent.getString("clubId"));

        // Extras without a path, and a link without a query, give Lua nothing new.
        controller.newIntent(new Intent().putExtra("type", 1).putExtra("clubId", "10"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myhy://jx.app/room")));
        // Lua receives three values in order: the merged object, then "{}" for extras without a
        // path and "{}" for a link without a query.
        assertEquals(List.of(sent.toString(), "{}", "{}"), lua("native.toScript"));
        // The empty intents leave the earlier clubId of "9" in place.
        assertEquals("9", new JSONObject(Launch.getLaunchParam()).getString("clubId"));

        // An intent with launchType and authcode extras sets the auth code, just as the auth link
        // does.
        controller.newIntent(new Intent().putExtra("launchType", 1).putExtra("authcode", "X9"));
        assertEquals("X9", LaunchData.getAuthCode());
    }
}
