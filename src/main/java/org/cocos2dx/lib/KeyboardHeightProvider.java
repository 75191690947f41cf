/*
 * Measures the soft keyboard height with an invisible, zero-width popup that spans the window
 * height and resizes with the input method, and reports each change to Lua. start shows the popup
 * once the content view has a window token and records its first measured height. After that,
 * every global layout compares the popup's current height with that first height and sends the
 * difference, adjusted for screen space outside the app area, as KEYBOARD_HEIGHT_CHANGED.
 * setIsPause silences reports without removing the listener, and close dismisses the popup.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.cocos2dx.lua.JniCallback;

public class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    private View popupView;
    private View parentView;
    private Activity activity;

    /**
     * Static, so one measured original height serves every instance for the whole process. The
     * pause flag is each provider's own, so a new activity's provider reports.
     */
    private static int mKeyboardHeight = 0;
    private static int mViewOriginalHeight = 0;
    private boolean mIsPause = false;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.popupView = null;
        this.parentView = null;

        this.activity = activity;

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflator.inflate(com.raldeto.juxingpuke.R.layout.keyboard_height_provider, null, false);
        setContentView(this.popupView);

        // ADJUST_RESIZE makes the popup shrink when the keyboard opens, which is the change
        // measured; INPUT_METHOD_NEEDED keeps the popup working alongside the keyboard.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(INPUT_METHOD_NEEDED);

        this.parentView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering the game view or taking its touches while it
        // spans the full height.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // Fires on every layout of the popup, including each resize caused by the keyboard.
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setIsPause(boolean isPause) {
        mIsPause = isPause;
    }

    public void start() {
        // Showing needs a window token, so a start before the activity window is attached does
        // nothing and must be called again later.
        if (!isShowing() && parentView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
            tryToGetViewHeight();
        }
    }

    public void close() {
        this.dismiss();
    }

    @Override
    public void onGlobalLayout() {
        if (this.popupView != null) {
            handleOnGlobalLayout();
        }
    }

    // Retries after layout until the popup has a measured height
    private void tryToGetViewHeight(){
        if (mViewOriginalHeight > 0) // already measured
            return;
        popupView.post(new Runnable() {
            @Override
            public void run() {
                // post runs after the next layout pass; a height of 0 posts again, so this retries
                // until the view has been laid out.
                mViewOriginalHeight = popupView.getHeight();
                if (mViewOriginalHeight <= 0)
                    tryToGetViewHeight();
            }
        });
    }

    //wrapper for notifyKeyboardHeightChanged(int keyboardHeight)
    private void handleOnGlobalLayout() {
        // Nothing is reported until the original height is measured.
        if (mViewOriginalHeight <= 0)
            return;
        //Real screen height
        int screenHeight = 0;
        // getRealMetrics includes system decorations and exists from API 17; older versions use
        // the app display height, so the later diff is just minus the notch height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);
            screenHeight = realDisplayMetrics.heightPixels;
        } else {
            Resources resources = this.activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            screenHeight = dm.heightPixels;
        }

        // The popup shrinks by the keyboard's height; for example an original 2000 px and a
        // current 1200 px give 800.
        mKeyboardHeight = mViewOriginalHeight - popupView.getHeight();
        //Adjust by the part of the screen outside the app area, minus the notch
        if (mKeyboardHeight > 10) {
            int notchHeight = (int) Utility.getNotchHeight();
            // Real height minus app height is the space outside the app area; for example real
            // 2400, app 2280 and notch 80 give diff 40, so 800 becomes 840. Values of 10 or less,
            // such as 0 when the keyboard closes, are sent unadjusted.
            int diff = screenHeight - this.activity.getResources().getDisplayMetrics().heightPixels - notchHeight;
            mKeyboardHeight += diff;
        }

        notifyKeyboardHeightChanged(mKeyboardHeight);
    }

    private void notifyKeyboardHeightChanged(int keyboardHeight) {
        // A paused provider skips only the Lua call; the static height has already been updated.
        if (mIsPause)
            return;
        JniCallback.callbackToLua("KEYBOARD_HEIGHT_CHANGED", keyboardHeight);
    }
}
