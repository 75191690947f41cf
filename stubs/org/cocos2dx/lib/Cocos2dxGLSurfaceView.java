/*
 * Stand-in for the Cocos2d-x engine's GL view: a plain focusable view that keeps the touch
 * settings the game gives it. No renderer.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private boolean mIsCloseSoftKeyboardOnTouch = true;
    private boolean mMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public void setIsCloseSoftKeyboardOnTouch(boolean isClose) {
        mIsCloseSoftKeyboardOnTouch = isClose;
    }

    public void setMultipleTouchEnabled(boolean enabled) {
        mMultipleTouchEnabled = enabled;
    }
}
