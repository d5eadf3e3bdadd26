/*
 * Stores one call invite and a VoiceCallManager for the call screens, and forwards each control to
 * the manager, except reject, which goes to the invite. initialize must run before any
 * manager-backed call: manager is lateinit, so reading it earlier throws.
 */
package app.voice.call

import android.content.Context
import androidx.lifecycle.ViewModel
import com.twilio.voice.CallInvite

/**
 * The call shared by the incoming-call and ongoing-call screens; each action goes through the
 * VoiceCallManager.
 */
class CallViewModel : ViewModel() {

    private var invite: CallInvite? = null
    private lateinit var manager: VoiceCallManager

    fun initialize(invite: CallInvite?, notificationId: Int, manager: VoiceCallManager) {
        this.invite = invite
        this.manager = manager
    }

    fun getInvite(): CallInvite? = invite

    fun getCallerName(): String? = invite?.from

    fun accept(onSuccess: () -> Unit, onError: (String?) -> Unit) {
        // Without an invite, accept returns at once and neither callback runs.
        val invite = invite ?: return
        manager.placeCall(invite, invite.from.orEmpty(), onSuccess, onError)
    }

    fun reject(context: Context) {
        invite?.reject(context)
    }

    fun toggleHold() = manager.toggleHold()

    fun toggleMute() = manager.toggleMute()

    fun isMuted() = manager.isMuted

    fun isOnHold() = manager.isOnHold

    fun sendDigits(digits: String) = manager.sendDigits(digits)

    fun endCall() = manager.disconnect()
}
