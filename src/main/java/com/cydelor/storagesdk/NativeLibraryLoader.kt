/*
 * Lets MMKV load its native library through ReLinker, using the context held by the initializer.
 */
package com.cydelor.storagesdk

import com.getkeepsafe.relinker.ReLinker
import com.tencent.mmkv.MMKV

internal class NativeLibraryLoader(private val initializer: StorageSdkInitializer) : MMKV.LibLoader {
    override fun loadLibrary(libName: String) {
        ReLinker.loadLibrary(initializer.getContext(), libName)
    }
}
