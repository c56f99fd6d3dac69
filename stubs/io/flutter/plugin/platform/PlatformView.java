// Stand-in for the Flutter embedding's PlatformView (the embedding is not served here): a native view that Dart
// places among its widgets.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
