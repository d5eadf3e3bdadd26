/*
 * One process-wide notification slot: each post replaces the previous one, and readers see null
 * until the first post.
 */
package app.voice.call

import android.app.Notification

/**
 * Holds the call notification that MicService promotes itself with.
 */
class NotificationPoster {

    companion object {
        var notification: Notification? = null
            private set

        fun post(notification: Notification) {
            this.notification = notification
        }
    }
}
