package com.deepfake.facemagic

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformViewsController
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the engine for the example and the tests: sends method calls to the started activity's
 * channels, waits for their replies, and hears (and answers, as Dart would) the calls the Android side makes.
 */
class Dart(private val activity: MainActivity, private val log: (String) -> Unit = {}) {
    /** Every call the Android side made to Dart, in order: channel, method, arguments. */
    val calls = mutableListOf<Triple<String, String, Any?>>()

    /** What Dart keeps for IapStorage#putString and answers to IapStorage#getString. */
    val storage = mutableMapOf<String, String>()

    private val executor: DartExecutor = activity.flutterEngine.dartExecutor

    init {
        executor.setDartSide { channel, call, reply -> onCallFromAndroid(channel, call, reply) }
    }

    private fun onCallFromAndroid(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        calls += Triple(channel, call.method, call.arguments)
        log("Dart <- $channel ${call.method} ${show(call.arguments)}")
        when (call.method) {
            "IapStorage#getString(String)String" -> reply.success(storage[call.arguments as String])
            "IapStorage#putString(String,String)" -> {
                (call.arguments as Map<*, *>).forEach { (k, v) -> storage[k as String] = v as String }
                reply.success(null)
            }
            else -> reply.success(null)
        }
    }

    /** The reply Dart received for one call: a value, an error or notImplemented. */
    class Reply {
        var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun toString() = when {
            !done -> "(no reply yet)"
            notImplemented -> "notImplemented"
            error != null -> "error $error"
            else -> show(value)
        }
    }

    /** Sends a call and waits up to [waitMs] for its reply, running the main looper meanwhile. */
    fun call(channel: String, method: String, arguments: Any? = null, waitMs: Long = 3000): Reply {
        val reply = Reply()
        executor.dispatchFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = reply.run { done = true; value = result }
            override fun error(code: String, message: String?, details: Any?) =
                reply.run { done = true; error = "$code: $message" }
            override fun notImplemented() = reply.run { done = true; notImplemented = true }
        })
        waitFor(waitMs) { reply.done }
        return reply
    }

    /** Asks the engine for platform view [id] of [type]; [arguments] go encoded with the standard codec. */
    fun createView(type: String, id: Int, arguments: Any?): Reply {
        val params = arguments?.let { StandardMessageCodec.INSTANCE.encodeMessage(it).array() }
        return call(PlatformViewsController.CHANNEL, "create", mapOf("id" to id, "viewType" to type, "params" to params))
    }

    companion object {
        /** Runs the main looper until [done] or [waitMs] has passed. */
        fun waitFor(waitMs: Long, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + waitMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
                if (System.currentTimeMillis() > end) return false
                Thread.sleep(20)
            }
        }

        fun show(value: Any?): String = when (value) {
            null -> "null"
            is String -> "\"$value\""
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${show(it.key)}: ${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is ByteArray -> "bytes[${value.size}]"
            else -> value.toString()
        }
    }
}
