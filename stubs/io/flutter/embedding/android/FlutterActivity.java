// Stand-in for the Flutter engine's FlutterActivity (no Dart VM here; no content view).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, engine);
        } catch (ClassNotFoundException e) {
            Log.w("FlutterActivity", "GeneratedPluginRegistrant not found; no plugins registered");
        } catch (ReflectiveOperationException e) {
            // Other reflection failures throw here, whereas Flutter's own plugin registration only
            // logs them.
            throw new RuntimeException(e);
        }
        engine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        engine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() { return engine; }
}
