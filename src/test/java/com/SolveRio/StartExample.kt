/*
 * A scripted Robolectric run: the event listener is attached before anything else, then six method
 * calls go out one at a time. Each call is followed by draining the main looper, so callbacks
 * posted during that call, and the events they raise, print right after the call that caused them
 * and before the next one is sent.
 */
package com.SolveRio

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity and plays the Dart side on its channels, printing each reply
 * and each event. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor
        // Listening first means events raised from registerToken onward are caught; the stub
        // EventChannel sets this sink as the Dart-side handler and then sends listen to whatever
        // stream handler the activity installed.
        EventChannel(messenger, "com.norvilin.twilio_voice/events").listen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event: $event")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                println("event error: $errorCode $errorMessage $errorDetails")
            override fun endOfStream() = println("events ended")
        })
        val calls = MethodChannel(messenger, "com.norvilin.twilio_voice/calls")
        fun send(method: String, arguments: Any?) {
            println("> $method $arguments")
            calls.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("reply: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("error: $errorCode $errorMessage $errorDetails")
                override fun notImplemented() = println("not implemented")
            })
            // Without this idle, work posted through a main-looper Handler, such as the Voice
            // stub's ringing and connected callbacks, would not run during the test and its events
            // would never print.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Arguments are plain maps and strings; the stub channels hand them over as objects with
        // no codec, so the handler receives these same maps.
        send("registerToken", hashMapOf("accessToken" to "access-token", "deviceToken" to "device-token"))
        send("makeCall", hashMapOf("connectOptions" to hashMapOf("icon" to "logo_small", "accessToken" to "access-token", "to" to "alice")))
        send("toggleMute", null)
        send("pressKey", hashMapOf("digit" to "5"))
        send("getAvailableAudioDevices", null)
        send("endCall", null)
    }
}
