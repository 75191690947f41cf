/*
 * Holds launch parameters for the app, chiefly an authorization code captured from the starting
 * Intent. parseLaunchParam stores the code, and getAuthCode exposes it as a non-null string.
 * onAuthFinish clears the code and may send the task to the background. The remaining getters
 * return fixed false or empty values.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.net.Uri;

public class LaunchData {
    public static boolean isIgnoreNetConfig(){
        return false;
    }

    public static String getHttpNetConfigAddress(){
        return "";
    }

    public static boolean isIgnoreUserDefault(){
        return false;
    }


    public static boolean isWhitelistUser(){
        return false;
    }



    public static String getLaunchFlag(){
        return "";
    }

    private static String mAuthCode = "";//授权码
    public static void parseLaunchParam(Intent intent){
        if(null == intent){return;}
        int iType = intent.getIntExtra("launchType", -1);
        // With launchType 1 the extra is stored even when absent, so mAuthCode can become null,
        // which getAuthCode maps to "".
        if(1 == iType){
            //授权码
            String authcode = intent.getStringExtra("authcode");
            mAuthCode = authcode;
        }else{
            Uri dUrl = intent.getData();
            if(null != dUrl){
                String scheme = dUrl.getScheme();
                String host = dUrl.getHost();
                String path = dUrl.getPath();
                //授权码
                if("myhy".equalsIgnoreCase(scheme) && "jx.app".equalsIgnoreCase(host) && "/auth".equalsIgnoreCase(path)){
                    String authcode = dUrl.getQueryParameter("authcode");
                    mAuthCode = authcode;
                }
            }
        }
    }

    public static void onAuthFinish(String result){
        mAuthCode = "";
        // The code is cleared for any result, but the task moves to the back only for SUCC or
        // FAIL, compared case-insensitively; moveTaskToBack(true) hides the task without finishing
        // the activity.
        if("SUCC".equalsIgnoreCase(result) || "FAIL".equalsIgnoreCase(result)){
            AppActivity instance = AppActivity.getInstance();
            if(null != instance){
                instance.moveTaskToBack(true);
            }
        }
    }

    public static String getAuthCode(){
        return null == mAuthCode ? "" : mAuthCode;
    }

    public static String getAccount(){
        return "";
    }

    public static String getPassword(){
        return "";
    }

    public static String getAccountSocketAddrPool(){
        return "";
    }
}
