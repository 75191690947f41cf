/*
 * Reports the soft keyboard's height in pixels to the Lua layer as a "KEYBOARD_HEIGHT_CHANGED"
 * event. The constructor picks one path by SDK level. On API 30 and above, an insets listener on
 * the decor view subtracts the navigation bar from the IME inset. Below that, a global layout
 * listener on the content frame measures how much of the decor view is hidden and reports each
 * change. The three static fields hold the legacy path's baseline, last reported height and
 * navigation bar height, and every instance shares them.
 */
package org.cocos2dx.lib;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;

/**
 * 键盘高度监听
 *
 *  API 30 以下 :  OnGlobalLayoutListener
 *  API 30+     :  OnApplyWindowInsetsListener
 */
public class KeyboardHeightProvider_t_2 {
	/**
	 * Gap left by the visible frame when no keyboard is up; it is subtracted from later gaps so
	 * that only the keyboard's share is reported.
	 */
	private static int mDecorViewDelta = 0;
	/**
	 * Last height reported on the legacy path; a layout pass notifies only when its new value
	 * differs from this one.
	 */
	private static int mDecorViewInvisibleHeight = 0;
	/**
	 * Gaps up to this many pixels count as no keyboard.
	 */
	private static int mNavHeight = 0; // 导航栏高度

	private AppActivity mContext = null;
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;

	public KeyboardHeightProvider_t_2(AppActivity act) {
		mContext = act;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			listenInsetsApi30(act);
		} else {
			listenLegacy(act);
		}
	}

	public void close() {
		// The field is nulled before removal, so a second call finds no listener; the insets
		// listener is cleared on every SDK level.
		ViewTreeObserver.OnGlobalLayoutListener listener = mGlobalLayoutListener;
		mGlobalLayoutListener = null;

		if (null != mContext) {
			if (null != listener) {
				View contentView = mContext.getWindow().getDecorView().findViewById(android.R.id.content);
				if (contentView != null) {
					contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
				}
			}
			// 清理 Insets 监听
			ViewCompat.setOnApplyWindowInsetsListener(mContext.getWindow().getDecorView(), null);
		}
		mContext = null;
	}

	// 空实现
	public void start() { }

	// ─────────────── API 30+：使用 Insets 监听 ───────────────
	//
	private void listenInsetsApi30(final AppActivity act) {
		ViewCompat.setOnApplyWindowInsetsListener(act.getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
				int navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

				boolean navVisible = insets.isVisible(WindowInsetsCompat.Type.navigationBars())
						&& insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom > 0;

				// The IME inset spans the navigation bar too, so a visible bar is subtracted: IME
				// 1000 and bar 126 give 874. With the keyboard hidden the IME inset is 0, and max
				// clamps -126 to 0.
				int keyboardHeight = navVisible ? Math.max(imeBottom - navBottom, 0) : imeBottom;
				notifyKeyboardHeightChanged(keyboardHeight);
				return insets; // 保持原样返回
			}
		});
	}

	// ─────────────── API 30 以下：OnGlobalLayout ───────────────
	//
	@SuppressWarnings("deprecation")
	private void listenLegacy(final AppActivity act) {
		// 若设置了 FLAG_LAYOUT_NO_LIMITS，这里清掉
		if ((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0) {
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		FrameLayout frameLayout = act.findViewById(android.R.id.content);

		// 初始键盘高度基准
		mDecorViewInvisibleHeight = _getDecorViewInvisibleHeight(act);

		// The baseline above is measured before the navigation bar height arrives, so it uses
		// whatever mNavHeight held then, which is 0 unless an earlier instance set it.
		mGlobalLayoutListener = () -> {
			int delta = _getDecorViewInvisibleHeight(act);
			if (mDecorViewInvisibleHeight != delta) {
				// 用最新的有效 delta 作为键盘高度
				notifyKeyboardHeightChanged(delta);
				mDecorViewInvisibleHeight = delta;
			}
		};

		// 取到导航栏高度后再绑定监听
		_getNavigationBarHeight(act, (height, hasNavBar) -> {
			mNavHeight = height;
			// 绑定监听
			frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		});
	}

	private static int _getDecorViewInvisibleHeight(AppActivity act) {
		View decorView = act.getWindow().getDecorView();
		Rect outRect = new Rect();
		decorView.getWindowVisibleDisplayFrame(outRect);

		// Example with a 126 px bar: bottoms of 2400 and 2274 give 126, which becomes the baseline
		// and is reported as 0. A keyboard that moves the visible bottom to 1400 gives 1000 - 126
		// = 874.
		int delta = Math.abs(decorView.getBottom() - outRect.bottom);
		if (delta <= mNavHeight) {
			// 等同于没有键盘（或键盘与导航栏等高），标记基线
			mDecorViewDelta = delta;
			return 0;
		}
		return delta - mDecorViewDelta;
	}

	private static int _getNavBarHeight() {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		// Falls back to 0 when the system dimension resource is missing.
		return (id != 0) ? res.getDimensionPixelSize(id) : 0;
	}

	public interface NavigationBarCallback {
		void onHeight(int height, boolean hasNavigationBar); // hasNavigationBar: 导航栏是否可见
	}

	/**
	 * Delivers the height at once if the decor view is attached, otherwise when it attaches, since
	 * root insets are only available on an attached view. A zero bottom inset falls back to the
	 * system navigation bar dimension, while hasNavigationBar still reports false.
	 */
	@SuppressWarnings("deprecation")
	public static void _getNavigationBarHeight(AppActivity act, NavigationBarCallback callback) {
		final View decorView = act.getWindow().getDecorView();
		if (decorView.isAttachedToWindow()) {
			WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(decorView);
			int navigationBarHeight = rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

			boolean hasNavigationBar = rootWindowInsets.isVisible(WindowInsetsCompat.Type.navigationBars())
					&& rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom > 0;
			if (navigationBarHeight > 0) {
				callback.onHeight(navigationBarHeight, hasNavigationBar);
			} else {
				callback.onHeight(_getNavBarHeight(), hasNavigationBar);
			}
		} else {
			decorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(v);
					int navigationBarHeight = rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;

					boolean hasNavigationBar = rootWindowInsets.isVisible(WindowInsetsCompat.Type.navigationBars())
							&& rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom > 0;
					if (navigationBarHeight > 0) {
						callback.onHeight(navigationBarHeight, hasNavigationBar);
					} else {
						callback.onHeight(_getNavBarHeight(), hasNavigationBar);
					}
				}

				@Override
				public void onViewDetachedFromWindow(View v) { }
			});
		}
	}

	// 通知 Lua 层
	private void notifyKeyboardHeightChanged(int height) {
		JniCallback.callbackToLua("KEYBOARD_HEIGHT_CHANGED", height);
	}
}
