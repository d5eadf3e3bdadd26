/*
 * Adds one new TwilioVoicePlugin to the engine's plugin registry, which then attaches it to that
 * engine.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine that Flutter's activity starts.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.norvilin.twilio_voice.TwilioVoicePlugin());
    }
}
