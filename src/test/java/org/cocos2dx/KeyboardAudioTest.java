/*
 * Drives the keyboard and audio helpers inside a started activity under Robolectric and checks
 * what each helper reports to Lua, read back through the base class's lua and awaitLua. The first
 * test takes one activity through the back key, the insets-based height observer, the popup-based
 * observer across pause and resume, and GL view focus. The second shows that the popup observer
 * works again in a freshly launched activity. The audio test starts a recording and checks the
 * shadow recorder's settings, then plays the file through shadow players whose duration is
 * registered beforehand. Idling the main looper lets posted work run before each assertion.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.sdk.AudioRecorderSDKHelper;
import org.cocos2dx.lua.sdk.KeyboardHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** The keyboard and back key, and recording and playing audio. */
public class KeyboardAudioTest extends AppTestBase {

    @Test
    public void keyboardHeightsAndTheBackKeyReachLua() throws Exception {
        startFromLauncher();
        // Lua handler 81 receives the back key; dispatching the down and up events must give it
        // two values in that order and leave the activity finishing.
        KeyboardHelper.setKeyBackEventCallback(81);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("38", "39"), lua(81));
        assertTrue(activity.isFinishing());

        KeyboardHelper.startObserverHeightChange();
        View decor = activity.getWindow().getDecorView();
        // The keyboard inset is 900 px and the navigation bar takes 126 px of it, so the reported
        // height is 900 - 126 = 774.
        WindowInsets keyboardShown = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 126))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .setVisible(WindowInsetsCompat.Type.navigationBars(), true)
                .build().toWindowInsets();
        decor.dispatchApplyWindowInsets(keyboardShown);
        assertEquals("774", awaitLua("KEYBOARD_HEIGHT_CHANGED"));

        // Idling after the stop flushes pending work, so dispatching the same insets again adds
        // nothing and the list keeps its single entry.
        KeyboardHelper.stopObserverHeightChange();
        shadowOf(Looper.getMainLooper()).idle();
        decor.dispatchApplyWindowInsets(keyboardShown);
        assertEquals(1, lua("KEYBOARD_HEIGHT_CHANGED").size());

        // The popup provider: the keyboard shrinks its full-height window by 200 px. Nothing is
        // reported before the popup's full height is known.
        onGLThread(() -> KeyboardHelper.startObserverHeightChange(1));
        // The provider's popup is held in a static field of KeyboardHelper, read here by
        // reflection.
        PopupWindow popup = popup();
        int fullHeight = popup.getContentView().getHeight();
        // Passing -1 as the width to PopupWindow.update keeps the current width, so only the
        // height shrinks by 200 px.
        popup.update(0, 0, -1, fullHeight - 200);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heights = lua("KEYBOARD_HEIGHT_CHANGED");
        assertEquals("200", heights.get(heights.size() - 1));
        // Layout passes before the full height is settled may add reports, but none of them may be
        // negative.
        for (String height : heights) {
            assertTrue(height, Integer.parseInt(height) >= 0);
        }
        // While the activity is paused, heights are not reported.
        controller.pause();
        // While paused, a 300 px shrink must leave the reported list exactly as it was.
        popup.update(0, 0, -1, fullHeight - 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heights, lua("KEYBOARD_HEIGHT_CHANGED"));
        controller.resume();
        // After resume, a 250 px shrink is reported at once as 250.
        popup.update(0, 0, -1, fullHeight - 250);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("250", lastLua("KEYBOARD_HEIGHT_CHANGED"));
        KeyboardHelper.stopObserverHeightChange();

        // With close-on-touch off, the focus request is posted, so the looper must idle before the
        // GL surface view shows focus.
        KeyboardHelper.setGLViewIsCloseSoftKeyboardOnTouch(false);
        KeyboardHelper.setGLViewHasFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getGLSurfaceView().isFocused());
    }

    @Test
    public void thePopupProviderReportsInTheNextActivity() throws Exception {
        startFromLauncher();
        onGLThread(() -> KeyboardHelper.startObserverHeightChange(1));
        // Fully tears down the first activity before launching a second one and starting the
        // observer again.
        controller.pause().stop().destroy();
        startFromLauncher();
        onGLThread(() -> KeyboardHelper.startObserverHeightChange(1));
        // Both popup() calls read the static field after the relaunch, so they reach the popup
        // built for the new activity.
        popup().update(0, 0, -1, popup().getContentView().getHeight() - 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200", lastLua("KEYBOARD_HEIGHT_CHANGED"));
    }

    private PopupWindow popup() throws Exception {
        return (PopupWindow) getStatic(KeyboardHelper.class.getName(), "mKeyboardHeightProvider_t_1");
    }

    /**
     * Returns the newest report; an empty list makes get(-1) throw, which fails the test.
     */
    private String lastLua(String target) throws Exception {
        List<String> values = lua(target);
        return values.get(values.size() - 1);
    }

    @Test
    public void recordsAndPlaysBack() throws Exception {
        startFromLauncher();
        // The first report after starting is a volume of 0.
        AudioRecorderSDKHelper.start();
        assertEquals("0", awaitLua("AUDIO_RECORD_VOLUME_CHANGE"));
        MediaRecorder recorder = (MediaRecorder) getStatic(AudioRecorderSDKHelper.class.getName(), "mRecorder");
        ShadowMediaRecorder device = shadowOf(recorder);
        // The recording goes to a fixed file in the writable path, taken from the camcorder
        // source.
        String path = Cocos2dxHelper.getCocos2dxWritablePath() + "/recond_temp.amr";
        assertEquals(path, device.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, device.getAudioSource());

        // Starting while a recording is already running reports a start error with STATUS instead
        // of restarting.
        AudioRecorderSDKHelper.start();
        assertEquals("STATUS", awaitLua("AUDIO_RECORD_START_ERROR"));
        // Stopping reports an empty string and releases the recorder.
        AudioRecorderSDKHelper.stop();
        assertEquals("", awaitLua("AUDIO_RECORD_STOP"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());

        // The device plays the recording for half a second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The same 500 ms info is registered under both the Uri and the plain path, so the
        // duration is known whichever form the player is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioRecorderSDKHelper.play(path);
        // Keeps a reference to the first player before play replaces the static field.
        MediaPlayer first = (MediaPlayer) getStatic(AudioRecorderSDKHelper.class.getName(), "mPlayer");
        // Playing again stops the clip that is still playing.
        AudioRecorderSDKHelper.play(path);
        // The second play must end the first player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // One simulated second passes the 500 ms clip, so exactly one finish report with an empty
        // string arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(""), lua("AUDIO_RECORD_PLAY_FINISH"));

        // No media info is registered for this path, so play reports EXCEPTION.
        AudioRecorderSDKHelper.play(new File(path + ".missing").getPath());
        assertEquals("EXCEPTION", awaitLua("AUDIO_RECORD_PLAY_ERROR"));
    }
}
