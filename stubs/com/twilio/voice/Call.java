// Stand-in for the Twilio Voice SDK and its cloud; the real calls run in native device libraries
// and Twilio's cloud, which cannot run on the JVM.
package com.twilio.voice;

import android.util.Log;

import java.util.Set;

public class Call {
    public enum CallQualityWarning {
        WARN_HIGH_JITTER, WARN_HIGH_PACKET_LOSS, WARN_HIGH_RTT, WARN_LOW_MOS, WARN_CONSTANT_AUDIO_IN_LEVEL
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException e);
        void onRinging(Call call);
        void onConnected(Call call);
        void onReconnecting(Call call, CallException e);
        void onReconnected(Call call);
        void onDisconnected(Call call, CallException e);
        void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> currentWarnings,
                                          Set<CallQualityWarning> previousWarnings);
    }

    private final String sid;
    private final String from;
    private final Listener listener;
    private boolean muted;
    private boolean onHold;
    private boolean disconnected;

    Call(String sid, String from, Listener listener) {
        this.sid = sid;
        this.from = from;
        this.listener = listener;
    }

    public String getSid() { return sid; }
    public String getFrom() { return from; }
    /**
     * mute and hold only set flags here; the SDK actually silences the microphone or holds the
     * call.
     */
    public void mute(boolean mute) { muted = mute; }
    public boolean isMuted() { return muted; }
    public void hold(boolean hold) { onHold = hold; }
    public boolean isOnHold() { return onHold; }
    /**
     * Only logs; the SDK sends the digits as DTMF tones.
     */
    public void sendDigits(String digits) { Log.i("Call", "sendDigits " + sid + ": " + digits); }

    public void disconnect() {
        if (!disconnected) {
            disconnected = true;
            Voice.post(() -> listener.onDisconnected(this, null));
        }
    }
}
