// Stand-in for the Flutter embedding's PlatformViewRegistry (the embedding is not served here).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Registers the factory of a view type; false when the type already has one. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
