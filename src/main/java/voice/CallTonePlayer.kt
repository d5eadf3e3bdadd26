/*
 * Lazily builds one looping MediaPlayer on the default ringtone and shares it, so a start and a
 * later stop from different callers act on the same sound. release drops the player, so the next
 * obtain rebuilds it.
 */
package voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

/**
 * The ringtone while a call rings: one shared player of the device's default ringtone.
 */
class CallTonePlayer private constructor(private val player: MediaPlayer) {

    companion object {
        private var shared: CallTonePlayer? = null

        /**
         * Null when the device has no default ringtone.
         */
        fun obtain(context: Context): CallTonePlayer? {
            if (shared == null) {
                val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) ?: return null
                val player = MediaPlayer()
                player.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                )
                // The application context keeps the shared player from holding whichever component
                // first asked for it.
                player.setDataSource(context.applicationContext, uri)
                player.isLooping = true
                // Prepared synchronously, so start can play at once.
                player.prepare()
                shared = CallTonePlayer(player)
            }
            return shared
        }
    }

    val isPlaying: Boolean
        get() = player.isPlaying

    fun start() {
        if (!player.isPlaying) player.start()
    }

    fun stop() {
        if (player.isPlaying) {
            // Pauses and rewinds instead of calling MediaPlayer.stop, which would need a new
            // prepare before the next start.
            player.pause()
            player.seekTo(0)
        }
    }

    /**
     * Frees the player; the next obtain makes a new one.
     */
    fun release() {
        player.release()
        shared = null
    }
}
