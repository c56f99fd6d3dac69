package utils

import android.util.Log

/** Helpers of HairTracker. */
object HairTrackerUtils {
    /** A deflicker mode other than 0 or 1 reaches no native code: it is only logged. */
    @JvmStatic
    fun onUnsupportedDeflickerMode() {
        Log.w("HairTracker", "unsupported deflicker mode: deflicker left as it is")
    }
}
