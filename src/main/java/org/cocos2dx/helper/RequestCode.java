/*
 * Distinct request codes that tie permission and activity results back to the code that asked;
 * permission codes and image-pick codes sit in separate ranges.
 */
package org.cocos2dx.helper;

public class RequestCode
{
	public static final int PERMISSION_CAMERA = 251001;
	public static final int PERMISSION_SAVE_PICTURE_TO_GALLERY = 251002;
	public static final int PERMISSION_SCRIPT_REQUEST = 251999;
	public static final int PICKFILE_IMAGE_FROM_GALLERY = 252001;
	public static final int PICKFILE_IMAGE_FROM_CAMERA = 252002;
	public static final int PICKFILE_IMAGE_CROP = 252003;
}
