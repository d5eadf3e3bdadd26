/*
 * Shows the incoming-call screen and turns the user's swipe into accepting or rejecting the call.
 * Intents arrive two ways: the hosting activity's launch intent in onViewCreated, and local
 * broadcasts through ActionReceiver. Both go to handleIntent, which builds a VoiceCallManager,
 * loads the invite into the activity-scoped CallViewModel and then dispatches on the action.
 * Accept and reject both silence the ringer, cancel the invite notification and stop
 * InboundCallService; accept then navigates to the ongoing-call screen. The screen closes through
 * dismissCallScreen, which finishes the activity's task after a short delay.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import app.voice.call.CallNotificationFactory
import app.voice.call.CallViewModel
import app.voice.call.VoiceCallManager
import com.SolveRio.R
import com.twilio.voice.CallInvite
import databinding.IncomingCallBinding
import gesture.SwipeListener
import voice.AppNameRegistry
import voice.CallSettings
import voice.CallTonePlayer
import voice.VoicePlugin

class IncomingCallFragment : Fragment() {

    private lateinit var viewModel: CallViewModel
    private var binding: IncomingCallBinding? = null

    private var notificationManager: NotificationManager? = null
    private var ringer: CallTonePlayer? = null

    /**
     * Keeps registering and unregistering idempotent, because onCreate and onResume both register
     * while onStop unregisters.
     */
    private var receiverRegistered = false

    /**
     * These flags are set once and never reset, so a second swipe on the same button is ignored.
     */
    private var callAccepted = false
    private var callRejected = false

    private var callInvite: CallInvite? = null

    /**
     * Stays 0 when the intent carries no notification id.
     */
    private var notificationId = 0

    /**
     * Valid only between onCreateView and onDestroyView; outside that window it throws a
     * NullPointerException.
     */
    private fun getBinding() = binding!!

    // ── Broadcast ─────────────────────────────────────────────────────────────

    private val actionReceiver =
        ActionReceiver { handleIntent(it) }

    /**
     * Forwards only the incoming and cancel actions, so any other broadcast that matches the
     * filter is dropped here.
     */
    class ActionReceiver(
        private val callback: (Intent) -> Unit
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_INCOMING_CALL",
                "ACTION_CANCEL_CALL" ->
                    callback(intent)
            }
        }
    }

    // ── Action handlers ───────────────────────────────────────────────────────

    private fun handleIntent(intent: Intent?) {
        // Without an intent or an action there is no call to show, so the screen is closed.
        if (intent == null || intent.action == null) {
            dismissCallScreen()
            return
        }

        val newAction = intent.action!!
        // Returns before any state is touched, leaving the current invite and view model as they
        // are.
        if (newAction == "ACTION_ONGOING_CALL_NOTIFICATION") return

        callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE")

        // dismissCallScreen only schedules the close, so the rest of this method still runs.
        if (callInvite == null) { dismissCallScreen() }

        notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0)

        val ctx       = requireContext()
        val activity  = requireActivity()
        val pm: PowerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The proximity wake lock is tagged with the activity's class name. It is handed to the
        // manager and is not acquired here.
        val wakeLock  = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, activity.localClassName)

        // A new manager is built for every handled intent. notificationManager!! requires onCreate
        // to have run first.
        val voiceCallManager = VoiceCallManager(
            ctx,
            activity,
            wakeLock,
            AudioSwitchManager.Companion.getInstance().getAudioSwitch(activity.applicationContext),
            notificationManager!!,
            CallSettings.instance,
        )
        // OnGoingCallFragment reads this same activity-scoped view model, so the invite set here
        // carries over to the ongoing-call screen.
        viewModel.initialize(callInvite, notificationId, voiceCallManager)
        VoicePlugin.obtain(requireActivity().applicationContext).attachTwilioManager(voiceCallManager)

        // Actions not listed here fall through to the unconditional UI refresh below.
        when (newAction) {
            "ACTION_INCOMING_CALL"              -> updateCallUi()
            "ACTION_INCOMING_CALL_NOTIFICATION" -> updateCallUi()
            "ACTION_CANCEL_CALL"                -> cancelCall()
            "ACTION_ACCEPT"                     -> acceptCall()
            "ACTION_REJECT"                     -> rejectCall()
        }
        updateCallUi()
    }

    // ── Call actions ──────────────────────────────────────────────────────────

    private fun acceptCall() {
        // Set before any asynchronous work so that the swipe guard blocks a repeat at once.
        callAccepted = true
        ringer?.stop()
        notificationManager?.cancel(notificationId)
        stopRingingService()
        // Navigation happens before the accept result arrives; if the accept fails, onError closes
        // the whole activity.
        findNavController().navigate(R.id.to_ongoing_call)
        viewModel.accept(
            onSuccess = {
                viewModel.getInvite()?.let { invite ->
                    notificationManager?.notify(
                        2365,
                        CallNotificationFactory().buildOngoingCallNotification(requireContext(), invite)
                    )
                }
            },
            onError = { error ->
                if (error != null) {
                    // A null error shows no toast, but the screen still closes.
                    Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
                }
                dismissCallScreen()
            }
        )
    }

    /**
     * Follows the same teardown as acceptCall, but closes the screen right away instead of
     * navigating.
     */
    private fun rejectCall() {
        callRejected = true
        ringer?.stop()
        notificationManager?.cancel(notificationId)
        stopRingingService()
        viewModel.reject(requireContext())
        dismissCallScreen()
    }

    /**
     * Stops the tone through a freshly obtained player. It does not cancel the invite notification
     * or stop the ringing service.
     */
    private fun cancelCall() {
        CallTonePlayer.obtain(requireContext())?.stop()
        dismissCallScreen()
    }

    private fun dismissCallScreen() {
        // Uses the same id that acceptCall uses to post the ongoing-call notification.
        notificationManager?.cancel(2365)
        // The 200 ms delay lets pending work finish before finishAndRemoveTask also removes the
        // task from the recents list.
        Handler(Looper.getMainLooper()).postDelayed(
            { requireActivity().finishAndRemoveTask() },
            200
        )
    }

    // ── UI ────────────────────────────────────────────────────────────────────

    private fun updateCallUi() {

        // App name
        AppNameRegistry.getAppName()?.let {
            getBinding().appNameText.visibility = View.VISIBLE
            // For example, a registered name "X" shows "X voice call".
            getBinding().appNameText.text = "$it voice call"
        } ?: run {
            getBinding().appNameText.visibility = View.GONE
        }
        getBinding().callerName.text = viewModel.getCallerName()

        // The listeners are replaced on each refresh, so repeated calls do not stack them.
        getBinding().btnAccept.setOnTouchListener(object :
            SwipeListener() {
            override fun onSwipe() {
                if (!isCallAccepted()) {
                    vibrateOnTouch(getBinding().btnAccept)
                    acceptCall()
                }
            }
        })
        getBinding().btnReject.setOnTouchListener(object :
            SwipeListener() {
            override fun onSwipe() {
                if (!isCallRejected()) {
                    vibrateOnTouch(getBinding().btnReject)
                    rejectCall()
                }
            }
        })
    }

    private fun vibrateOnTouch(view: View) {
        // Posting with a 1 ms delay runs the haptic after the current touch has been handled. The
        // flag makes it ignore the user's system haptic setting.
        requireView().postDelayed(
            {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            }, 1
        )
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity so that the ongoing-call fragment shares this instance.
        viewModel = ViewModelProvider(requireActivity())[CallViewModel::class.java]
        notificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ringer = CallTonePlayer.obtain(requireContext())
        // Registered as early as onCreate so that broadcasts sent before the view exists are still
        // received.
        registerActionReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = IncomingCallBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Handles the intent that launched the activity. This is the first pass through
        // handleIntent.
        handleIntent(requireActivity().intent)
    }

    override fun onResume() {
        super.onResume()
        registerActionReceiver()
    }

    override fun onStop() {
        super.onStop()
        unregisterActionReceiver()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references when the view goes away; getBinding throws after this.
        binding = null
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun stopRingingService() {
        requireActivity().stopService(Intent(requireActivity().applicationContext, InboundCallService::class.java))
    }

    private fun registerActionReceiver() {
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction("ACTION_INCOMING_CALL")
                addAction("ACTION_CANCEL_CALL")
                // ACTION_FCM_TOKEN matches the filter but ActionReceiver ignores it.
                addAction("ACTION_FCM_TOKEN")
            }
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(actionReceiver, filter)
            receiverRegistered = true
        }
    }

    private fun unregisterActionReceiver() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(actionReceiver)
            receiverRegistered = false
        }
    }

    /**
     * Read by the swipe listeners to block a second accept or reject.
     */
    public fun isCallAccepted(): Boolean { return callAccepted }

    public fun isCallRejected(): Boolean { return callRejected }
}
