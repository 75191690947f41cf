/*
 * Turns a launch intent into a flat key/value map, merges it into the process-wide mLaunchParam,
 * and can send that intent's own map to Lua as JSON.
 */
package org.cocos2dx.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Set;

import org.cocos2dx.lua.JniCallback;
import org.json.JSONObject;

public class Launch
{
	/**
	 * Builds up across launches: later keys overwrite earlier ones and none are removed, so keys
	 * from an older intent stay.
	 */
	public static final HashMap<String, Object> mLaunchParam = new HashMap<>();

	public static String getLaunchParam()
	{
		return new JSONObject(mLaunchParam).toString();
	}

	public static void onLaunch(Intent intent, boolean sendToLua)
	{
		final HashMap<String, Object> result = new HashMap<>();

		// Type 1 reads extras and needs a non-empty "path" extra; every other intent, including
		// one without the extra (-1), is read from its data URI.
		final int type = intent.getIntExtra("type", -1);
		Set<String> keySet = null;
		if (1 == type)
		{
			String path = intent.getStringExtra("path");
			if (!TextUtils.isEmpty(path))
			{
				result.put("scheme", intent.getStringExtra("scheme"));
				result.put("schemeType", path);

				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					keySet = bundle.keySet();
				}
				if (keySet != null && !keySet.isEmpty())
				{
					for (String key : keySet)
					{
						// All extras are copied, type and path included.
						result.put(key, bundle.get(key));
					}
				}
			}
		}
		else
		{
			Uri uri = intent.getData();
			if (uri != null)
			{
				String path = uri.getPath();
				if (!TextUtils.isEmpty(path))
				{
					try
					{
						keySet = uri.getQueryParameterNames();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// A URI with a path but no query parameters adds nothing, not even the scheme.
					if (keySet != null && !keySet.isEmpty())
					{
						result.put("scheme", uri.getScheme());
						result.put("schemeType", path);

						for (String key : keySet)
						{
							String value = uri.getQueryParameter(key);
							if (!TextUtils.isEmpty(value))
							{
								result.put(key, value);
							}
						}
					}
				}
			}
		}

		if (!result.isEmpty())
		{
			for (String key : result.keySet())
			{
				mLaunchParam.put(key, result.get(key));
			}
		}

		if (sendToLua)
		{
			String jsonString = new JSONObject(result).toString();
			JniCallback.callbackToLua(EventType.NATIVE_TO_SCRIPT, jsonString);
		}
	}

}
