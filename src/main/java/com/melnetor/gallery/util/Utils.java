/*
 * Gallery helpers for deleting images or videos by file path, running that work off the main
 * thread behind a modal loading dialog, detecting right-to-left layout, and building intents to
 * pick an image or take a photo. deleteImage and deleteVideo each build a Runnable that removes
 * the MediaStore rows matching the paths and then the files. They hand it to startBackgroundJob,
 * which shows the dialog, runs the job on the thread pool and dismisses the dialog in onSuccess.
 */
package com.melnetor.gallery.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.cydelor.common.utils.FileUtil;
import com.cydelor.gallery.R;

import java.io.File;
import java.util.Locale;

import threadpool.ThreadPoolManager;
import threadpool.task.BackgroundTask;

public class Utils {

    /**
     * 删除图片
     *
     * @param paths    图片路径
     */
    public static void deleteImage(final Activity activity, String[] paths) {
        final String[] paths_again = paths;
        final Runnable job = new Runnable() {
            @Override
            public void run() {
                // The null check runs on the worker thread, after the dialog is already showing,
                // so a null array just ends the job without deleting anything.
                if (paths_again == null) return;
                String where = MediaStore.Images.Media.DATA + " =?";
                int del_num = paths_again.length;
                // The where clause needs one placeholder per path. For three paths the loop
                // appends ",?" twice to "in(?", giving "in(?,?,?)", filled in order by the paths
                // passed as selection args. A single path uses "=?".
                if (del_num > 1) {
                    where = MediaStore.Images.Media.DATA + " in(?";
                    for (int i = del_num - 1; i > 0; --i)
                        where += ",?";
                    where += ")";
                }
                // size is the number of MediaStore rows removed and does not reflect the file
                // deletions below.
                int size = activity.getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
                        paths_again);
                // The try wraps the whole loop, so an exception on one path stops the remaining
                // deletes. File.delete reports failure by returning false, and that result is
                // ignored.
                try {
                    for (String path : paths_again) {
                        File file = new File(path);
                        file.delete();
                    }
                } catch (Exception e) {
                }
                Log.e("del", "StorageUtil.Class deleteImage deleteImage.size=" + size);
            }
        };
        startBackgroundJob(activity, job, new Handler(activity.getMainLooper()));
    }

    /**
     * 删除视频
     *
     * @param paths    视频路径
     */
    public static void deleteVideo(final Activity activity, String[] paths) {
        final String[] paths_again = paths;
        final Runnable job = new Runnable() {
            @Override
            public void run() {
                if (paths_again == null) return;
                String where = MediaStore.Video.Media.DATA + " =?";
                int del_num = paths_again.length;
                // Builds the placeholders the same way as deleteImage, but against the video
                // table.
                if (del_num > 1) {
                    where = MediaStore.Video.Media.DATA + " in(?";
                    for (int i = del_num - 1; i > 0; --i)
                        where += ",?";
                    where += ")";
                }
                int size = activity.getContentResolver().delete(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where,
                        paths_again);
                try {
                    for (String path : paths_again) {
                        // Files are removed through FileUtil here rather than File.delete; as in
                        // deleteImage, one exception ends the loop.
                        FileUtil.deleteFile(path);
                    }
                } catch (Exception e) {
                }
                Log.e("del", "StorageUtil.Class deleteVideo deleteVideo.size=" + size);
            }
        };
        startBackgroundJob(activity, job, new Handler(activity.getMainLooper()));
    }


    /**
     * 启动后台进程
     */
    public static void startBackgroundJob(final Activity activity, final Runnable job,
                                          Handler handler) {

        try {
            // The dialog is created and shown on the calling thread, so this method has to be
            // called from the main thread.
            final Dialog dialog = new Dialog(activity, R.style.Theme_dialog);
            dialog.setContentView(R.layout.commonui_loading_progress);
            // Not cancelable, so the user cannot close it while the job runs.
            dialog.setCancelable(false);
            dialog.show();
            ThreadPoolManager.execute(new BackgroundTask<Void>("startBackgroundJob", 2) {
                @Override
                public void run() throws Exception {
                    job.run();
                }

                @Override
                public void onSuccess(Void result) {
                    // Skipped when the activity is finishing or destroyed, because its window may
                    // already be gone.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (dialog.getWindow() != null && dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * RTL布局语言支持
     */
    public static boolean isRtlSupported() {
        // Always true, so isRtlLayout depends on the language check alone.
        return true;
    }

    public static boolean isRtlLayout() {
        return isRtlLanguage() && isRtlSupported();
    }

    /**
     * 是否为阿拉伯语言
     */
    public static boolean isRtlLanguage() {
        String currentLanguage = Locale.getDefault().getLanguage();
        // Compares the locale's language code, so only "ar" gives true.
        return currentLanguage.equalsIgnoreCase("ar");
    }

    /**
     * 获取Intent
     *
     * @param type 相机或相册
     * @return intent
     */
    public static Intent getIntent(TYPE type) {
        Intent intent = null;
        // A null type throws NullPointerException at the switch; for a non-null type each enum
        // case sets the intent.
        switch (type) {
            case GALLERY:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                break;
            case CAMERA:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The output path is DCIM/Camera/IMG_<seconds>.jpg, with seconds from integer
                // division of epoch milliseconds. For example, 12345678 ms gives IMG_12345.jpg, so
                // two captures in the same second share a name.
                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera/IMG_" + System.currentTimeMillis() / 1000 + ".jpg");
                // This overload always passes a file URI to the camera, whatever the Android
                // version.
                Uri uri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                break;
        }
        return intent;
    }

    /**
     * 获取Intent
     *
     * @param type 相机或相册
     * @return intent
     */
    public static Intent getIntent(Context context, TYPE type) {
        Intent intent = null;
        switch (type) {
            case GALLERY:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                break;
            case CAMERA:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera/IMG_" + System.currentTimeMillis() / 1000 + ".jpg");
                Uri uri;
                int version = Build.VERSION.SDK_INT;
                // Below Android 7 a file URI is passed directly. From 7 on, a MediaStore row
                // holding the target path is inserted first and its content URI is passed to the
                // camera.
                if (version < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                } else {
                    //为了兼容7.0爆出FileUriExposedException异常问题
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());//将创建的文件路径存起来
                    // The inserted row exists from this point on, whether or not a photo is taken.
                    uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                break;
        }
        return intent;
    }

    /**
     * Selects which intent getIntent builds: a content picker for images or a camera capture.
     */
    public enum TYPE {
        /**
         * 相册
         */
        GALLERY,
        /**
         * 相机
         */
        CAMERA
    }

}
