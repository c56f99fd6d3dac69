/*
 * Wraps a native hair tracker behind a lazily created, process-wide instance. The first
 * detectHairMask call creates the native handle and then applies any deflicker mode set earlier.
 * Each later call tracks one frame and copies the mask and a four-value hair rectangle into Java
 * arrays that are reused between frames. The cached size and rectangle getters describe only the
 * most recent call. The handle is released when the object is finalized.
 */
package com.cydelor.rttracker;

import android.content.Context;
import android.graphics.Rect;

import utils.HairTrackerUtils;

public class HairTracker {
    private static volatile HairTracker instance;
    private long nativeHandle;
    /**
     * Holds -1 until set. Only 0 and 1 reach native code, and 0 also makes detectHairMask drop
     * rotation, orientation and the front flag.
     */
    private int deflickerMode;
    /**
     * Grown only when a frame needs more bytes than it holds, so it can be longer than maskWidth *
     * maskHeight.
     */
    private byte[] mask;
    private int maskWidth;
    private int maskHeight;
    private float[] hairRect;

    private static native void getFaceMask(long handle, byte[] mask);

    private static native void getHairRect(long handle, float[] rect);

    private static native int getMaskHeight(long handle);

    private static native int getMaskWidth(long handle);

    private static native long init(Context context);

    private static native void setDeflicker(long handle, boolean deflicker);

    private static native void track(long handle, byte[] data, int width, int height, Rect rect, int orientation, int rotateDegree, boolean front);

    private static native void uninit(long handle);

    public HairTracker() {
        nativeHandle = 0;
        deflickerMode = -1;
        mask = null;
        maskWidth = 0;
        maskHeight = 0;
        hairRect = new float[4];
    }

    public synchronized static HairTracker getInstance() {
        if (instance == null) {
            synchronized (HairTracker.class) {
                if (instance == null) {
                    instance = new HairTracker();
                }
            }
        }
        return instance;
    }

    public final float[] getHairRectArray() {
        return hairRect;
    }

    public final int getCachedMaskHeight() {
        return maskHeight;
    }

    public final int getCachedMaskWidth() {
        return maskWidth;
    }

    /**
     * The mode is stored even without a handle, so a value set before the first detection is
     * applied right after init. If it was never set, the default -1 goes to the unsupported branch
     * at that point.
     */
    public final void setDeflickerMode(int deflickerMode) {
        this.deflickerMode = deflickerMode;
        if (this.nativeHandle == 0) {
            return;
        }
        if (deflickerMode == 0 || deflickerMode == 1) {
            setDeflicker(this.nativeHandle, deflickerMode == 1);
        } else {
            HairTrackerUtils.onUnsupportedDeflickerMode();
        }
    }

    public final byte[] detectHairMask(Context context, byte[] data, int width, int height, boolean front, int orientation, Rect rect) {
        int degree;
        if (this.nativeHandle == 0) {
            this.nativeHandle = init(context);
            setDeflickerMode(this.deflickerMode);
        }
        // Clearing needs an existing mask; while no mask exists yet, a null rect still goes to
        // native tracking below. The same array is returned, so callers see zeros over the last
        // frame's area.
        if (rect == null && mask != null) {
            // No face region: clear the previous mask and hair rect
            int size = maskWidth * maskHeight;
            for (int i = 0; i < size; i++) {
                mask[i] = 0;
            }
            for (int i = 0; i < hairRect.length; i++) {
                hairRect[i] = 0;
            }
        } else {
            if (deflickerMode == 0) {
                degree = 0;
                orientation = 0;
                front = false;
            } else {
                // For example, a front camera frame passes 270 and a back camera frame passes 90,
                // and the caller's orientation is kept.
                degree = front ? 270 : 90;
            }
            track(nativeHandle, data, width, height, rect, orientation, degree, front);
            maskWidth = getMaskWidth(nativeHandle);
            maskHeight = getMaskHeight(nativeHandle);
            // The size is read after track so it matches this frame's output. For example, a 256 x
            // 256 mask needs 65536 bytes.
            int size = this.maskHeight * this.maskWidth;
            getHairRect(this.nativeHandle, this.hairRect);
            if (this.mask == null || this.mask.length < size) {
                this.mask = new byte[size];
            }
            getFaceMask(this.nativeHandle, this.mask);
        }
        return this.mask;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        // Release happens only here, so the native tracker lives as long as the Java object does.
        if (this.nativeHandle != 0) {
            uninit(this.nativeHandle);
        }
    }

    static {
        // Loaded when the class initializes, before any native method can be called.
        System.loadLibrary("HairTracker");
    }
}
