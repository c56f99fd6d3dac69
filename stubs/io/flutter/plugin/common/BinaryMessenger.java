// Stand-in for the Flutter embedding's BinaryMessenger (the embedding is not served here). The engine carries
// method calls between Dart and the platform; this stand-in carries them as values that the StandardMessageCodec
// can encode, and DartExecutor is its one implementation.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A call from the platform to Dart on {@code channel}; {@code callback} may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    /** Sets the handler of Dart's calls on {@code channel}, or removes it with null. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
