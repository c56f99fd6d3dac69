/*
 * Sends storage reads and writes to Dart over the MethodChannel instead of running the inherited
 * DefaultStorage code, launching each call on the main thread. Reads are asynchronous, so callBack
 * runs only once Dart replies.
 */
package io.flutter.plugins.inapppurchase

import android.content.Context
import com.android.library.common.billinglib.DefaultStorage
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class IapStorageCallToFlutter(val channel: MethodChannel, context: Context) : DefaultStorage(context) {
    override fun getString(key: String?, defValue: String?, callBack: (value: String) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            channel.invokeMethod(
                "IapStorage#getString(String)String", key,
                object : MethodChannel.Result {
                    // Every failure path yields an empty string, so callers cannot tell a missing
                    // key from an error or an unimplemented handler.
                    override fun error(
                        errorCode: String, errorMessage: String?, errorDetails: Any?
                    ) {
                        callBack("")
                    }

                    override fun notImplemented() {
                        callBack("")
                    }

                    override fun success(result: Any?) {
                        callBack(result as String? ?: "")
                    }
                })
        }
    }

    override fun putString(key: String?, value: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            // A null or empty key or value drops the write silently. Otherwise a one-entry map is
            // sent, so "k","v" becomes {k: v}.
            if (!key.isNullOrEmpty() && !value.isNullOrEmpty()) {
                channel.invokeMethod(
                    "IapStorage#putString(String,String)", mutableMapOf(key!! to value!!)
                )
            }
        }
    }
}
