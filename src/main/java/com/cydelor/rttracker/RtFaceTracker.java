/*
 * Keeps one native face tracker for the process and forwards frame tracking to it. The first
 * getInstance call creates the handle from the context and the DetectUtils flags. reinit replaces
 * that handle with a fresh one built from the same settings. Every forwarding method checks the
 * handle first, so calls made without one do nothing, and trackFrame then returns -1. Face results
 * are exchanged through caller-owned rectangle and float arrays that are passed straight to native
 * code.
 */
package com.cydelor.rttracker;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.cydelor.mediabridgelib.detect.DetectUtils;

public class RtFaceTracker {
    private static RtFaceTracker instance = null;
    /**
     * Zero means there is no native tracker. init's result is stored as is, so a zero return turns
     * every later call into a no-op.
     */
    private long nativeHandle = 0;

    private native long init(Context context, boolean printLog, int numThread, int minFaceSize, int useFrameCount, boolean usysFaceDetect, int precisionLevel, boolean useIris);

    private native int reset(long handle);

    private native int setStability(long handle, long stability);

    private native int setTrackMode(long handle, boolean changeModeFreq);

    private native int track(long handle, byte[] frame, int width, int height,
                             int dataType, int rotateMode, Rect[] faceRect, int faceNum, float[][] headPose,
                             float[][] faceAction, float[][] lightPoints, float[][] deformPoints, float[][] skinMask,
                             boolean useUsysFaceDetect, float[][] keyMeshPoints);

    private native void unInit(long handle);

    private RtFaceTracker(Context context) {
        this.nativeHandle = this.init(context, DetectUtils.mPrintTimeLog, 3, 24, 3, DetectUtils.USYS_FACE_DETECT, DetectUtils.mPrecisionLevel, DetectUtils.ENABLE_IRIS);
    }

    /**
     * The context is used only when the instance is first created; later calls ignore it.
     */
    public synchronized static RtFaceTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (RtFaceTracker.class) {
                if (instance == null) {
                    instance = new RtFaceTracker(context);
                }
            }
        }
        return instance;
    }

    /**
     * Frees the old handle before replacing it, so the previous native tracker is not left
     * allocated. The new one gets the same fixed arguments as the constructor.
     */
    public final void reinit(Context context) {
        if (this.nativeHandle != 0) {
            this.unInit(this.nativeHandle);
        }
        this.nativeHandle = this.init(context, DetectUtils.mPrintTimeLog, 3, 24, 3, DetectUtils.USYS_FACE_DETECT, DetectUtils.mPrecisionLevel, DetectUtils.ENABLE_IRIS);
    }

    public final void resetTracking() {
        if (this.nativeHandle != 0) {
            this.reset(this.nativeHandle);
        }
    }

    public final void setStabilityLevel(long stability) {
        if (this.nativeHandle != 0) {
            if (DetectUtils.mPrintTimeLog) {
                Log.e("JNI_Tracker", "setStability " + stability);
            }
            this.setStability(this.nativeHandle, stability);
        }
    }

    /**
     * Unlike setStabilityLevel, this writes its log line even when there is no handle.
     */
    public final void setTrackingMode(boolean smoothVideo) {
        if (DetectUtils.mPrintTimeLog) {
            Log.e("JNI_Tracker", "setTrackMode " + smoothVideo);
        }
        if (this.nativeHandle != 0) {
            this.setTrackMode(this.nativeHandle, smoothVideo);
        }
    }

    public final int trackFrame(byte[] frame, int width, int height, RTDataType dataType, int rotateMode, Rect[] faceRect, int faceNum, float[][] headPose,
                                float[][] faceAction, float[][] lightPoints, float[][] deformPoints, float[][] skinMask, float[][] keyMeshPoints) {
        // dataType is sent as its integer code (NV21 1, BGR 2, GRAY 3). The DetectUtils
        // face-detect flag is read again on every call rather than taken from init.
        return this.nativeHandle != 0 ? this.track(this.nativeHandle, frame, width, height, dataType.getValue(),
                rotateMode, faceRect, faceNum, headPose, faceAction, lightPoints, deformPoints, skinMask, DetectUtils.USYS_FACE_DETECT, keyMeshPoints) : -1;
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        // The static instance field keeps the singleton reachable, so this release runs only if
        // that object becomes unreachable.
        if (this.nativeHandle != 0) {
            this.unInit(this.nativeHandle);
        }
    }

    static {
        // Both libraries load when the class initializes, before any native method can be called.
        System.loadLibrary("RtFacialOutline");
        System.loadLibrary("RtTracker");
    }

    public enum RTDataType {
        NV21(1),
        BGR(2),
        GRAY(3);

        private final int miValue;

        RTDataType(int value) {
            this.miValue = value;
        }

        public int getValue() {
            return miValue;
        }
    }
}
