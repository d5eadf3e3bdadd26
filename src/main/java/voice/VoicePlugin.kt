/*
 * Connects Flutter method-channel calls to the Twilio Voice SDK and an AudioSwitch instance, with
 * one plugin object per process handed out by obtain. initialize(activity) must run before any
 * audio or call method, because it assigns the lateinit audioSwitch and twilioManager that those
 * branches read. Push payloads enter through handleMessage: Voice.handleMessage parses them, and
 * invites and cancellations are forwarded as intents to InboundCallService. Token (un)registration
 * replies later through listener objects that hold the pending Result. Audio-device changes are
 * pushed out through eventSink, and stateCallback runs after mute, hold and speaker toggles.
 */
package voice

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.PowerManager
import android.util.Log
import app.voice.call.VoiceCallManager
import com.norvilin.twilio_voice.twilio_android.AudioSwitchManager
import com.norvilin.twilio_voice.twilio_android.InboundCallService
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class VoicePlugin private constructor(private val context: Context) :
    MethodChannel.MethodCallHandler {

    /**
     * Overwritten from the arguments on every makeCall and read only right after that assignment.
     */
    private lateinit var accessToken: String
    /**
     * Assigned only in initialize; any branch that touches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var audioSwitch: AudioSwitch
    /**
     * Shared channel that receives the audioDeviceUpdate events and builds the error details the
     * token listeners send back.
     */
    val eventSink = CallSettings.instance
    private var activity: Activity? = null
    /**
     * Invoked after the reply to toggleMute, toggleHold and switchAudio, so it sees the state
     * those calls just changed.
     */
    private var stateCallback: (() -> Unit)? = null
    /**
     * Set by initialize or by attachTwilioManager; whichever runs last is the one the
     * method-channel branches use.
     */
    lateinit var twilioManager: VoiceCallManager

    companion object {

        private var instance: VoicePlugin? = null

        /**
         * Lazy singleton: only the first call's context is kept, and later calls return that same
         * instance whatever context they pass.
         */
        fun obtain(applicationContext: Context): VoicePlugin {
            if (instance == null){
                instance = VoicePlugin(applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Deactivates before stopping. Every exception is swallowed, including the one thrown when
     * initialize never ran, so this is then a no-op.
     */
    fun stopAudioSwitch(){
        try {
            audioSwitch.deactivate()
            audioSwitch.stop()
        }catch (_: Exception){}
    }

    /**
     * Maps the channel's type names to a device. first throws NoSuchElementException when no
     * device of that kind is available, and an unrecognised name takes index 0, which throws on an
     * empty list.
     */
    private fun findAudioDevice (deviceType: String) = when (deviceType) {
        "speaker" -> audioSwitch.availableAudioDevices.first { it is AudioDevice.Speakerphone }
        "earpiece" -> audioSwitch.availableAudioDevices.first { it is AudioDevice.Earpiece }
        "headset" -> audioSwitch.availableAudioDevices.first { it is AudioDevice.WiredHeadset }
        "bluetooth" -> audioSwitch.availableAudioDevices.first { it is AudioDevice.BluetoothHeadset }
        else -> audioSwitch.availableAudioDevices[0]
    }

    /**
     * Inverse of findAudioDevice's names; any other device kind becomes "unknown", which
     * findAudioDevice would resolve to the first available device.
     */
    private fun toDeviceTypeName(device: AudioDevice) = when (device) {
        is AudioDevice.Earpiece -> "earpiece"
        is AudioDevice.Speakerphone -> "speaker"
        is AudioDevice.WiredHeadset -> "headset"
        is AudioDevice.BluetoothHeadset -> "bluetooth"
        else -> "unknown"
    }

    /**
     * Hands the cancelled invite, a parcelable extra, to InboundCallService under the cancel
     * action; the service decides what to do with it.
     */
    private fun sendCancelCallIntent(cancelledCallInvite: CancelledCallInvite, notificationId: Int) {
        val intent = Intent(context, InboundCallService::class.java).apply {
            action = "ACTION_CANCEL_CALL"
            putExtra("CANCELLED_CALL_INVITE", cancelledCallInvite)
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        }
        context.startService(intent)
    }

    /**
     * Same service route as cancellation, but with the incoming-call action and the live invite.
     */
    private fun sendIncomingCallIntent(invite: CallInvite, notificationId: Int) {
        val intent = Intent(context, InboundCallService::class.java).apply {
            action = "ACTION_INCOMING_CALL"
            putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
            putExtra("INCOMING_CALL_INVITE", invite)
        }

        context.startService(intent)
    }

    /**
     * The casts throw ClassCastException if the arguments are not a map holding a string map under
     * remoteMessage. The app name is registered before parsing, so it is recorded even for
     * payloads that turn out invalid.
     */
    private fun handleRemoteMessage(call: MethodCall, result: MethodChannel.Result) {
        val params = call.arguments as HashMap<String, Any>
        val message = params["remoteMessage"] as Map<String, String>
        AppNameRegistry.register(message["app_name"])
        //check if the message is valid
        val valid = Voice.handleMessage(context,
            message,
            object : MessageListener {
                override fun onCallInvite(callInvite: CallInvite) {
                    // toInt keeps only the low 32 bits of the millisecond clock, so the id can be
                    // negative, and two invites in the same millisecond share an id.
                    val notificationId = System.currentTimeMillis().toInt()
                    sendIncomingCallIntent(callInvite, notificationId)
                }

                override fun onCancelledCallInvite(
                    cancelledCallInvite: CancelledCallInvite,
                    callException: CallException?) {
                    // A fresh id from the clock, not the id the matching invite was sent with.
                    val notificationId = System.currentTimeMillis().toInt()
                    sendCancelCallIntent(cancelledCallInvite, notificationId)                }
            })

        // A non-Twilio payload is only logged; the channel still gets success(false) rather than
        // an error.
        if (!valid) {
            val errorMessage = "The message was not a valid Twilio Voice SDK payload: $message"
            Log.e(
                "Twillio Voice",
                errorMessage
            )
        }
        result.success(valid)
    }


    /**
     * getIdentifier returns 0 when no drawable of that name exists in the app package.
     */
    private fun hasDrawableResource(context: Context, resourceName: String): Boolean {
        val resources: Resources = context.resources
        val packageName = context.packageName

        val resourceId = resources.getIdentifier(resourceName, "drawable", packageName)

        return resourceId != 0
    }

    /**
     * Both tokens are required; if either is absent the reply is REQUIRED_PARAMS_MISSING and the
     * SDK is never called.
     */
    private fun handleTokenRequest(call: MethodCall, result: MethodChannel.Result, shouldRegisterToken: Boolean) {
        val accessToken = call.argument<String>("accessToken")
        val deviceToken = call.argument<String>("deviceToken")

        if (accessToken != null && deviceToken != null) {
            if (shouldRegisterToken) {
                registerToken(accessToken, deviceToken, result)
            } else {
                unregisterToken(accessToken, deviceToken, result)
            }
        } else {
            result.error("REQUIRED_PARAMS_MISSING", "Could not retrieve the required params from the arguments.", null)
        }
    }

    /**
     * Returns at once; the listener completes the Result when the SDK reports back.
     */
    private fun registerToken(accessToken: String, deviceToken: String, result: MethodChannel.Result) {
        val tokenRegisterListener = TokenRegisterListener(result, this)

        Voice.register(accessToken, Voice.RegistrationChannel.FCM, deviceToken, tokenRegisterListener)
    }

    private fun unregisterToken(accessToken: String, deviceToken: String, result: MethodChannel.Result) {
        val tokenUnregisterListener = TokenUnregisterListener(result, this)

        Voice.unregister(accessToken, Voice.RegistrationChannel.FCM, deviceToken, tokenUnregisterListener)
    }

    /**
     * Order matters: audioSwitch must exist before VoiceCallManager is built, because the manager
     * receives that instance.
     */
    fun initialize(activity: Activity) {
        this.activity = activity

        this.audioSwitch =
            AudioSwitchManager.Companion.getInstance().getAudioSwitch(activity.applicationContext)
        // The listener also receives the available-device list, but only a non-null selected
        // device is forwarded as an event.
        audioSwitch.start { _, selectedDevice ->
            selectedDevice?.let {
                eventSink.sendEvent(
                    "audioDeviceUpdate",
                    mapOf(
                        "name" to it.name,
                        "type" to toDeviceTypeName(it)
                    )
                )
            }
        }

        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Created here but not acquired; VoiceCallManager receives it along with the tag built
        // from the activity class name.
        val wakeLock =
            powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, activity.localClassName)

        val notificationManager: NotificationManager =
            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

       twilioManager = VoiceCallManager(
            activity,
            activity,
            wakeLock,
            audioSwitch,
            notificationManager,
            eventSink
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getCurrentAudioDevice" -> {
                // A null selection is sent as null rather than as a map.
                val selectedDevice = audioSwitch.selectedAudioDevice
                selectedDevice?.let {
                    result.success(
                        mapOf(
                            "name" to it.name,
                            "type" to toDeviceTypeName(it)
                        )
                    )
                } ?: result.success(null)
            }
            "makeCall" -> {
                try {
                    // Clears any explicit device choice before the call so AudioSwitch falls back
                    // to its automatic selection.
                    audioSwitch.selectDevice(null)
                    val params = call.arguments as HashMap<String, Any>
                    val connectOptionsParams = params["connectOptions"] as HashMap<String, Any>
                    val icon = connectOptionsParams["icon"] as String
                    // The icon name is applied only when a drawable with that name exists;
                    // otherwise the manager keeps its current default.
                    if(hasDrawableResource(context, icon)){
                        twilioManager.defaultIcon = icon
                    }
                    accessToken = connectOptionsParams["accessToken"] as String
                    val to = connectOptionsParams["to"] as String
                    // as? gives null when the params entry is absent or not a HashMap, so extra
                    // parameters are optional.
                    val extraOptions = connectOptionsParams["params"] as? HashMap<String, String>
                    audioSwitch.activate()
                    val callSid = twilioManager.connectCall(to, accessToken, extraOptions)
                    result.success(callSid)
                } catch (e: Exception) {
                    result.error("REQUIRED_CONNECT_PARAMS_MISSING", "Could not retrieve the required params from the arguments.", null)
                }
            }
            "endCall" -> {
                // Replies with whatever sid VoiceCallManager currently holds, which can be null.
                audioSwitch.deactivate()
                val callSid = twilioManager.disconnect()
                result.success(callSid)
            }
            "registerToken" -> {
                handleTokenRequest(call, result, true)
            }
            "unregisterToken" -> {
                handleTokenRequest(call, result, false)
            }
            "switchAudioToDevice" -> {
                // !! throws NullPointerException when the type argument is absent, as does a type
                // that findAudioDevice cannot find.
                val type = call.argument<String>("type")!!
                audioSwitch.selectDevice(findAudioDevice(type))
                audioSwitch.activate()
                result.success(true)
            }
            "pressKey" -> {
                val digit = call.argument<String>("digit")!!
                twilioManager.sendDigits(digit)
                result.success(true)
            }

            "getHoldState" -> result.success(twilioManager.isOnHold)
            "getMuteState" -> result.success(twilioManager.isMuted)
            "toggleMute" -> {
                // The reply carries the toggled state, and the callback runs only after it is
                // sent.
                result.success(twilioManager.toggleMute())
                stateCallback?.invoke()
            }
            "toggleHold" -> {
                result.success(twilioManager.toggleHold())
                stateCallback?.invoke()
            }
            "getInitialIntent" -> result.success(activity?.intent?.dataString)
            "handleMessage" -> {
                handleRemoteMessage(call, result)
            }

            "resetInitialIntent" -> {
                // With no activity or intent there is nothing to clear, so the branch replies true
                // and returns from onMethodCall.
                val initialIntent = activity?.intent ?: run {
                    result.success(true)
                    return
                }
                // Clearing the data makes later getInitialIntent calls return null.
                initialIntent.data = null
                result.success(true)
            }

            "getAvailableAudioDevices" -> {
                val devices = mutableListOf<Map<String, String>>()
                audioSwitch.availableAudioDevices.forEach {
                    devices.add(
                        mapOf(
                            "name" to it.name,
                            "type" to toDeviceTypeName(it)
                        )
                    )
                }
                result.success(devices)
            }
            "switchAudio" -> {
                // Toggles speaker: from any other device it selects the speaker if one is listed,
                // and activates even when none is found; from the speaker it clears the selection
                // so AudioSwitch picks again.
                if (audioSwitch.selectedAudioDevice !is AudioDevice.Speakerphone) {
                    audioSwitch.availableAudioDevices
                        .firstOrNull { it is AudioDevice.Speakerphone }
                        ?.let { audioSwitch.selectDevice(it) }
                    audioSwitch.activate()
                }else {
                    audioSwitch.selectDevice(null)
                }
                stateCallback?.invoke()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Passing null removes the callback.
     */
    fun setStateCallback(callBack: (() -> Unit)?) {
        stateCallback = callBack
    }

    /**
     * Replaces the manager that initialize created, so later channel calls go to this one.
     */
    fun attachTwilioManager(twilioManager: VoiceCallManager) {
        this.twilioManager = twilioManager
    }

    /**
     * Completes the stored Result exactly once, through whichever SDK callback fires.
     */
    class TokenRegisterListener(private val result: MethodChannel.Result, private val plugin: VoicePlugin) : RegistrationListener {

        override fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String) {
            val message = "Could not register the token to the Twilio"
            // The exception is turned into error details by the shared eventSink.
            result.error("TOKEN_REGISTRATION_FAILED", message, plugin.eventSink.errorDetails(registrationException))
        }

        override fun onRegistered(accessToken: String, fcmToken: String) {
            result.success(true)
        }
    }

    /**
     * Mirrors TokenRegisterListener for unregistration, with its own error code.
     */
    class TokenUnregisterListener(
        private val result: MethodChannel.Result, private val plugin: VoicePlugin
    ) : UnregistrationListener {
        override fun onUnregistered(accessToken: String?, fcmToken: String?) {
            result.success(true)
        }

        override fun onError(
            registrationException: RegistrationException,
            accessToken: String,
            fcmToken: String
        ) {
            val message = "Could not unregister the token to the Twilio"
            result.error("TOKEN_UNREGISTRATION_FAILED", message, plugin.eventSink.errorDetails(registrationException))
        }
    }
}
