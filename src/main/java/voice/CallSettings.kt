/*
 * Pushes named events from native code to Dart through whichever sink the single shared instance
 * last received. The plugin installs that instance as the event channel's handler.
 */
package voice

import com.twilio.voice.CallException
import com.twilio.voice.RegistrationException
import io.flutter.plugin.common.EventChannel

/**
 * The event stream to the Dart side. Each event is a map of its name, its data and, with an error,
 * the error's details. Events sent while nobody listens are dropped.
 */
class CallSettings : EventChannel.StreamHandler {

    private var events: EventChannel.EventSink? = null

    companion object {
        val instance = CallSettings()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only one sink is kept; a new listener replaces the previous one.
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    fun sendEvent(name: String, data: Map<String, Any>?, error: Exception? = null) {
        val event = mutableMapOf<String, Any?>("event" to name, "data" to data)
        // The error key appears only when an exception is given.
        error?.let { event["error"] = errorDetails(it) }
        events?.success(event)
    }

    /**
     * The code of a Twilio exception (null for any other) and its message.
     */
    fun errorDetails(exception: Exception): Map<String, Any?> {
        // An IllegalStateException with message x gives code null and message x.
        val code = when (exception) {
            is CallException -> exception.errorCode
            is RegistrationException -> exception.errorCode
            else -> null
        }
        return mapOf("code" to code, "message" to exception.message)
    }
}
