/*
 * Checks runtime permissions for the camera and for reading or writing shared media, and asks the
 * system for any that are missing. Each request method returns true only when the permission is
 * already held. Otherwise it starts a system request and returns false, and the answer arrives
 * later in the activity's onRequestPermissionsResult with CAMERA_REQ_CODE or
 * EXTERNAL_STORAGE_REQ_CODE. Storage requests choose their permission set by Android version and
 * log a Firebase Analytics event each time a request is started.
 */
package com.melnetor.gallery.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 权限申请统一管理类.
 */
public class MorphPermissionUtil {

	// ----------------REQUEST CODE-------------------------------
	public static final int CAMERA_REQ_CODE = 1;
	/**
	 * Request code that onRequestPermissionsResult uses to tell storage replies apart from camera
	 * replies, which use code 1.
	 */
	public static final int EXTERNAL_STORAGE_REQ_CODE = 10;
	// ----------------REQUEST PERMISSION-------------------------
	/** 请求摄像头权限 */
	public static final int FLAG_REQ_PERMISSION_CAMERA = 1;
	/** 请求读写存储权限 */
	public static final int FLAG_REQ_PERMISSION_STORE = 2;
	/** 请求录音权限 */
	public static final int FLAG_REQ_PERMISSION_RECORD = 3;
	// ----------------REQUEST TO SETTINGS------------------------
	/** 进入设置界面 - 摄像头设置 */
	public static final int FLAG_REQ_SETTING_CAMERA = 4;
	/** 进入设置界面 - 存储空间设置 */
	public static final int FLAG_REQ_SETTING_STORE = 5;
	/** 进入设置界面 - 麦克风设置 */
	public static final int FLAG_REQ_SETTING_RECORD = 6;
	// -----------------------------------------------------------

	public static boolean isPermissionGranted(Activity activity, String permission) {
		// Only checks and never shows a dialog, so it can be used to read the outcome once a
		// request has been answered.
		return ContextCompat.checkSelfPermission(activity, permission)
				== PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean requestCameraPermission(Activity context) {
		// request camera permission
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// 用户已 禁用权限
			// 是否应该显示请求权限的说明
			ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA);
			ActivityCompat.requestPermissions(
					context,
					new String[] {Manifest.permission.CAMERA}, CAMERA_REQ_CODE);
			// False here means the request is pending, not denied; the caller should wait for the
			// result callback before acting.
			return false;
		} else {
			// 用户已 允许权限
			return true;
		}
	}

	@SuppressLint("MissingPermission")
	public static boolean requestExternalStoragePermission(Activity context) {
		// On Android 14 and up the request also offers READ_MEDIA_VISUAL_USER_SELECTED, but true
		// still needs both full image and video access, so a user who grants only selected photos
		// gets false and another request on the next call.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
			if ((ContextCompat.checkSelfPermission(context,
					Manifest.permission.READ_MEDIA_IMAGES)
					== PackageManager.PERMISSION_GRANTED)&& (ContextCompat.checkSelfPermission(context,
					Manifest.permission.READ_MEDIA_VIDEO)
					== PackageManager.PERMISSION_GRANTED)){
				return true;
			}else{
				ActivityCompat.requestPermissions(
						context,
						new String[] {Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO},
						EXTERNAL_STORAGE_REQ_CODE);
				FirebaseAnalytics.getInstance(context).logEvent("Target_33_Galley_34_RequestPermission",new Bundle());
				return false;
			}

		}else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
			// From Android 13 separate image and video permissions are checked, and both must be
			// held to return true.
			if ((ContextCompat.checkSelfPermission(context,
					Manifest.permission.READ_MEDIA_IMAGES)
					== PackageManager.PERMISSION_GRANTED)&& (ContextCompat.checkSelfPermission(context,
					Manifest.permission.READ_MEDIA_VIDEO)
					== PackageManager.PERMISSION_GRANTED)){
				return true;
			}else{
				ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_MEDIA_IMAGES);
				ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_MEDIA_VIDEO);
				ActivityCompat.requestPermissions(
						context,
						new String[] {Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO},
						EXTERNAL_STORAGE_REQ_CODE);
				FirebaseAnalytics.getInstance(context).logEvent("Target_33_Galley_33_RequestPermission",new Bundle());
			}
			// Reached only after the request in the else branch, because the granted case has
			// already returned true.
			return false;

		}else{
			// Below Android 13 only WRITE_EXTERNAL_STORAGE is checked and requested.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

				ActivityCompat.requestPermissions(
						context,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						EXTERNAL_STORAGE_REQ_CODE);
				FirebaseAnalytics.getInstance(context).logEvent("Target_33_Galley_RequestPermission",new Bundle());
				return false;
			}
			return true;
		}
	}
}
