/*
 * Wraps a CallManager with the notification and permission setup an active voice call needs.
 * Construction registers a default-importance channel, asks the activity for RECORD_AUDIO if it is
 * not granted, and only then creates the CallManager from the injected wake lock, audio switch and
 * listener. placeCall and connectCall post an outbound-call notification through
 * NotificationPoster before handing the call to CallManager; the other methods and properties
 * forward straight to it. That notification reopens the hosting activity and looks up its small
 * icon by the drawable name held in defaultIcon.
 */
package app.voice.call

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.norvilin.twilio_voice.twilio_android.CallManager
import com.twilio.audioswitch.AudioSwitch
import com.twilio.voice.CallInvite
import voice.CallSettings

class VoiceCallManager(
    private val context: Context,
    private var activity: Activity,
    wakeLock: PowerManager.WakeLock,
    audioSwitch: AudioSwitch,
    notificationManager: NotificationManager,
    baseListener: CallSettings
) {

    private val logTag: String = "VoiceActivity"

    private val permissionsRequestCode = 1
    private var notificationManager: NotificationManager
    /**
     * Resolves to "VoiceActivity/NOTIFICATION_CHANNEL_ID"; the same id is used both to create the
     * channel and to build outbound notifications.
     */
    private val channelId = logTag + "/NOTIFICATION_CHANNEL_ID"

    private var connectionManager: CallManager
    /*
     * Default icon string drawable
     */
    var defaultIcon: String = "logo_small"

    /**
     * notificationManager must be assigned before createNotificationChannel runs, because that
     * method reads it.
     */
    init {
        this.notificationManager = notificationManager
        createNotificationChannel()
        // The request is asynchronous: its result goes to the activity's
        // onRequestPermissionsResult with permissionsRequestCode, and construction carries on
        // without waiting.
        requestMissingPermissions()
        connectionManager =
            CallManager(context, activity, wakeLock, audioSwitch, baseListener)
    }

    private fun buildOutboundCallNotification(name: String): Notification {
        val intent = Intent(context, activity.javaClass)
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of starting
        // a new one.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

        val pendingIntent: PendingIntent

        // Request code 0 with the same intent means every outbound notification reuses one
        // PendingIntent; FLAG_IMMUTABLE needs API 23, so older versions pass no flags.
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(activity, 0, intent, 0)
        }

        return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getIconResourceId(context, defaultIcon))
                .setContentTitle(name)
                .setContentText("Outbound call")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setUsesChronometer(true)
                .build()
    }

    private fun requestMissingPermissions() {
        val missingPermissions: MutableList<String> = ArrayList()
        // Collecting every denied permission first lets a single request dialog cover them all.
        for (permission in arrayOf(Manifest.permission.RECORD_AUDIO)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }
        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), permissionsRequestCode)
        }
    }

    private fun createNotificationChannel() {

        // Below O there are no channels, and NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val callInviteChannel = NotificationChannel(channelId, "notification_channel", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(callInviteChannel)
        }
    }

    /*
     * Get an resource ID for a drawable resource. Returns 0 on failure
     */
    private fun getIconResourceId(context: Context, str: String): Int {
        return context.resources.getIdentifier(str, "drawable", context.packageName)
    }

    /**
     *  Posts the outbound call notification and accepts the call invite
     */
    fun placeCall(
        callInvite: CallInvite,
        name: String,
        onNavigateNext: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Reset on every call, so any value assigned to defaultIcon beforehand is not used by this
        // path.
        defaultIcon = "logo_small"

        // A failure while building or posting is logged and swallowed, so the invite is still
        // accepted.
        try {
            NotificationPoster.post(buildOutboundCallNotification(name))
        } catch (e: Exception) {
            Log.d(VoiceCallManager::class.java.getName(), "Fail to build")
        }

        connectionManager.accept(callInvite, onNavigateNext, onError)
    }

    /*
    * Disconnect from Call
    */
    fun disconnect(): String? {
        return connectionManager.disconnect()
    }

    val isOnHold: Boolean
        get() {
            return connectionManager.isOnHold
        }

    val isMuted: Boolean
        get() {
            return connectionManager.isMuted
        }

    /*
     * Handle DTMF character
     */
    fun sendDigits(digits: String) {
        connectionManager.sendDigits(digits)
    }

    /*
     * Make a call to another client
     */
    fun connectCall(name: String, accessToken: String, twiMLParams: HashMap<String, String>?): String {
        // Unlike placeCall, an exception from building or posting is not caught here, so connect
        // is not reached in that case.
        NotificationPoster.post(buildOutboundCallNotification(name))

        return connectionManager.connect(accessToken, twiMLParams)
    }

    /*
     * Toggles hold on the current call
     */
    fun toggleHold(): Boolean {
        return connectionManager.toggleHold()
    }

    /*
     * Toggles mute on the current call
     */
    fun toggleMute(): Boolean {
        return connectionManager.toggleMute()
    }
}
