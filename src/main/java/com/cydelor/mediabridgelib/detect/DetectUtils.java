package com.cydelor.mediabridgelib.detect;

/** Settings of the face detection that the native tracker reads when it is created or fed a frame. */
public class DetectUtils {
    public static boolean mPrintTimeLog = false;
    public static boolean USYS_FACE_DETECT = false;
    /** The level of the chosen PrecisionType. */
    public static int mPrecisionLevel = PrecisionType.MIDDLE.getLevel();
    public static boolean ENABLE_IRIS = false;
}
