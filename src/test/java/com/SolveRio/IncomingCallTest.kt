/*
 * Robolectric tests of the incoming-call path. A push message handled through the method channel
 * starts the ringing service, and the service's notification opens the call screen. The screen's
 * swipes, the notification's actions and a cancel push then decide what happens to the invite, the
 * tone and the screen. Helpers replay each step by hand: the service is built from the intent the
 * app asked to start, and the screen from the intent a notification carries.
 */
package com.SolveRio

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.voice.call.NotificationPoster
import com.norvilin.twilio_voice.twilio_android.InboundCallActivity
import com.norvilin.twilio_voice.twilio_android.InboundCallService
import com.norvilin.twilio_voice.twilio_android.MicService
import com.twilio.voice.CallInvite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import voice.CallTonePlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Actions of the local broadcasts the ringing service sends, in order.
     */
    private val broadcasts = mutableListOf<String?>()
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        // A system ringtone and matching fake media info are set so that CallTonePlayer.obtain
        // finds a URI and its prepare succeeds; MediaInfo gives a 1000 ms duration and no prepare
        // delay.
        val ringtone = Uri.parse("content://media/internal/audio/media/1")
        Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, ringtone.toString())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(1000, 0))
        dart = Dart()
        // Registered after the Dart is built, because building it clears LocalBroadcastManager's
        // instance, and a receiver on the old instance would hear nothing.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent.action) }
        }, IntentFilter("ACTION_INCOMING_CALL").apply { addAction("ACTION_CANCEL_CALL") })
    }

    /**
     * Sends handleMessage with a remote message of the given type for sid CA1 and returns the
     * reply value.
     */
    private fun push(type: String) = dart.call("handleMessage", hashMapOf("remoteMessage" to hashMapOf(
        "twi_message_type" to type, "twi_call_sid" to "CA1", "twi_from" to "bob", "twi_to" to "alice", "app_name" to "Acme")))!!.value

    /**
     * By default runs the next service the app asked to start, through create and one start
     * command, then idles.
     */
    private fun runService(intent: Intent = shadowOf(app).nextStartedService) =
        Robolectric.buildService(InboundCallService::class.java, intent).create().startCommand(0, 1).get().also { idle() }

    private fun ring(): Notification {
        push("twilio.voice.call")
        return shadowOf(runService()).lastForegroundNotification
    }

    private fun open(intent: PendingIntent) = open(shadowOf(intent).savedIntent)

    private fun open(intent: Intent) = Robolectric.buildActivity(InboundCallActivity::class.java, intent).setup().get()

    /**
     * Reads the shared tone player; obtain would build a fresh, silent one if none exists.
     */
    private val ringing get() = CallTonePlayer.obtain(app)!!.isPlaying

    private fun swipe(view: View, distance: Float) {
        // Press at x 0, then move and release at distance, so distance is the whole slide.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to distance, MotionEvent.ACTION_UP to distance)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        }
        idle()
    }

    private fun closed(screen: Activity): Boolean {
        // Lets 200 ms of delayed main-looper work run before checking whether the screen is
        // finishing.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        return screen.isFinishing
    }

    /**
     * Counts the log lines the invite writes when sid CA1 is rejected.
     */
    private fun rejects() = ShadowLog.getLogsForTag("CallInvite").count { it.msg == "reject CA1" }

    /**
     * Only the ongoing layout has a timer view.
     */
    private fun onOngoingScreen(screen: Activity) = screen.findViewById<View>(R.id.timer) != null

    @Test
    fun callPushStartsTheRingingService() {
        assertEquals(true, push("twilio.voice.call"))
        val intent = shadowOf(app).nextStartedService
        assertEquals("ACTION_INCOMING_CALL", intent.action)
        assertEquals("CA1", intent.getParcelableExtra<CallInvite>("INCOMING_CALL_INVITE")!!.callSid)
        assertTrue(intent.hasExtra("INCOMING_CALL_NOTIFICATION_ID"))

        // Any other message type is refused and starts no service.
        assertEquals(false, push("twilio.voice.other"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun ringingServiceShowsTheCallAndRings() {
        val notification = ring()

        assertEquals("Incoming call", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("bob", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(notification.fullScreenIntent)
        // Decline comes first and Answer second; later tests rely on that order through actions[0]
        // and actions[1].
        assertEquals(listOf("Decline", "Answer"), notification.actions.map { it.title })
        assertTrue(ringing)
        assertEquals(listOf("ACTION_INCOMING_CALL"), broadcasts)
    }

    @Test
    fun cancelStopsRingingAndClosesTheScreen() {
        val screen = open(ring().fullScreenIntent)

        // The cancel push is accepted and queues another service start, which runService then
        // performs.
        assertEquals(true, push("twilio.voice.cancel"))
        val service = runService()

        assertFalse(ringing)
        assertEquals("ACTION_CANCEL_CALL", broadcasts.last())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(closed(screen))
    }

    @Test
    fun declineRejectsTheInvite() {
        val service = runService(shadowOf(ring().actions[0].actionIntent).savedIntent)

        assertEquals(1, rejects())
        assertFalse(ringing)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun swipingAcceptAnswersTheCall() {
        val screen = open(ring().fullScreenIntent)
        assertEquals("bob", screen.findViewById<TextView>(R.id.caller_name)!!.text)
        assertEquals("Acme voice call", screen.findViewById<TextView>(R.id.app_name_text)!!.text)
        // Cleared so that the next started service read below is the one the accept starts.
        shadowOf(app).clearStartedServices()

        swipe(screen.findViewById<View>(R.id.btn_accept)!!, 1000f)

        assertFalse(ringing)
        assertTrue(onOngoingScreen(screen))
        assertEquals("connected", dart.names().last())
        assertNotNull(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).getNotification(2365))
        assertEquals(MicService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(R.drawable.logo_small, NotificationPoster.notification!!.smallIcon.resId)
    }

    @Test
    fun answerActionAcceptsOnOpening() {
        // Opening the Answer action's intent is enough to reach the ongoing screen, with no swipe.
        val screen = open(ring().actions[1].actionIntent)

        assertTrue(onOngoingScreen(screen))
        assertEquals("connected", dart.names().last())
    }

    @Test
    fun swipingRejectDeclinesOnceAndCloses() {
        val screen = open(ring().fullScreenIntent)
        val reject = screen.findViewById<View>(R.id.btn_reject)!!

        swipe(reject, 1000f)
        // A second swipe on the same screen must not reject again.
        swipe(reject, 1000f)

        assertEquals(1, rejects())
        assertTrue(closed(screen))
    }

    @Test
    fun shortSlideDoesNotAccept() {
        val screen = open(ring().fullScreenIntent)

        // A 10-pixel slide must not count as a swipe: the screen stays on the incoming call and
        // the tone keeps ringing.
        swipe(screen.findViewById<View>(R.id.btn_accept)!!, 10f)

        assertFalse(onOngoingScreen(screen))
        assertTrue(ringing)
    }

    @Test
    fun screenWithoutInviteCloses() {
        // An intent with no invite extra closes the screen.
        assertTrue(closed(open(Intent("ACTION_INCOMING_CALL_NOTIFICATION"))))
    }
}
