// Stand-in for the Flutter engine's FlutterEngine (no Dart VM here).
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) { plugins = new PluginRegistry(context, messenger); }

    // In this stand-in the Dart executor is just the engine's messenger.
    public BinaryMessenger getDartExecutor() { return messenger; }

    public PluginRegistry getPlugins() { return plugins; }

    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
    }
}
