/*
 * Test helpers that stand in for the Dart side of the plugin's channels. Replies and events are
 * delivered on the main looper, so each call idles the looper before it reads its result.
 */
package com.SolveRio

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.norvilin.twilio_voice.twilio_android.AudioSwitchManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import voice.CallTonePlayer
import voice.VoicePlugin

/**
 * Runs every task queued on the main looper, so posted work and channel replies finish before the
 * asserts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Plays the Dart side in tests: launches MainActivity as the app does, records every event and
 * sends method calls. The app's and its libraries' singletons are cleared first, since one JVM runs every test.
 */
class Dart {
    // A method reply: value on success, error and details on failure, or error notImplemented.
    class Reply(val value: Any? = null, val error: String? = null, val details: Any? = null)

    val events = mutableListOf<Map<*, *>>()
    val activity: MainActivity
    private val calls: MethodChannel

    init {
        // The fields are cleared by name through reflection, so renaming any of them makes
        // construction throw NoSuchFieldException.
        val singletons = listOf(VoicePlugin::class.java to "instance", CallTonePlayer::class.java to "shared",
            LocalBroadcastManager::class.java to "mInstance")
        for (singleton in singletons) {
            singleton.first.getDeclaredField(singleton.second).apply { isAccessible = true }.set(null, null)
        }
        AudioSwitchManager.setInstance(null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor
        // The event listener is attached before any method call, so no event is missed.
        EventChannel(messenger, "com.norvilin.twilio_voice/events").listen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event as Map<*, *>) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        calls = MethodChannel(messenger, "com.norvilin.twilio_voice/calls")
    }

    fun call(method: String, arguments: Any? = null): Reply? {
        // Stays null if no result callback has run by the time the looper is idle.
        var reply: Reply? = null
        calls.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(null, errorCode, errorDetails) }
            override fun notImplemented() { reply = Reply(error = "notImplemented") }
        })
        idle()
        return reply
    }

    /** The type of the selected audio device, as getCurrentAudioDevice replies it. */
    fun device() = (call("getCurrentAudioDevice")!!.value as Map<*, *>)["type"]

    fun names() = events.map { it["event"] }

    // Data of the latest event with that name; throws when no such event has arrived.
    fun data(name: String) = events.last { it["event"] == name }["data"] as Map<*, *>
}
