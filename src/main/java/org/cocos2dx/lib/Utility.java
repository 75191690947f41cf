/*
 * Measures display cutout (notch) insets and scales them for the game's layout. getSafeAreaInsets
 * returns a JSON object with left, right, top and bottom; getNotchHeight returns one number for
 * the current orientation. On API 28+ both read the window's DisplayCutout. On API 26–27 they fall
 * back to per-manufacturer probes: reflection, a system dimension resource, a system feature flag,
 * or a fixed size. Raw pixel values are divided by caller-supplied factors, and both return zeros
 * when AppActivity.getInstance() is null.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

/**
 * 设备相关工具
 */
public class Utility {
    /**
     * Log tag for errors caught in the reflection probes.
     */
    private static final String TAG = Utility.class.getName();

    public static String getSafeAreaInsets(float xFactor, float yFactor) {
        // All four keys are filled with 0 first, so the JSON always has them even when no cutout
        // is found.
        HashMap<String, Float> dic = new HashMap<>();
        dic.put("left", 0F);
        dic.put("right", 0F);
        dic.put("bottom", 0F);
        dic.put("top", 0F);

        AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            Configuration config = activity.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //android api 28 以上直接获取
                DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    List<android.graphics.Rect> rects = displayCutout.getBoundingRects();
                    if (rects == null || rects.size() == 0) {
                        //不是刘海屏
                    } else {
                        // The larger side inset goes to both sides. For example, left 60, right 0
                        // and xFactor 2 give 30 for both left and right. An xFactor of 0 leaves
                        // both at 0.
                        if (xFactor != 0) {
                            // 刘海在左或者右“是一样的”，所以使用Math.max获取
                            float inset = displayCutout.getSafeInsetLeft();
                            inset = Math.max(inset, displayCutout.getSafeInsetRight()) / xFactor;
                            dic.put("left", inset);
                            dic.put("right", inset);
                        }
                        // In landscape, top and bottom stay 0 here even when the cutout reports
                        // vertical insets.
                        if (yFactor != 0 && config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                            // 刘海在上或者下“是一样的”，所以使用Math.max获取
                            float inset = displayCutout.getSafeInsetBottom();
                            inset = Math.max(inset, displayCutout.getSafeInsetTop()) / yFactor;
                            dic.put("bottom", inset);
                            dic.put("top", inset);
                        }
                    }
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // 按厂商获取刘海高度
                float notchHeight = 0f;
                String deviceManufacturer = Build.MANUFACTURER;
                if (deviceManufacturer.equalsIgnoreCase("huawei")) {
                    notchHeight = getNotchHeightOfHuawei(activity);
                } else if (deviceManufacturer.equalsIgnoreCase("xiaomi")) {
                    notchHeight = getNotchHeightOfXiaomi(activity);
                } else if (deviceManufacturer.equalsIgnoreCase("oppo")) {
                    notchHeight = getNotchHeightOfOppo(activity);
                } else if (deviceManufacturer.equalsIgnoreCase("vivo")) {
                    notchHeight = getNotchHeightOfVivo(activity);
                }

                // In this fallback a zero factor keeps the raw pixel value, unlike the API 28
                // branch, which then leaves the insets at 0.
                if (notchHeight > 0) {
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if(xFactor != 0) {
                            notchHeight = notchHeight / xFactor;
                        }
                        dic.put("left", notchHeight);
                        dic.put("right", notchHeight);
                    } else {
                        if (yFactor != 0) {
                            notchHeight = notchHeight / yFactor;
                        }
                        dic.put("bottom", notchHeight);
                        dic.put("top", notchHeight);
                    }
                }

            }
        }

        // HashMap does not keep key order, so the JSON key order is not fixed.
        return new JSONObject(dic).toString();
    }

    public static float getNotchHeight() {
        // Zero factors skip the division, so this returns raw pixels.
        return getNotchHeight(0f, 0f);
    }

    public static float getNotchHeight(float xFactor, float yFactor) {
        AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            Configuration config = activity.getResources().getConfiguration();
            float notchHeight = 0f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                /***
                 1、判断刘海，通过判断Android P：DisplayCutout类得到显示区域切割，仅Android9.0及其以上版本有用，需要在setContentView()之后调用才会有效果
                 2、判断厂商拿到刘海高度再做处理
                 */

                DisplayCutout cut = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (cut == null) {
                    notchHeight = 0f;
                }
                else {
                    List<Rect> rects = cut.getBoundingRects();
                    if (rects == null || rects.size() == 0) {
                        notchHeight = 0f;
                    }
                    else {
                        // The orientation decides which pair of insets is measured, so the value
                        // follows the long edge the notch sits on.
                        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // 刘海在左或者右“是一样的”，所以使用Math.max获取
                            notchHeight = Math.max(cut.getSafeInsetLeft(), cut.getSafeInsetRight());
                        } else {
                            // 刘海在下或者上“是一样的”，所以使用Math.max获取
                            notchHeight = Math.max(cut.getSafeInsetBottom(), cut.getSafeInsetTop());
                        }
                    }
                }

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below API 26 no probe is tried.
                notchHeight = 0f;
            } else {    // 按厂商获取刘海高度
                String deviceManufacturer = Build.MANUFACTURER;
                if (deviceManufacturer.equalsIgnoreCase("huawei")) {
                    notchHeight = getNotchHeightOfHuawei(activity);
                } else if (deviceManufacturer.equalsIgnoreCase("xiaomi")) {
                    notchHeight = getNotchHeightOfXiaomi(activity);
                } else if (deviceManufacturer.equalsIgnoreCase("oppo")) {
                    notchHeight = getNotchHeightOfOppo(activity);
                } else if (deviceManufacturer.equalsIgnoreCase("vivo")) {
                    notchHeight = getNotchHeightOfVivo(activity);
                }
            }

            // Division happens only for a positive height. For example, portrait, top inset 88 and
            // yFactor 2 give 44.
            if (notchHeight > 0) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (xFactor != 0) {
                        notchHeight = notchHeight / xFactor;
                    }
                } else {
                    if (yFactor != 0) {
                        System.err.println("--->>> " + notchHeight + " -> " + yFactor);
                        notchHeight = notchHeight / yFactor;
                    }
                }
            }

            return notchHeight;
        }

        return 0f;
    }

    private static int getNotchHeightOfHuawei(Context context) {
        int ret = 0;
        try {
            ClassLoader classLoader = context.getClassLoader();
            // Every failure (class or method missing, call failing, bad cast) is caught and leaves
            // ret at 0. A Throwable is swallowed without logging.
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // 判断是否有刘海屏
            boolean isHuawei = (Boolean) get.invoke(HwNotchSizeUtil);
            if(isHuawei) {
                try {
                    // 1.获取刘海尺寸：int[0]值为刘海宽度 int[1]值为刘海高度。
                    Method methodnotch = HwNotchSizeUtil.getMethod("getNotchSize");
                    ret = ((int[]) methodnotch.invoke(HwNotchSizeUtil))[1];
                    return ret;

                }catch(NoSuchMethodException e) {
                    Log.e(TAG, e.toString());

                }catch(Exception e) {
                    Log.e(TAG, e.toString());

                }

                // Reached only when getNotchSize threw, so ret is still 0.
                return ret;

            }
            else {
                return 0;
            }
        }catch(ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        }catch(NoSuchMethodException e) {
            Log.e(TAG, e.toString());
        }catch(Exception e) {
            Log.e(TAG, e.toString());
        }catch(Throwable e) {
        }

        return ret;
    }

    private static int getNotchHeightOfXiaomi(Context context) {
        int ret = 0;
        // The dimension is looked up by name in the "android" package. An id of 0 means the
        // resource is absent and the result is 0.
        int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
        if (resourceId > 0) {
            ret = context.getResources().getDimensionPixelSize(resourceId);
        }
        return ret;
    }

    private static int getNotchHeightOfOppo(Context context) {
        int ret = 0;
        PackageManager packageManager = context.getPackageManager();
        boolean isOppo = packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        if(isOppo) {
            // A fixed value is returned whenever the feature flag is present. No measurement is
            // made.
            ret = 80;
        } else {
            ret = 0;
        }
        return ret;
    }

    private static int getNotchHeightOfVivo(Context context) {
        int ret = 0;

        try {
            ClassLoader classLoader = context.getClassLoader();
            //判断是否有刘海
            Class ftFeature = classLoader.loadClass("android.util.FtFeature");
            //1、判断是否有刘海(注意：刘海当手机横着放的时候是无法判断出来的，所以在竖着放的时候获取就好)
            Method methodHasNotch = ftFeature.getMethod("isFeatureSupport", int.class);
            // The result is unboxed from Boolean. A null or non-Boolean result throws, is caught
            // below and leaves 0.
            boolean isVivo = (Boolean) methodHasNotch.invoke(ftFeature, 0x00000020);
            if(isVivo) {
                //2、获取刘海高度
                float density = context.getResources().getDisplayMetrics().density;
                // Adding 0.5 before truncating rounds to the nearest pixel. For example, density
                // 2.0 gives 54.5, which becomes 54.
                ret = (int) (27 * density + 0.5f);// 27dp
            }
        } catch(ClassNotFoundException e) {
            Log.e(TAG, e.toString());

        } catch(NoSuchMethodException e) {
            Log.e(TAG, e.toString());

        } catch(Exception e) {
            Log.e(TAG, e.toString());

        } catch(Throwable e) {

        }

        return ret;
    }

}
