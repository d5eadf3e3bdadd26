/*
 * Runs the in-call screen: a call timer, hold, mute, keypad digits, audio-route selection and
 * hang-up, all driven through the activity-scoped CallViewModel. onCreate gets the shared
 * AudioSwitch, saves the activity's volume stream and points the hardware volume keys at the
 * voice-call stream. onViewCreated styles the buttons, starts the chronometer and wires the
 * listeners. It also registers a VoicePlugin state callback that redraws the hold and mute
 * buttons. onDestroyView reverses this setup: it stops the audio switch, ends the call, restores
 * the volume stream and clears the callback before dropping the binding.
 */
package com.norvilin.twilio_voice.twilio_android

import android.app.AlertDialog
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.voice.call.CallViewModel
import com.SolveRio.R
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import databinding.OngoingCallBinding
import voice.CallTonePlayer
import voice.VoicePlugin

class OnGoingCallFragment : Fragment() {

    private lateinit var viewModel: CallViewModel
    private var binding: OngoingCallBinding? = null

    private var audioSwitch: AudioSwitch? = null
    private var ringer: CallTonePlayer? = null
    /**
     * Holds the activity's volume stream from before this screen, so that onDestroyView can
     * restore it.
     */
    private var previousVolumeStream = 0

    /**
     * Valid only while the view exists; calling it after onDestroyView throws.
     */
    private fun getBinding() = binding!!

    // ── Init ──────────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[CallViewModel::class.java]

        // Uses the same AudioSwitch singleton that IncomingCallFragment passes to
        // VoiceCallManager.
        audioSwitch = AudioSwitchManager.Companion.getInstance().getAudioSwitch(requireContext())

        previousVolumeStream = requireActivity().volumeControlStream
        requireActivity().volumeControlStream = AudioManager.STREAM_VOICE_CALL

        ringer = CallTonePlayer.obtain(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = OngoingCallBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupIconColors()
        startTimer()
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the audio icon in case the route changed while the screen was paused.
        refreshAudioDevice()
    }

    override fun onDestroyView() {
        // Ending the call here means that any destruction of this view hangs up the call.
        audioSwitch?.stop()
        endCall()
        requireActivity().volumeControlStream = previousVolumeStream
        // Clearing the callback keeps the plugin from calling the update methods after the binding
        // is null, where getBinding would throw.
        VoicePlugin.obtain(requireActivity().applicationContext).setStateCallback(null)
        binding = null
        super.onDestroyView()
    }

    // ── Setup ─────────────────────────────────────────────────────────────────

    private fun setupIconColors() {
        // Passes a color resource id, not a resolved color value.
        val defaultColor = R.color.default_tint
        getBinding().audioButton.setIconAndTint(R.drawable.default_audio_icon, defaultColor)
        getBinding().holdButton.setIconAndTint(R.drawable.hold_icon, defaultColor)
        getBinding().keypadButton.setIconAndTint(R.drawable.keypad_icon, defaultColor)
        getBinding().endButton.setIconAndTint(R.drawable.end_icon, defaultColor)
        getBinding().endButton.setBackground(R.drawable.end_background)
        getBinding().muteButton.setIconAndTint(R.drawable.mute_icon, defaultColor)
    }

    private fun startTimer() {
        // The chronometer counts from when the view was created, so recreating the view restarts
        // it at zero.
        getBinding().timer.base = SystemClock.elapsedRealtime()
        getBinding().timer.start()
        getBinding().callerName.text = viewModel.getCallerName()
    }

    private fun setupListeners() {
        // Ends the call only; this screen is not closed here.
        getBinding().endButton.setOnClickListener { endCall() }

        getBinding().holdButton.setOnClickListener {
            // Toggles first and then reads the state back from the view model to draw the button.
            viewModel.toggleHold()
            updateHoldButton()
        }

        getBinding().muteButton.setOnClickListener {
            viewModel.toggleMute()
            updateMuteButton()
        }

        getBinding().audioButton.setOnClickListener { chooseAudioDevice() }

        getBinding().keypadButton.setOnClickListener {
            // The animation is chosen from the visibility before the toggle: a visible keypad
            // slides out and is then hidden.
            val anim = AnimationUtils.loadAnimation(
                context,
                if (getBinding().keypad.visibility == View.VISIBLE)
                    R.anim.slide_out else R.anim.slide_in
            )
            getBinding().keypad.startAnimation(anim)
            if (getBinding().keypad.visibility == View.VISIBLE)
                getBinding().keypad.visibility = View.GONE
            else
                getBinding().keypad.visibility = View.VISIBLE
        }

        getBinding().keypad.setOnDigitClick { digit ->
            viewModel.sendDigits(digit)
        }

        // Refresh the hold and mute buttons when the plugin reports a state change
        VoicePlugin.obtain(requireActivity().applicationContext).setStateCallback {
            updateHoldButton()
            updateMuteButton()
        }
    }

    // ── Call actions ──────────────────────────────────────────────────────────

    private fun chooseAudioDevice() {
        val currentDevice = audioSwitch?.selectedAudioDevice
        val devices = audioSwitch?.availableAudioDevices ?: listOf()

        // With exactly two devices the button toggles without a dialog. For example, with
        // [Earpiece, Speakerphone] and Earpiece selected, it picks Speakerphone. If the current
        // device is null or is not the first entry, it picks the first entry.
        if (devices.size == 2) {
            val newDevice = if (currentDevice == devices[0]) devices[1] else devices[0]
            updateAudioIcon(newDevice)
            audioSwitch?.selectDevice(newDevice)
        } else if (currentDevice != null) {
            // The result is -1 when the current device is missing from the list, and the dialog
            // then shows no item checked.
            val currentIndex = devices.indexOf(currentDevice)
            val audioDevices = devices.map { it.name }.toList()

            AlertDialog.Builder(requireContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.select_audio_device)
                .setSingleChoiceItems(audioDevices.toTypedArray(), currentIndex) { dialog, index ->
                    dialog.dismiss()
                    // The index refers to the device list captured when the dialog opened, not to
                    // a fresh query.
                    val selected = devices[index]
                    updateAudioIcon(selected)
                    audioSwitch?.selectDevice(selected)
                }
                .create()
                .show()
        }
    }

    private fun endCall() {
        // Releases the tone player before asking the view model to end the call.
        ringer?.release()
        viewModel.endCall()
    }

    // ── UI helpers ────────────────────────────────────────────────────────────

    private fun updateAudioIcon(device: AudioDevice?) {
        // Only Speakerphone gets the active tint and background. A null or unknown device falls
        // back to the default icon.
        val (icon, useActiveColor) = when (device) {
            is AudioDevice.BluetoothHeadset -> R.drawable.bluetooth_icon to false
            is AudioDevice.WiredHeadset     -> R.drawable.wired_icon to false
            is AudioDevice.Earpiece         -> R.drawable.default_audio_icon to false
            is AudioDevice.Speakerphone     -> R.drawable.default_audio_icon to true
            else                            -> R.drawable.default_audio_icon to false
        }
        getBinding().audioButton.setIconAndTint(icon, if (useActiveColor) R.color.active_tint else R.color.default_tint)
        getBinding().audioButton.setBackground(if (useActiveColor) R.drawable.active_background else R.drawable.inactive_background)
    }

    private fun updateMuteButton() {
        val isMuted = viewModel.isMuted()
        val color = if (isMuted) R.color.active_tint else R.color.default_tint
        getBinding().muteButton.setIconAndTint(R.drawable.mute_icon, color)
        getBinding().muteButton.setBackground(
            if (isMuted) R.drawable.active_background else R.drawable.inactive_background
        )
    }

    private fun updateHoldButton() {
        // Hold state is shown only by swapping the icon; the tint and background stay at their
        // defaults.
        val isOnHold = viewModel.isOnHold()
        getBinding().holdButton.setIconAndTint(
            if (isOnHold) R.drawable.hold_active_icon else R.drawable.hold_icon,
            R.color.default_tint
        )
    }

    private fun refreshAudioDevice() {
        // When no device is selected, the icon shows the default style.
        updateAudioIcon(audioSwitch?.selectedAudioDevice)
    }
}
