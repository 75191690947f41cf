/*
 * Wraps runtime permission requests and routes their outcome. Script requests register a listener
 * under PERMISSION_SCRIPT_REQUEST and answer the script with "GRANTED" or "DENIED"; native
 * requests use the caller's own code. When onRequestPermissionsResult is called, it turns the
 * grant array into one of the two flags and posts it through Callback.postEvent under the same
 * request code. There listeners added with Callback.addCallback compare the flag against
 * PERMISSION_FLAG_GRANTED.
 */
package org.cocos2dx.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

import org.cocos2dx.lua.AppActivity;

public class Permission
{
	public static final String PERMISSION_FLAG_GRANTED = "PERMISSION_GRANTED";
	public static final String PERMISSION_FLAG_DENIED = "PERMISSION_DENIED";
	/**
	 * Read and write storage are requested together for the gallery save before Android Q.
	 */
	public static final String[] EXTERNAL_STORAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static void askForPermission(String permission, int script_cb)
	{
		askForPermissions(new String[]{permission}, script_cb);
	}

	public static void askForPermissions(String[] permissions, final int script_cb)
	{
		final AppActivity activity = GlobalVar.gActivity;
		if (activity != null)
		{
			// Every script request uses the same request code; the listener turns the posted flag
			// into the plain strings the script expects.
			Callback.addCallback(RequestCode.PERMISSION_SCRIPT_REQUEST, (requestCode, flag) ->
					Callback.toScript(script_cb, PERMISSION_FLAG_GRANTED.equalsIgnoreCase(flag) ? "GRANTED" : "DENIED"));

			ActivityCompat.requestPermissions(activity, permissions, RequestCode.PERMISSION_SCRIPT_REQUEST);

			return;
		}

		// With no activity there is nothing to prompt on, so the script gets DENIED at once.
		Callback.toScript(script_cb, "DENIED");
	}

	public static boolean needRequestCameraPermission(Context context)
	{
		// True on API 23 and later when the manifest declares CAMERA; it does not check whether
		// the permission is already granted.
		boolean needRequest = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
			isPermissionPresentInManifest(context, Manifest.permission.CAMERA))
		{
			needRequest = true;
		}

		return needRequest;
	}

	public static boolean isPermissionPresentInManifest(Context context, String permission)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

			// Checks the manifest's requested list, not the grant state.
			return (Arrays.asList(packageInfo.requestedPermissions).contains(permission));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isPermissionGranted(Context context, String permission)
	{
		return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void askForPermission(Activity activity, String permission, int requestCode)
	{
		askForPermissions(activity, new String[]{permission}, requestCode);
	}

	public static void askForPermissions(Activity activity, String[] permissions, int requestCode)
	{
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static void grantUriPermissions(Activity activity, Intent intent, Uri uri)
	{
		// Gives read and write access to the uri to every app that can handle the intent, so
		// whichever app is picked can open it.
		for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
		{
			String packageName = resolveInfo.activityInfo.packageName;
			activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}

	public static void onPermissionGranted(int requestCode)
	{
		Callback.postEvent(requestCode, PERMISSION_FLAG_GRANTED);
	}

	public static void onPermissionDenied(int requestCode)
	{
		Callback.postEvent(requestCode, PERMISSION_FLAG_DENIED);
	}

	/**
	 * An empty array is a cancelled request and counts as denied; a single PERMISSION_DENIED fails
	 * the whole request.
	 */
	public static boolean isGrantedResult(int... grantResult)
	{
		if (grantResult.length == 0)
		{
			return false;
		}
		for (int grant : grantResult)
		{
			if (grant == PackageManager.PERMISSION_DENIED)
			{
				return false;
			}
		}
		return true;
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (isGrantedResult(grantResults))
		{
			// This flag reaches the listener that Callback.addCallback registered under the same
			// request code.
			onPermissionGranted(requestCode);
		}
		else
		{
			onPermissionDenied(requestCode);
		}
	}

}
