/*
 * Static entry points the script side calls for device facts, clipboard text, text sharing,
 * screenshots, saving images to the gallery and quitting the app. The public methods that take a
 * callback id answer through Callback.toScript with a ResultCode string, and send ERROR when
 * GlobalVar.gActivity is null. Work that touches views or system services is posted with
 * runOnUiThread, so those answers arrive later. A screenshot is written to a JPEG file and passed
 * to the same gallery-save helper that savePictureToGallery uses. On Android Q and later that
 * helper copies the file through MediaStore; on earlier versions it first asks for storage
 * permission and keeps the path in pendingPath until the result comes back.
 */
package org.cocos2dx.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JsonReader;
import org.json.JSONObject;

public class GlobalFunc
{
	/**
	 * Image path kept between the storage permission request in savePictureToGallery_fileName and
	 * its use in savePictureToGallery_androidP; each request overwrites it, so only the latest
	 * path is read when a result arrives.
	 */
	private static String pendingPath;

	///// 系统相关

	public static String getRuntimeEnvironmenInfo()
	{
		// Collects device and app facts into one map and returns it as a JSON object string. Each
		// optional key is added only when its value is found, so a missing locale, timezone or
		// package lookup drops that key instead of failing the whole call.
		HashMap<String, Object> info = new HashMap<>();

		info.put("deviceInfo", getDeviceInfo());

		File cachePath = FileUtils.getCacheDir();
		if (cachePath != null)
		{
			info.put("cachePath", cachePath.getAbsolutePath());
		}

		info.put("simLocaleCode", getSimLocaleCode());

		// Launch.mLaunchParam holds what Launch.onLaunch gathered from launch intents; when it is
		// empty the key is left out.
		if (!Launch.mLaunchParam.isEmpty())
		{
			try
			{
				info.put("launchParam", Launch.mLaunchParam);
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		try
		{
			String language = Locale.getDefault().getLanguage();
			if (!TextUtils.isEmpty(language)) info.put("language", language);
		}
		catch (Exception e)
		{
			// ignore
		}

		try
		{
			String countryCode = Locale.getDefault().getCountry();
			if (!TextUtils.isEmpty(countryCode)) info.put("countryCode", countryCode);
		}
		catch (Exception e)
		{
			// ignore
		}

		// The timezone and package fields need a Context, so they are skipped when no activity is
		// set.
		Activity activity = GlobalVar.gActivity;
		if (activity != null)
		{
			try
			{
				HashMap<String, Object> timezone = new HashMap<>();
				timezone.put("displayName", TimeZone.getDefault().getDisplayName());
				// rawOffset is the standard offset from UTC in milliseconds, without daylight
				// saving; a zone at UTC+8 gives 28800000.
				timezone.put("rawOffset", TimeZone.getDefault().getRawOffset());
				timezone.put("is24HourFormat", DateFormat.is24HourFormat(activity));
				info.put("timeZone", timezone);
			}
			catch (Exception e)
			{
				// ignore
			}

			try
			{
				info.put("packageName", activity.getPackageName());
				info.put("sdkVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
				PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
				if (pkgInfo != null)
				{
					info.put("versionText", pkgInfo.versionName);
					// versionCode is sent as a string, the same as sdkVersion.
					info.put("versionCode", String.valueOf(pkgInfo.versionCode));
				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		// JSONObject turns nested maps such as timeZone and launchParam into nested JSON objects.
		return new JSONObject(info).toString();
	}

	public static String getDeviceInfo()
	{
		// The first non-empty value of BRAND, MANUFACTURER or PRODUCT becomes the prefix, then the
		// model and release follow; BRAND "b", MODEL "m" and RELEASE "11" give "b m(android 11)".
		StringBuilder sb = new StringBuilder(64);

		if (!TextUtils.isEmpty(Build.BRAND))
		{
			sb.append(Build.BRAND);
		}
		else if (!TextUtils.isEmpty(Build.MANUFACTURER))
		{
			sb.append(Build.MANUFACTURER);
		}
		else if (!TextUtils.isEmpty(Build.PRODUCT))
		{
			sb.append(Build.PRODUCT);
		}

		if (sb.length() > 0)
		{
			sb.append(" ");
		}

		if (!TextUtils.isEmpty(Build.MODEL))
		{
			sb.append(Build.MODEL);
		}
		if (!TextUtils.isEmpty(Build.VERSION.RELEASE))
		{
			sb.append("(android ").append(Build.VERSION.RELEASE).append(")");
		}
		else
		{
			sb.append("android");
		}

		return sb.toString();
	}

	public static String getSimLocaleCode()
	{
		// Returns the SIM's ISO country code, or "" when there is no activity, no telephony
		// service or no code, or when the lookup throws, so callers never get null.
		String code = null;

		Activity activity = GlobalVar.gActivity;
		if (activity != null)
		{
			try
			{
				TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
				{
					code = tm.getSimCountryIso();
				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		return TextUtils.isEmpty(code) ? "" : code;
	}

	///// 剪贴板

	public static void getClipDatas(final int cb)
	{
		// Reads the clipboard on the UI thread and answers cb from there; with no activity it
		// answers ERROR at once.
		final Activity activity = GlobalVar.gActivity;
		if (activity != null)
		{
			activity.runOnUiThread(() ->
			{
				HashMap<String, Object> result = new HashMap<>();

				// 获取ClipboardManager的实例
				ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// 获取剪贴板的剪贴数据集
				ClipData clipData = clipboardManager.getPrimaryClip();

				// 遍历剪贴数据集中的所有剪贴数据
				if (clipData != null && clipData.getItemCount() > 0)
				{
					// Keys are the current map size, so an item whose text is null throws in
					// toString, is skipped, and the next item takes the unused key; items A, null,
					// B give {"0":A,"1":B}.
					for (int i = 0; i < clipData.getItemCount(); i++)
					{
						try
						{
							ClipData.Item item = clipData.getItemAt(i);
							CharSequence node = item.getText();
							result.put(String.valueOf(result.size()), node.toString());
						}
						catch (Exception e)
						{
							e.printStackTrace(System.err);
						}
					}
				}

				// An empty clipboard still counts as SUCC, just without a data map.
				if (result.isEmpty())
				{
					Callback.toScript(cb, ResultCode.SUCC);
				}
				else
				{
					Callback.toScript(cb, ResultCode.SUCC, result);
				}
			});

			return;
		}

		Callback.toScript(cb, ResultCode.ERROR);
	}

	///// 分享

	public static void share(String strJson, int cb)
	{
		Activity activity = GlobalVar.gActivity;
		if (activity == null)
		{
			Callback.toScript(cb, ResultCode.ERROR);
			return;
		}

		// Missing JSON and JSON that fails to parse both end as PARAM_ERROR.
		JSONObject jsonObject = null;
		if (!TextUtils.isEmpty(strJson))
		{
			try
			{
				jsonObject = new JSONObject(strJson);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		if (jsonObject == null)
		{
			Callback.toScript(cb, ResultCode.PARAM_ERROR);
			return;
		}

		// Only type 1, a plain-text share, is handled; any other value answers ERROR.
		int type = JsonReader.getInt(jsonObject, "type");
		if (1 == type)
		{
			String text = JsonReader.getString(jsonObject, "text");
			if (TextUtils.isEmpty(text))
			{
				Callback.toScript(cb, ResultCode.PARAM_ERROR);
				return;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// An optional packageName limits the share to that app; without it any app that takes
			// text/plain can receive the text.
			String packageName = JsonReader.getString(jsonObject, "packageName");
			if (!TextUtils.isEmpty(packageName))
			{
				shareIntent.setPackage(packageName);
			}
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			try
			{
				// Checking resolveActivity first gives ERROR instead of letting startActivity
				// throw when no app matches.
				if (shareIntent.resolveActivity(activity.getPackageManager()) != null)
				{
					activity.startActivity(shareIntent);
					// SUCC means the share screen was started, not that the user finished sharing.
					Callback.toScript(cb, ResultCode.SUCC);
				}
				else
				{
					// No installed app takes the text (or not the one named).
					Callback.toScript(cb, ResultCode.ERROR);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
				Callback.toScript(cb, ResultCode.ERROR);
			}
		}
		else
		{
			Callback.toScript(cb, ResultCode.ERROR);
		}
	}

	///// 截屏

	public static void takeScreenShot(final int cb)
	{
		final Activity activity = GlobalVar.gActivity;
		if (activity == null)
		{
			Callback.toScript(cb, ResultCode.ERROR);
			return;
		}

		// Captures the window's root view from its drawing cache, writes it as a quality-100 JPEG,
		// then passes the file on for the gallery save, which sends the final answer to cb.
		activity.runOnUiThread(() ->
		{
			// 获取当前窗口的根视图
			View view = activity.getWindow().getDecorView();
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			Bitmap bitmap = view.getDrawingCache();

			boolean bDraw = false;
			// Every screenshot uses the same file name, so each one replaces the file left by the
			// previous one.
			String savePath = FileUtils.getPath("screen_shot.jpg");
			try
			{
				FileOutputStream fos = new FileOutputStream(savePath);
				try
				{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					bDraw = true;
				}
				finally
				{
					fos.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}

			// The drawing cache is released whether or not the write succeeded.
			view.destroyDrawingCache();

			if (bDraw)
			{
				// Already on the UI thread here, so the helper's runOnUiThread runs its body at
				// once.
				savePictureToGallery_fileName(activity, savePath, cb);
			}
			else
			{
				Callback.toScript(cb, ResultCode.ERROR);
			}
		});
	}

	///// 保存图片

	public static void savePictureToGallery(String strJson, int cb)
	{
		AppActivity activity = GlobalVar.gActivity;
		if (activity == null)
		{
			Callback.toScript(cb, ResultCode.ERROR);
			return;
		}

		JSONObject jsonObject = null;
		if (!TextUtils.isEmpty(strJson))
		{
			try
			{
				jsonObject = new JSONObject(strJson);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		if (jsonObject == null)
		{
			Callback.toScript(cb, ResultCode.PARAM_ERROR);
			return;
		}

		// fileName is a file system path; an empty or absent value becomes PARAM_ERROR in the
		// helper.
		String fileName = JsonReader.getString(jsonObject, "fileName");
		savePictureToGallery_fileName(activity, fileName, cb);
	}

	private static void savePictureToGallery_fileName(Activity activity, final String fileName, final int cb)
	{
		// Callers pass a non-null activity; only the path is checked here.
		if (TextUtils.isEmpty(fileName))
		{
			Callback.toScript(cb, ResultCode.PARAM_ERROR);
			return;
		}

		activity.runOnUiThread(() ->
		{
			File file = new File(fileName);
			if (!file.exists())
			{
				Callback.toScript(cb, ResultCode.ERROR);
				return;
			}

			// On API 29 and later the file is copied into MediaStore under DCIM with no permission
			// request; earlier versions ask for external storage first.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
			{
				boolean bDraw = false;
				try
				{
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
					// The MIME type is always image/jpeg, whatever the file holds.
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
					ContentResolver contentResolver = activity.getContentResolver();
					Uri insertUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					if (insertUri != null)
					{
						try (OutputStream os = contentResolver.openOutputStream(insertUri);
							FileInputStream fis = new FileInputStream(file))
						{
							FileUtils.copy(fis, os);
						}
						// bDraw is set only after both streams have closed, so a failed open, copy
						// or close leaves it false.
						bDraw = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}

				if (bDraw)
				{
					Callback.toScript(cb, ResultCode.SUCC);
				}
				else
				{
					// A failure here answers PARAM_ERROR, while the pre-Q path answers ERROR.
					Callback.toScript(cb, ResultCode.PARAM_ERROR);
				}
			}
			else
			{
				// The path has to be stored before the prompt, because the result comes later
				// through the registered callback and savePictureToGallery_androidP reads it from
				// pendingPath.
				GlobalFunc.pendingPath = fileName;
				Callback.addCallback(RequestCode.PERMISSION_SAVE_PICTURE_TO_GALLERY, new Callback.IntentCallBackInterface()
				{
					public void callback(int requestCode, String flag)
					{
						if (requestCode == RequestCode.PERMISSION_SAVE_PICTURE_TO_GALLERY)
						{
							if (Permission.PERMISSION_FLAG_GRANTED.equalsIgnoreCase(flag))
							{
								GlobalFunc.savePictureToGallery_androidP(cb);
							}
							else
							{
								Callback.toScript(cb, ResultCode.PERMISSION_DENIED);
							}
						}
					}

					public void callback(int requestCode, int resultCode, Intent data)
					{
						// do nothing
					}
				});
				// The result returns through Permission.onRequestPermissionsResult, which posts
				// the granted or denied flag under this request code.
				Permission.askForPermissions(activity, Permission.EXTERNAL_STORAGE, RequestCode.PERMISSION_SAVE_PICTURE_TO_GALLERY);
			}
		});
	}

	private static void savePictureToGallery_androidP(int cb)
	{
		AppActivity activity = GlobalVar.gActivity;
		if (activity == null)
		{
			Callback.toScript(cb, ResultCode.ERROR);
			return;
		}

		boolean bDraw = false;
		try
		{
			// insertImage copies the file at pendingPath into the gallery with the title "jx_"
			// plus the current time in milliseconds; a null URL means the insert failed.
			String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), GlobalFunc.pendingPath, "jx_" + System.currentTimeMillis(), null);
			if (url != null)
			{
				// The broadcast asks the media scanner to index the new entry.
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(url)));
				bDraw = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}

		if (bDraw)
		{
			Callback.toScript(cb, ResultCode.SUCC);
		}
		else
		{
			Callback.toScript(cb, ResultCode.ERROR);
		}
	}

	///// 应用

	public static void exitApp(String strJson)
	{
		final Activity activity = GlobalVar.gActivity;
		if (activity == null)
		{
			return;
		}

		activity.runOnUiThread(() ->
		{
			// Both flags default to true, so empty or unparsable JSON both finishes the activity
			// and ends the process.
			boolean isFinish = true;
			boolean isExit = true;

			if (!TextUtils.isEmpty(strJson))
			{
				try
				{
					JSONObject jsonObject = new JSONObject(strJson);
					isFinish = JsonReader.getBoolean(jsonObject, "isFinish", true);
					isExit = JsonReader.getBoolean(jsonObject, "isExit", true);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}

			try
			{
				// moveTaskToBack hides the task before finish, and the isFinishing check keeps the
				// activity from being finished twice.
				if (isFinish && !activity.isFinishing())
				{
					activity.moveTaskToBack(true);
					activity.finish();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}

			if (isExit)
			{
				// The process ends here even when isFinish is false.
				System.exit(0);
			}
		});
	}

}
