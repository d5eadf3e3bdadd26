/*
 * Robolectric tests of the ongoing-call screen. Each test answers an invite by opening the call
 * activity with ACTION_ACCEPT. It then clicks the screen's buttons and checks both what the Dart
 * side reads back over the method channel and how the buttons look. Whether the device reports
 * telephony decides if the audio button toggles between two devices or opens a chooser.
 */
package com.SolveRio

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvilin.twilio_voice.twilio_android.InboundCallActivity
import com.norvilin.twilio_voice.twilio_android.MicService
import com.norvilin.twilio_voice.ui.KeyboardView
import com.twilio.voice.CallInvite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OngoingCallTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: Dart
    private lateinit var screen: Activity
    private lateinit var screenController: ActivityController<InboundCallActivity>

    /** Accepts an incoming call from bob as the notification's Answer action does. */
    private fun answer(telephony: Boolean = true) {
        // Set before the Dart and the screen are built, so both start with this feature in place.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony)
        dart = Dart()
        // The invite is built directly rather than from a push, so no ringing service runs.
        val answer = Intent(app, InboundCallActivity::class.java).setAction("ACTION_ACCEPT")
            .putExtra("INCOMING_CALL_INVITE", CallInvite("CA1", "bob", "alice"))
        screenController = Robolectric.buildActivity(InboundCallActivity::class.java, answer).setup()
        screen = screenController.get()
        idle()
    }

    private fun click(id: Int) {
        screen.findViewById<View>(id)!!.performClick()
        idle()
    }

    /**
     * The resource ID that the given ImageView part of a button was created from.
     */
    private fun image(button: Int, part: Int) = shadowOf(screen.findViewById<View>(button)!!.findViewById<ImageView>(part)!!.drawable).createdFromResId

    /**
     * The icon's default tint color.
     */
    private fun tint(button: Int) = screen.findViewById<View>(button)!!.findViewById<ImageView>(R.id.action_icon)!!.imageTintList!!.defaultColor

    private fun assertLook(button: Int, color: Int, background: Int) {
        assertEquals(app.getColor(color), tint(button))
        assertEquals(background, image(button, R.id.action_background))
    }

    /**
     * Calls a method and returns its reply value; for the toggles this also changes the state.
     */
    private fun state(method: String) = dart.call(method)!!.value

    @Test
    fun showsCallerAndRunningTimer() {
        answer()

        assertEquals("bob", screen.findViewById<TextView>(R.id.caller_name)!!.text)
        // Robolectric leaves the window's visibility at GONE, which holds a Chronometer's ticks.
        screen.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
        // 2500 ms of looper time shows as 00:02, since the timer counts whole seconds.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertEquals("00:02", screen.findViewById<TextView>(R.id.timer)!!.text)
    }

    @Test
    fun holdAndMuteToggleTheCallAndTheirButtons() {
        answer()

        click(R.id.hold_button)
        assertEquals(true, state("getHoldState"))
        assertEquals(R.drawable.hold_active_icon, image(R.id.hold_button, R.id.action_icon))
        click(R.id.mute_button)
        assertEquals(true, state("getMuteState"))
        assertLook(R.id.mute_button, R.color.active_tint, R.drawable.active_background)

        // Toggling over the channel also updates the buttons, not only clicks on them.
        assertEquals(false, state("toggleMute"))
        assertLook(R.id.mute_button, R.color.default_tint, R.drawable.inactive_background)
        assertEquals(false, state("toggleHold"))
        assertEquals(R.drawable.hold_icon, image(R.id.hold_button, R.id.action_icon))
    }

    @Test
    fun keypadShowsAndSendsDigits() {
        answer()
        val keypad = screen.findViewById<KeyboardView>(R.id.keypad)!!
        val display = keypad.findViewById<TextView>(R.id.keypad_display)!!

        // Clicked without idling: the keypad is shown and its animation set at once.
        screen.findViewById<View>(R.id.keypad_button)!!.performClick()
        assertEquals(View.VISIBLE, keypad.visibility)
        assertNotNull(keypad.animation)
        click(R.id.key_5)
        click(R.id.key_pound)
        // Clicking the display itself adds no digit; only keys 5 and # appear.
        keypad.onClick(display)
        assertEquals("5#", display.text.toString())
        // Each key press sends its digit on its own.
        assertEquals(listOf("sendDigits CA1: 5", "sendDigits CA1: #"), ShadowLog.getLogsForTag("Call").map { it.msg })
        click(R.id.keypad_button)
        assertEquals(View.GONE, keypad.visibility)
    }

    @Test
    fun audioButtonTogglesBetweenTwoDevices() {
        answer()
        // With telephony the call starts on the earpiece.
        assertEquals("earpiece", dart.device())

        click(R.id.audio_button)
        assertEquals("speaker", dart.device())
        assertLook(R.id.audio_button, R.color.active_tint, R.drawable.active_background)
        click(R.id.audio_button)
        assertEquals("earpiece", dart.device())
        assertLook(R.id.audio_button, R.color.default_tint, R.drawable.inactive_background)
    }

    @Test
    fun audioButtonOpensTheChooserOtherwise() {
        answer(telephony = false)

        // Without telephony the button opens a chooser dialog, whose first item is the speaker.
        click(R.id.audio_button)
        val chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Select audio device", chooser.title)
        chooser.clickOnItem(0)
        idle()
        assertEquals("speaker", dart.device())
        assertLook(R.id.audio_button, R.color.active_tint, R.drawable.active_background)
    }

    @Test
    fun endButtonEndsTheCall() {
        answer()

        // Drains the stopped services left from setup, so the later read sees only the stop the
        // end button causes.
        while (shadowOf(app).nextStoppedService != null) continue
        click(R.id.end_button)

        assertEquals("disconnected", dart.names().last())
        assertEquals(MicService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The screen is expected to be finishing within 200 ms of looper time.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertTrue(screen.isFinishing)
        screenController.destroy()
        // After the screen is destroyed, toggleMute still replies, with false.
        assertEquals(false, state("toggleMute"))
    }
}
