/*
 * Wires the call code into a Flutter engine. On engine attach it obtains the VoicePlugin and sets
 * it and the shared CallSettings as the handlers of the two channels. Each later activity attach
 * hands the current activity to the plugin. Engine attach must come first, because plugin and both
 * channels are lateinit. Engine detach unbinds both handlers, and activity detach calls
 * stopAudioSwitch.
 */
package com.norvilin.twilio_voice

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import voice.CallSettings
import voice.VoicePlugin

/**
 * Puts the call code on its channels: VoicePlugin on the method channel, CallSettings on the event
 * channel, and the activity into VoicePlugin once the engine has one.
 */
class TwilioVoicePlugin : FlutterPlugin, ActivityAware {

    private lateinit var plugin: VoicePlugin
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Built from the application context; the activity only reaches the plugin later, through
        // initialize.
        plugin = VoicePlugin.obtain(binding.applicationContext)
        methodChannel = MethodChannel(binding.binaryMessenger, "com.norvilin.twilio_voice/calls")
        methodChannel.setMethodCallHandler(plugin)
        eventChannel = EventChannel(binding.binaryMessenger, "com.norvilin.twilio_voice/events")
        eventChannel.setStreamHandler(CallSettings.instance)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        plugin.initialize(binding.activity)
    }

    /**
     * The activity recreated after a configuration change is handed over again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        plugin.initialize(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onDetachedFromActivity() {
        plugin.stopAudioSwitch()
    }
}
