// Stand-in for the Flutter engine's DartExecutor (the engine is not served here). It is the messenger between the
// platform's channels and the Dart side: whoever plays Dart (the example, a test) sets a DartSide to hear the
// platform's calls and sends Dart's calls with dispatchFromDart. Replies pass through the StandardMessageCodec.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side of the engine. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        if (dartSide == null) {
            if (callback != null) callback.notImplemented();
            return;
        }
        dartSide.onMethodCall(channel, call, callback == null ? new Reply(null) : new Reply(callback));
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Dart's call on {@code channel}: the handler set on it answers {@code reply}. */
    public void dispatchFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        Reply wire = new Reply(reply);
        try {
            handler.onMethodCall(new MethodCall(method, StandardMessageCodec.INSTANCE.copy(arguments)), wire);
        } catch (RuntimeException e) {
            wire.error("error", e.getMessage(), null);
        }
    }

    /** A reply that crosses the engine: its value is encoded, and an unsupported one becomes an error. */
    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result target;

        Reply(MethodChannel.Result target) {
            this.target = target;
        }

        @Override
        public void success(Object result) {
            Object value;
            try {
                value = StandardMessageCodec.INSTANCE.copy(result);
            } catch (IllegalArgumentException e) {
                error("error", e.getMessage(), null);
                return;
            }
            if (target != null) target.success(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (target != null) target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            if (target != null) target.notImplemented();
        }
    }
}
