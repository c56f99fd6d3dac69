/*
 * Holds the app context and one lazily created setup object that initializes MMKV under the app's
 * files directory. setContext must be called before initialize. A non-empty rootDir is what marks
 * success.
 */
package com.cydelor.storagesdk

import android.content.Context
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import kotlin.LazyThreadSafetyMode

class StorageSdkInitializer private constructor() {

    private var appContext: Context? = null

    @Volatile
    private var rootDir: String? = null

    fun getContext(): Context? {
        return appContext
    }

    fun setContext(context: Context) {
        appContext = context
    }

    fun isInitialized(): Boolean {
        return !rootDir.isNullOrEmpty()
    }

    fun initialize(callback: (Boolean) -> Unit) {
        val context = appContext
        if (context != null) {
            synchronized(this) {
                // Stores the application context so the kept reference is not tied to a
                // shorter-lived component.
                appContext = context.applicationContext
                // Checked again inside the lock so that concurrent callers run MMKV setup only
                // once.
                if (rootDir.isNullOrEmpty()) {
                    val rootDir = context.filesDir.absolutePath + "/mmkv"
                    try {
                        MMKV.initialize(rootDir, NativeLibraryLoader(this), MMKVLogLevel.LevelInfo)
                        this@StorageSdkInitializer.rootDir = rootDir
                    } catch (e: Exception) {
                        try {
                            // As a fallback, MMKV picks its default directory from the context,
                            // and the root dir it returns becomes the success marker.
                            this@StorageSdkInitializer.rootDir = MMKV.initialize(appContext)
                        } catch (e: UnsatisfiedLinkError) {
                            // leave uninitialized when the native library can't be loaded
                        }
                    }
                }
            }
            callback(isInitialized())
        } else {
            callback(false)
        }
    }

    companion object {
        val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StorageSdkInitializer() }

        val instance: StorageSdkInitializer by instanceLazy
    }

}
