/*
 * Checks whether a picture contains a face and, when asked, replaces the picture with a crop
 * around that face. hasFace loads a downsampled bitmap, runs an RtTrackDetector on it, and keeps a
 * JPEG copy of the full bitmap next to the source under a "_org" name, shrinking its quality until
 * it fits in 1 MB. It then grows the detected face box, clamps it to the bitmap, trims the crop to
 * multiples of 16 and writes it over the original path. The Flutter method "isCheckImageFace"
 * calls this with the default crop flag.
 */
package com.lanrovo.face_ai.flutter_plugin_entry

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import com.lanrovo.rttracker.detect.RtTrackDetector
import com.cydelor.common.utils.bitmap.BitmapHelper
import com.cydelor.mediabridgelib.detect.DetectUtils
import com.cydelor.mediabridgelib.detect.PrecisionType
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class FaceCheckHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    companion object FaceImageHelper {
        @JvmOverloads
        fun hasFace(
            context: Context,
            imagePath: String,
            crop_face_img: Boolean = true
        ): Boolean {
            println("currentImagePath $imagePath startTracking...")
            var hasFace = false
            DetectUtils.mPrintTimeLog = false
            // A new detector is built and configured on every call and released before returning,
            // so no detector state is carried between images.
            val detector = RtTrackDetector(context, true)
            detector.setLogEnabled(false)
            detector.setDetectMode(0)
            detector.setRotation(0)
            detector.setPrecisionType(PrecisionType.MIDDLE)
            detector.setMirror(false)
            // Both sides are capped near 1080, so the face box and every crop below are in this
            // bitmap's pixels, not the file's.
            var bitmap = BitmapHelper.loadDownSampleBitmap(imagePath, 1080, 1080)
            if (bitmap != null) {
                detector.detect(bitmap)
                if (crop_face_img) {
                    // Cropping and saving happen only when at least one face is found; an image
                    // with no face is left on disk unchanged.
                    if (detector.getFaceCount() > 0) {
                        // 剪切的是原图
                        val file = File(imagePath)
                        val filename = file.name
                        // Base name up to the first dot, e.g. "a.b.jpg" gives "a"; a name without a dot is whole.
                        val orgImgName = filename.substringBefore(".")
                        // Only the file name gets the suffix, e.g. /x/photo/photo.jpg becomes /x/photo/photo_org.jpg.
                        val orgFilePath = File(file.parentFile, filename.replaceFirst(orgImgName, "${orgImgName}_org")).path

                        // 保存原始图以供剪切
                        val bmpWidth = bitmap.width / 16 * 16
                        // Both sides are rounded down to a multiple of 16, e.g. 1080x810 becomes
                        // 1072x800.
                        val bmpHeight = bitmap.height / 16 * 16
                        var dstBmp = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight)
                        // createBitmap can hand back the same object when the region covers the
                        // whole source, so the source is recycled only when a new bitmap was made.
                        if (dstBmp != null && dstBmp !== bitmap) {
                            bitmap.recycle()
                            bitmap = dstBmp
                        }
                        //逐步降低质量，直到不超过1M
                        var quality = 90
                        // Attempts run at quality 90, 80, down to 20, eight in all; if the file is
                        // still over 1 MB after the 20 attempt, the loop ends and that file stays.
                        while (quality > 10) {
                            saveJpeg(bitmap, orgFilePath, quality)
                            quality -= 10
                            val newFile = File(orgFilePath)
                            if (newFile.length() <= 1048576L) {
                                break
                            }
                        }
                        println("orgFilePath $orgFilePath")

                        // crop face
                        val faceBox = detector.getFaceRect()


                        //根据detect结果构造人脸rect
                        val faceRect = RectF(
                            faceBox[0],
                            faceBox[3],
                            faceBox[2],
                            faceBox[1]
                        )

                        //根据当前人脸rect向四周各扩充一倍宽高
                        val expandWidth: Float = faceRect.width() * 1
                        val expandHeight: Float = faceRect.height() * 1
                        // The RectF indexed set writes left, top, right, bottom in one step,
                        // widening the box by its own width and height on each side; a 100-wide
                        // box at left 200 becomes 100 to 400.
                        faceRect[faceRect.left - expandWidth, faceRect.top - expandHeight, faceRect.right + expandWidth] =
                            faceRect.bottom + expandHeight
                        // Clamping keeps the crop inside the bitmap, since createBitmap rejects
                        // regions that fall outside it.
                        if (faceRect.left < 0) faceRect.left = 0f
                        if (faceRect.top < 0) faceRect.top = 0f
                        if (faceRect.right > bitmap.width) faceRect.right =
                            bitmap.width.toFloat()
                        if (faceRect.bottom > bitmap.height) faceRect.bottom =
                            bitmap.height.toFloat()
                        var resultBitmap = Bitmap.createBitmap(
                            bitmap,
                            faceRect.left.toInt(),
                            faceRect.top.toInt(),
                            faceRect.width().toInt(),
                            faceRect.height().toInt()
                        )
                        // 宽高需为16的整数
                        val cropWidth = resultBitmap.width / 16 * 16
                        // The crop gets the same multiple-of-16 trim as the saved full image, e.g.
                        // 310x250 becomes 304x240.
                        val cropHeight = resultBitmap.height / 16 * 16
                        dstBmp =
                            Bitmap.createBitmap(resultBitmap, 0, 0, cropWidth, cropHeight)
                        if (dstBmp != null && dstBmp !== resultBitmap) {
                            resultBitmap.recycle()
                            resultBitmap = dstBmp
                        }
                        // The crop replaces the file at imagePath, so callers find the face crop
                        // at the original path and the full picture at the "_org" path.
                        BitmapHelper.saveFile(resultBitmap, imagePath)
                        if (resultBitmap !== bitmap) {
                            resultBitmap.recycle()
                        }
                    }
                }


                if (!bitmap.isRecycled) bitmap.recycle()
                detector.release()
                println("currentImagePath $imagePath faceCount = ${detector.getFaceCount()}")
                // The answer comes only from the detector's face count, so it is the same whether
                // or not cropping ran.
                if (detector.getFaceCount() < 1) {
                    hasFace = false
                } else {
                    hasFace = true
                }
            } else {
                // If the image cannot be loaded, the detector is still released and the method
                // returns false.
                detector.release()
            }

            return hasFace
        }

        /**
         * Returns true once the stream is written and closed, and false when the file cannot be
         * opened or written.
         */
        fun saveJpeg(bitmap: Bitmap, name: String, quality: Int): Boolean {
            val file = File(name)
            try {
                // use closes the stream on a failed write too
                FileOutputStream(file).use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                    stream.flush()
                }
                return true
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return false
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "isCheckImageFace") {
            // The call's argument must be the image path itself; any other argument type makes
            // this cast throw.
            val imagePath = call.arguments as String
            result.success(FaceImageHelper.hasFace(context, imagePath))
        } else {
            result.notImplemented()
        }
    }
}
