/*
 * Static helpers that query the device and app and change window settings. Many reach the activity
 * through AppActivity.getInstance() and return a fallback such as null, "", 0, -1 or false when it
 * is absent. Window changes are posted to the UI thread. Clipboard writes run on a short-lived
 * looper thread that reports back through JniCallback. Caught exceptions are printed, not
 * rethrown.
 */
package org.cocos2dx.lib;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;
import org.json.JSONObject;

public class NativeFuncHelper {

	public static boolean isHasFunc(String funcName, String className) {
		try {
			Class<?> clazz = Class.forName(className);
			Method[] methods = clazz.getMethods();
			for (Method m : methods) {
				// Matches case-insensitively against public methods, inherited ones included; an
				// unknown class is caught and yields false.
				if (funcName.equalsIgnoreCase(m.getName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isFileExist(String filename) {
		return FileUtils.isExist(filename);
	}
	
	public static String getVersionInfo() {
		AppActivity act = AppActivity.getInstance();
		if (act == null || act.isFinishing()) {
			return null;
		}
		
		try {
			PackageInfo packageInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				// Returns a JSON object with versionName, versionCode and sdkVersion, each as a
				// string; it returns null when the activity is missing or finishing or the lookup
				// fails.
				HashMap<String, String> m = new HashMap<String, String>();
				m.put("versionName", packageInfo.versionName);
				m.put("versionCode", String.valueOf(packageInfo.versionCode));
				m.put("sdkVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
				return new JSONObject(m).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String getExternalStorageDirectory() {
		String rootPath = null;
		try {
			rootPath = Environment.getExternalStorageDirectory().getPath() + "/wpm/";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The path is empty here only when the first lookup threw and left it null.
		if (TextUtils.isEmpty(rootPath)) {
			try {
				rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/wpm/";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			// If both lookups threw, new File(null) throws and the method returns "".
			File fs = new File(rootPath);
			if (!fs.exists()) {
				fs.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootPath = "";
		}
		
		return rootPath;
	}

	public static void setMultipleTouchEnabled(boolean enabled) {
		AppActivity act = AppActivity.getInstance();
		if (act == null) {
			return ;
		}
		
		act.getGLSurfaceView().setMultipleTouchEnabled(enabled);
	}
	
	public static String getBuildField(String fieldName) {
		for (Field field : Build.class.getFields()) {
			try {
				if (fieldName.equalsIgnoreCase(field.getName())) {
					// For a static field the object passed to get is ignored. A null value throws
					// on toString; that exception is caught and the search goes on, ending in ""
					// when nothing matches.
					return field.get(field.getName()).toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return "";
	}
	
	public static void setAppBrightness(final int brightness) {
		AppActivity act = AppActivity.getInstance();
		if (act == null) {
			return ;
		}
		
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = act.getWindow().getAttributes();
				// Maps 0–255 onto the 0.0–1.0 window brightness scale: 255 gives 1.0 and 128 gives
				// about 0.502.
				lp.screenBrightness = (brightness * (1.0F / 255.0F));
				act.getWindow().setAttributes(lp);
			}
		});
	}
	
	public static int getSystemBrightness() {
		AppActivity act = AppActivity.getInstance();
		if (act != null) {
			try {
				return Settings.System.getInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS); // [0, 255]
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 0 also comes back when the activity is missing or the setting cannot be read.
		return 0;
	}
	
	public static String getSystemVersion() {
		StringBuffer sb = new StringBuffer();
		
		if (!TextUtils.isEmpty(Build.BRAND)) {
			sb.append(Build.BRAND);
			
		} else if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
			sb.append(Build.MANUFACTURER);
			
		} else if (!TextUtils.isEmpty(Build.PRODUCT)) {
			sb.append(Build.PRODUCT);
		}
		
		// Takes the first non-empty of BRAND, MANUFACTURER and PRODUCT, then the model and
		// release. Brand "Acme", model "X1" and release "12" give "Acme X1(android 12)". Without a
		// release the string ends in "android", with no space before it and no parentheses.
		if (sb.length() > 0) {
			sb.append(" ");
		}
		
		if (!TextUtils.isEmpty(Build.MODEL)) {
			sb.append(Build.MODEL);
		}

		if (!TextUtils.isEmpty(android.os.Build.VERSION.RELEASE)) {
			sb.append("(");
			sb.append("android ");
			sb.append(android.os.Build.VERSION.RELEASE);
			sb.append(")");
		} else {
			sb.append("android");
		}

		return sb.toString();
	}
	
	public static String getPhoneInfo() {
		HashMap<String, String> m = new HashMap<String, String>();
		
		// An exception after some puts still returns the keys gathered so far as JSON.
		try {
			m.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
			m.put("brand", Build.BRAND);
			m.put("model", Build.MODEL);
			m.put("version", Build.VERSION.RELEASE);
	
			AppActivity act = AppActivity.getInstance();
			if (act != null) {
				PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_ACTIVITIES);
				if (pInfo != null) {
					m.put("appVersionText", pInfo.versionName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new JSONObject(m).toString();
	}
	
	public static long getAvailMemory() {
		AppActivity act = AppActivity.getInstance();
		if (act == null) {
			return -1;
		}

		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		if (am != null) {
			am.getMemoryInfo(mi);
			// Bytes available system-wide; -1 when the activity or service is missing.
			return mi.availMem;
		}
		
		return -1;
	}
	
	public static long getTotalMemory() {
		AppActivity act = AppActivity.getInstance();
		if (act == null) {
			return -1;
		}

		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		if (am != null) {
			am.getMemoryInfo(mi);
			// Total device memory in bytes, with the same -1 fallbacks.
			return mi.totalMem;
		}
		
		return -1;
	}
	
	public static long getAppAvailMemory() {
		AppActivity act = AppActivity.getInstance();
		if (act == null) {
			return -1;
		}

		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			// Per-app heap limit in megabytes, not free memory.
			return am.getMemoryClass();
		}

		return -1;
	}

	public static boolean copyToClipboard(final String text, final int luaCallback) {
		final AppActivity context = AppActivity.getInstance();
		if (context == null) {
			return false;
		}
	
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String feedback = "ERROR";
	
				try {
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					if (cm != null) {
						// The clip label is the current time in milliseconds.
						cm.setPrimaryClip(ClipData.newPlainText(String.valueOf(System.currentTimeMillis()), text));
						feedback = "SUCCEED";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Only positive callback ids are notified, with "SUCCEED" or "ERROR".
				if (luaCallback > 0) {
					JniCallback.callbackToLua(luaCallback, feedback);
				}
			}
		};
	
		// 在带 Looper 的新线程中执行
		Thread t = new Thread() {
			@Override
			public void run() {
				// prepare must come before new Handler(), which binds to this thread's looper.
				Looper.prepare();
				new Handler().post(r);
				// The loop ends once r has run, and the thread with it.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		t.start();
		return true;
	}
	
	static String getDeviceId() {
		return DeviceInfoHelper.getDeviceId();
	}
	
	public static boolean isInject() {
		boolean b = false;
		
		try {
			// Throws and catches an exception only to read the current call stack. The result is
			// true when ZygoteInit appears twice or a com.saurik.substrate.MS$2 frame appears.
			throw new Exception("");
		} catch (Exception ex) {
			StackTraceElement[] elements = ex.getStackTrace();
			int zygoteInitCount = 0;
			for (StackTraceElement s : elements) {
				if (s.getClassName().equals("com.android.internal.os.ZygoteInit")) {
					zygoteInitCount++;
					if (zygoteInitCount == 2) {
						b = true;
					}
				}
				
				if (s.getClassName().equals("com.saurik.substrate.MS$2")) {
					b = true;
				}
			}
		}
		
		return b;
	}

	public static void setIsSoftInputNotEffectUI(final boolean bFlag) {
		AppActivity act = AppActivity.getInstance();
		if (act == null) {
			return ;
		}
		
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Window window = act.getWindow();
					// true keeps the layout fixed when the keyboard opens; false pans the window
					// instead.
					if (bFlag) {
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
					} else {
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

    /**
     * Returns false for a missing, unreadable or non-file source and overwrites newPath.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        boolean state = false;
        int byteRead = 0;
        FileInputStream fis = null;
		FileOutputStream fos = null;
		File oldFile = null;
        try {
			oldFile = new File(oldPath);
			if (oldFile.exists() && oldFile.isFile() && oldFile.canRead()) {
				fis = new FileInputStream(oldPath);
				fos = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];

				// Copies in 1024-byte chunks. An exception mid-copy returns false and may leave a
				// partial target, and both streams are closed in finally either way.
				while ((byteRead = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, byteRead);
				}

				fos.flush();
                state = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (fis != null) {
        		try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        	
        	if (fos != null) {
        		try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        
        return state;
    }
}
