/*
 * Reacts to three intent actions. An incoming call promotes the service to the foreground with its
 * call notification, starts the shared ringtone and rebroadcasts the intent locally. A
 * cancellation stops the tone, rebroadcasts and ends the service. A reject rejects the invite,
 * stops the tone and ends without a broadcast. Because CallTonePlayer is shared, a stop in a later
 * command silences the player that an earlier command started.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.voice.call.CallNotificationFactory
import com.twilio.voice.CallInvite
import voice.CallTonePlayer

/**
 * Rings for an incoming call invite in the foreground, and passes the invite or its cancellation on
 * to an open call screen.
 */
class InboundCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "ACTION_INCOMING_CALL" -> {
                val notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0)
                val invite = intent.getParcelableExtra<CallInvite>("INCOMING_CALL_INVITE")
                startForeground(
                    notificationId,
                    CallNotificationFactory().buildIncomingCallNotification(this, notificationId, invite)
                )
                CallTonePlayer.obtain(this)?.start()
                // Intent(intent) copies the action and extras, so local receivers get the same
                // invite and notification ID.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(intent))
            }
            "ACTION_CANCEL_CALL" -> {
                CallTonePlayer.obtain(this)?.stop()
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(intent))
                end()
            }
            "ACTION_REJECT" -> {
                intent.getParcelableExtra<CallInvite>("INCOMING_CALL_INVITE")?.reject(this)
                CallTonePlayer.obtain(this)?.stop()
                end()
            }
        }
        return START_NOT_STICKY
    }

    private fun end() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
