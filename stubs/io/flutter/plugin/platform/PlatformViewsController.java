// Stand-in for the Flutter engine's PlatformViewsController (the engine is not served here). It keeps the view
// factories and answers Dart's calls on the "flutter/platform_views" channel: "create" {id, viewType, params: the
// creation arguments encoded with the factory's codec} adds the factory's view to the activity's Flutter view,
// "dispose" {id} removes and disposes it.
package io.flutter.plugin.platform;

import android.view.ViewGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    public static final String CHANNEL = "flutter/platform_views";

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private ViewGroup flutterView;

    public PlatformViewsController(BinaryMessenger messenger) {
        messenger.setMessageHandler(CHANNEL, this::onMethodCall);
    }

    public PlatformViewRegistry getRegistry() {
        return this;
    }

    /** The view that holds the platform views. */
    public void attachToView(ViewGroup flutterView) {
        this.flutterView = flutterView;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Integer id = call.argument("id");
        switch (call.method) {
            case "create": {
                String viewType = call.argument("viewType");
                PlatformViewFactory factory = factories.get(viewType);
                if (factory == null || views.containsKey(id)) {
                    result.error("error", "Cannot create platform view " + id + " of type " + viewType, null);
                    return;
                }
                byte[] params = call.argument("params");
                Object args = params == null ? null : factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(params));
                PlatformView view = factory.create(flutterView.getContext(), id, args);
                views.put(id, view);
                flutterView.addView(view.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                result.success(id);
                return;
            }
            case "dispose": {
                PlatformView view = views.remove(id);
                if (view == null) {
                    result.error("error", "No platform view " + id, null);
                    return;
                }
                flutterView.removeView(view.getView());
                view.dispose();
                result.success(null);
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
