package com.lanrovo.rttracker.detect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.cydelor.mediabridgelib.detect.DetectUtils
import com.cydelor.mediabridgelib.detect.PrecisionType
import com.cydelor.rttracker.RtFaceTracker

/**
 * Finds the faces of bitmaps with the native face tracker (RtFaceTracker). With [stillImage] every bitmap is
 * looked at afresh, with nothing carried over from the frames before it.
 */
class RtTrackDetector(private val context: Context, private val stillImage: Boolean) {
    private val tracker = RtFaceTracker.getInstance(context)
    private var logEnabled = false
    private var rotation = 0
    private var mirror = false
    private var faceCount = 0
    private var frameWidth = 0
    private val faceRect = Rect()

    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }

    /** Mode 0 finds the faces of each frame on its own; other modes follow them smoothly through a video. */
    fun setDetectMode(mode: Int) {
        tracker.setTrackingMode(mode != 0)
    }

    /** How the frame is turned, as the tracker's rotate mode. */
    fun setRotation(rotation: Int) {
        this.rotation = rotation
    }

    /** A new precision remakes the tracker, which reads it only when it is made. */
    fun setPrecisionType(type: PrecisionType) {
        if (DetectUtils.mPrecisionLevel != type.level) {
            DetectUtils.mPrecisionLevel = type.level
            tracker.reinit(context)
        }
    }

    /** The bitmaps are mirror images: face boxes are flipped left to right. */
    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun detect(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val frame = ByteArray(pixels.size * 3)
        for ((i, color) in pixels.withIndex()) {
            frame[3 * i] = color.toByte()
            frame[3 * i + 1] = (color shr 8).toByte()
            frame[3 * i + 2] = (color shr 16).toByte()
        }
        if (stillImage) tracker.resetTracking()
        val rects = arrayOf(Rect())
        faceCount = maxOf(0, tracker.trackFrame(frame, width, height, RtFaceTracker.RTDataType.BGR, rotation,
            rects, 1, null, null, null, null, null, null))
        faceRect.set(rects[0])
        frameWidth = width
        if (logEnabled) Log.d("RtTrackDetector", "$faceCount face(s) in ${width}x$height, first at $faceRect")
    }

    /** The number of faces the last detect found; it stays readable after release. */
    fun getFaceCount(): Int = faceCount

    /** The first face's box in the bitmap's pixels as left, bottom, right, top (lower left, upper right corner). */
    fun getFaceRect(): FloatArray {
        val left = if (mirror) frameWidth - faceRect.right else faceRect.left
        val right = if (mirror) frameWidth - faceRect.left else faceRect.right
        return floatArrayOf(left.toFloat(), faceRect.bottom.toFloat(), right.toFloat(), faceRect.top.toFloat())
    }

    /** Lets the shared tracker forget this detector's frames. */
    fun release() {
        tracker.resetTracking()
    }
}
