/*
 * Robolectric tests of the method channel as Dart uses it: token registration, placing a call,
 * in-call controls, ending the call, audio device selection and the launch intent. Each test
 * builds a fresh Dart, which launches MainActivity. Each then asserts the replies and the events
 * recorded on the event channel, along with the foreground service, wake lock and window flag that
 * a call sets up and tears down.
 */
package com.SolveRio

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.view.WindowManager
import app.voice.call.NotificationPoster
import com.norvilin.twilio_voice.twilio_android.MicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MethodChannelTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sends makeCall with connectOptions holding icon, accessToken and to; a reply is required to
     * arrive.
     */
    private fun makeCall(dart: Dart, accessToken: String = "token", to: String? = "alice", icon: String = "logo_small") =
        dart.call("makeCall", hashMapOf("connectOptions" to hashMapOf("icon" to icon, "accessToken" to accessToken, "to" to to)))!!

    /**
     * The window flag that lets the call screen show over the lock screen.
     */
    private val showsCallScreen get() = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED

    @Test
    fun registerAndUnregisterTokens() {
        val dart = Dart()
        val tokens = hashMapOf("accessToken" to "a", "deviceToken" to "d")

        assertEquals(true, dart.call("registerToken", tokens)!!.value)
        assertEquals(true, dart.call("unregisterToken", tokens)!!.value)
        assertEquals("REQUIRED_PARAMS_MISSING", dart.call("registerToken", hashMapOf("accessToken" to "a"))!!.error)
        // An empty access token is refused, and the details carry code and message in the shape
        // CallSettings.errorDetails builds.
        val refused = dart.call("registerToken", hashMapOf("accessToken" to "", "deviceToken" to "d"))!!
        assertEquals("TOKEN_REGISTRATION_FAILED", refused.error)
        assertEquals(mapOf("code" to 20101, "message" to "Invalid Access Token"), refused.details)
        assertEquals("TOKEN_UNREGISTRATION_FAILED", dart.call("unregisterToken", hashMapOf("accessToken" to "", "deviceToken" to "d"))!!.error)
    }

    @Test
    fun makeCallConnectsAndShowsTheCallScreen() {
        val dart = Dart()
        // Launching the activity has already asked for the microphone permission, and only for it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.single())

        // An icon name with no drawable still yields logo_small as the notification's small icon.
        val sid = makeCall(dart, icon = "no_such_icon").value as String

        // A call sid is CA followed by 32 lowercase hex digits.
        assertTrue(sid.matches(Regex("CA[0-9a-f]{32}")))
        assertEquals("alice", NotificationPoster.notification!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.logo_small, NotificationPoster.notification!!.smallIcon.resId)
        assertEquals(listOf("ringing", "connected"), dart.names())
        assertEquals(sid, dart.data("ringing")["callId"])
        assertEquals(sid, dart.data("connected")["callId"])
        assertEquals(MicService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Building the started service shows that it promotes itself with the very notification
        // NotificationPoster holds.
        val micService = Robolectric.buildService(MicService::class.java).create().startCommand(0, 1).get()
        assertEquals(NotificationPoster.notification, shadowOf(micService).lastForegroundNotification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(dart.activity.window.attributes.flags and showsCallScreen != 0)
    }

    @Test
    fun makeCallErrors() {
        val dart = Dart()

        assertEquals("REQUIRED_CONNECT_PARAMS_MISSING", makeCall(dart, to = null).error)
        // Leaving out icon also counts as a missing connect parameter.
        assertEquals("REQUIRED_CONNECT_PARAMS_MISSING", dart.call("makeCall", hashMapOf("connectOptions" to hashMapOf("accessToken" to "t", "to" to "a")))!!.error)
        makeCall(dart, accessToken = "")
        // A refused token ends in a connectionFailed event whose message joins the code and the
        // text, and no connected event follows.
        assertEquals("Call Error:20101, Invalid Access Token", dart.data("connectionFailed")["message"])
        assertFalse(dart.names().contains("connected"))
    }

    @Test
    fun inCallControls() {
        val dart = Dart()
        val sid = makeCall(dart).value

        // Each toggle replies with the new state: mute on, hold on, then mute off.
        assertEquals(true, dart.call("toggleMute")!!.value)
        assertEquals(true, dart.call("getMuteState")!!.value)
        assertEquals(false, dart.call("getHoldState")!!.value)
        assertEquals(true, dart.call("toggleHold")!!.value)
        assertEquals(true, dart.call("getHoldState")!!.value)
        assertEquals(false, dart.call("toggleMute")!!.value)
        // One status event per toggle, three in all.
        assertEquals(3, dart.names().count { it == "callActionsStatusChanges" })
        assertEquals(true, dart.call("pressKey", hashMapOf("digit" to "7"))!!.value)
        // Digits reach the call, which logs the sid with them.
        assertTrue(ShadowLog.getLogsForTag("Call").any { it.msg == "sendDigits $sid: 7" })
    }

    @Test
    fun endCallDisconnectsAndTearsDownTheCallScreen() {
        val dart = Dart()
        val sid = makeCall(dart).value
        shadowOf(app).clearStartedServices()

        // endCall replies with the sid of the call it ended.
        assertEquals(sid, dart.call("endCall")!!.value)
        assertEquals(sid, dart.data("disconnected")["callId"])
        assertEquals(MicService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, dart.activity.window.attributes.flags and showsCallScreen)
    }

    @Test
    fun audioDevicesByName() {
        // With audio output but no telephony, no current device is reported.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        assertNull(Dart().call("getCurrentAudioDevice")!!.value)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, false)
        // The features are changed before the second Dart is built, which starts from a cleared
        // audio manager.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val dart = Dart()
        fun types() = (dart.call("getAvailableAudioDevices")!!.value as List<*>).map { (it as Map<*, *>)["type"] }
        fun switchTo(type: Any?) {
            assertEquals(true, dart.call("switchAudioToDevice", hashMapOf("type" to type))!!.value)
            assertEquals(type, dart.device())
            assertEquals(type, dart.data("audioDeviceUpdate")["type"])
        }

        assertEquals(listOf("earpiece", "speaker"), types())
        switchTo("speaker")
        switchTo("earpiece")
        // switchAudio flips between speaker and earpiece.
        assertEquals(true, dart.call("switchAudio")!!.value)
        assertEquals("speaker", dart.device())
        dart.call("switchAudio")
        assertEquals("earpiece", dart.device())
        // A headset plug broadcast with state 1 adds the headset, which takes the earpiece's place
        // in the list.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Headset"))
        idle()
        assertEquals(listOf("headset", "speaker"), types())
        switchTo("headset")
    }

    @Test
    fun initialIntent() {
        val dart = Dart()
        assertNull(dart.call("getInitialIntent")!!.value)
        // The launch intent gives null; a VIEW intent with a URI is reported as that URI string
        // until resetInitialIntent runs.
        dart.activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("solverio://call/alice"))

        assertEquals("solverio://call/alice", dart.call("getInitialIntent")!!.value)
        assertEquals(true, dart.call("resetInitialIntent")!!.value)
        assertNull(dart.call("getInitialIntent")!!.value)
    }
}
