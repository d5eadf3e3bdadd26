/*
 * Builds the two system notifications for a voice call: an incoming-call alert that can open full
 * screen and offers Decline and Answer actions, and a silent ongoing-call notification with a
 * running timer. Both public builders first register the high-importance ringtone channel on
 * Android O and later, then attach a Person built from the invite and PendingIntents made by the
 * private helpers. Answer and the full-screen alert launch InboundCallActivity with different
 * actions, while Decline starts InboundCallService with ACTION_REJECT; these three carry the
 * notification id and the invite as extras. The class stores no state, so its methods can be
 * called in any order.
 */
package app.voice.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.norvilin.twilio_voice.twilio_android.InboundCallActivity
import com.norvilin.twilio_voice.twilio_android.InboundCallService
import com.twilio.voice.CallInvite

class CallNotificationFactory {

    fun buildIncomingCallNotification(
        context: Context,
        notificationId: Int,
        callInvite: CallInvite?
    ): Notification {
        // On O and later the channel is registered again on every build; below O
        // NotificationCompat ignores the channel id, so any placeholder string works there.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
        } else {
            "0"
        }

        // Falls back to "Call" when there is no invite or it has no sender; it is shown as the
        // content text under the fixed "Incoming call" title.
        val contentTitle = callInvite?.from ?: "Call"

        val incomingCallerPerson = buildCallerPerson(callInvite)

        // The full-screen intent and the Answer action share request code notificationId and the
        // same activity, but their actions differ, so the system keeps them as two separate
        // PendingIntents instead of one replacing the other.
        val notificationBuilder =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("Incoming call")
                .setContentText(contentTitle)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setAutoCancel(true)
                .setOngoing(true)
                .addPerson(incomingCallerPerson)
                .setFullScreenIntent(buildIncomingCallIntent(context, notificationId, callInvite, "ACTION_INCOMING_CALL_NOTIFICATION"), true)
                .addAction(android.R.drawable.sym_call_missed, "Decline", buildRejectIntent(context, notificationId, callInvite))
                .addAction(android.R.drawable.ic_menu_call, "Answer", buildIncomingCallIntent(context, notificationId, callInvite, "ACTION_ACCEPT"))

        return notificationBuilder.build()
    }

    /**
     * Uses PRIORITY_MIN and setSilent so this notice does not ring even though it is posted on the
     * same high-importance ringtone channel; the chronometer counts up from the notification's
     * timestamp.
     */
    fun buildOngoingCallNotification(
        context: Context,
        callInvite: CallInvite?
    ): Notification {
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
        } else {
            "0"
        }

        val contentTitle = callInvite?.from ?: "Call"

        val incomingCallerPerson = buildCallerPerson(callInvite)

        val notificationBuilder =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(contentTitle)
                .setContentText("Ongoing voice call")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .addPerson(incomingCallerPerson)
                .setUsesChronometer(true)
                .setContentIntent(buildOngoingCallIntent(context))

        return notificationBuilder.build()
    }

    /**
     * Registering an id that already exists only updates its name, not its sound, vibration or
     * importance, so changing those settings here has no effect where the channel was already
     * created.
     */
    private fun createNotificationChannel(context: Context): String {
        val channelId = "notification-channel-high-importance"
        val channelName = "Primary Voice Channel"
        val channelImportance = NotificationManager.IMPORTANCE_HIGH
        val notificationChannel =
            NotificationChannel(channelId, channelName, channelImportance)
        notificationChannel.lightColor = Color.GREEN
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        notificationChannel.enableVibration(true)

        // The default ringtone, tagged with the ring stream and voice-communication usage, is the
        // sound every notification posted on this channel plays.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setLegacyStreamType(AudioManager.STREAM_RING)
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .build()
        notificationChannel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            audioAttributes
        )

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
        return channelId
    }

    /**
     * With a null invite both key and name are null; otherwise the call SID serves as the key, so
     * each invite yields a distinct Person.
     */
    private fun buildCallerPerson(invite: CallInvite?): Person {
        val builder = Person.Builder()

        builder.apply {
            setKey(invite?.callSid)
            setName(invite?.from)
            setBot(false)
        }

        return builder.build()
    }

    /**
     * Using notificationId as the request code keeps the intents of different incoming calls
     * apart, while FLAG_UPDATE_CURRENT replaces the extras when the same id and action come again.
     */
    private fun buildIncomingCallIntent(
        context: Context,
        notificationId: Int,
        callInvite: CallInvite?,
        action: String
    ): PendingIntent {
        val intent = Intent(context, InboundCallActivity::class.java)
        intent.action = action
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        intent.putExtra("INCOMING_CALL_INVITE", callInvite)
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP reuses
        // an existing InboundCallActivity by clearing whatever sits above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        return PendingIntent.getActivity(context, notificationId, intent, intentFlags)
    }

    private fun buildOngoingCallIntent(
        context: Context
    ): PendingIntent {
        val intent = Intent(context, InboundCallActivity::class.java)
        intent.action = "ACTION_ONGOING_CALL_NOTIFICATION"

        // The fixed request code means every ongoing notification shares one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes.
        return PendingIntent.getActivity(context, 2365, intent, intentFlags)
    }

    /**
     * Goes to a Service through getService, so declining opens no screen; it shares its request
     * code with the Answer intent without clashing because the PendingIntent kind and target
     * differ.
     */
    private fun buildRejectIntent(
        context: Context,
        notificationId: Int,
        callInvite: CallInvite?,
    ): PendingIntent {
        val intent = Intent(context, InboundCallService::class.java)
        intent.action = "ACTION_REJECT"
        intent.putExtra("INCOMING_CALL_INVITE", callInvite)
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)

        return PendingIntent.getService(context, notificationId, intent, intentFlags)
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
     */
    private val intentFlags: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
}
