/*
 * Runs one voice call through the Twilio Voice SDK and reports each stage of it as a named event
 * with a map payload to a CallSettings listener. connect places an outgoing call and accept
 * answers an invite, and both pass the same Call.Listener to the SDK. That listener's callbacks
 * manage audio device activation, the lock-screen window flags, the wake lock and the microphone
 * foreground service. Navigation and error callbacks are stored only by accept, so they stay null
 * for calls placed by connect. Mute, hold, digit and disconnect requests act on the current call
 * and do nothing when there is none.
 */
package com.norvilin.twilio_voice.twilio_android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.twilio.audioswitch.AudioSwitch;
import com.twilio.voice.AcceptOptions;
import com.twilio.voice.AudioCodec;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.OpusCodec;
import com.twilio.voice.PcmuCodec;
import com.twilio.voice.Voice;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import voice.CallSettings;

public final class CallManager {
    private final Activity activity;
    private final Context context;


    private final AudioSwitch audioSwitch;
    private CallSettings baseListener;
    /**
     * Parameters accumulate across connect calls and are never cleared: earlier {"a":"1"} then
     * {"b":"2"} sends both keys, and a repeated key takes the newer value.
     */
    private HashMap<String, String> params;
    /**
     * The current call, set by connect, accept and onConnected and cleared by disconnect; null
     * means the toggles and getters report false and act on nothing.
     */
    private Call call;
    /**
     * This and onError are assigned only in accept, so the listener null-checks them before use.
     */
    private Function0<Unit> onNavigateNext;
    private Function1<? super String, Unit> onError;
    /**
     * Setup adds and teardown clears this same mask, so teardown removes exactly the three window
     * flags that setup added.
     */
    private final int windowFlags;

    /**
     * Builds a new list on each use; list order is preference order, Opus first and PCMU as
     * fallback.
     */
    private static ArrayList<AudioCodec> getCodecs() {
        ArrayList<AudioCodec> preferredAudioCodecs = new ArrayList<AudioCodec>();
        preferredAudioCodecs.add(new OpusCodec());
        preferredAudioCodecs.add(new PcmuCodec());
        return preferredAudioCodecs;
    }


    public CallManager(Context context, Activity activity, PowerManager.WakeLock wakeLock, AudioSwitch audioSwitch, CallSettings baseListener) {
        this.activity = activity;

        this.audioSwitch = audioSwitch;
        this.baseListener = baseListener;

        this.params = new HashMap<>();

        // The listener is built before wakeLock and context are assigned; this works because its
        // methods read those fields only when the SDK calls them later.
        listener = createListener();

        this.wakeLock = wakeLock;
        this.context = context;
        this.windowFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
    }

    /**
     * Acquired in setupCallScreen and released in teardownCallScreen, each guarded by isHeld so
     * repeated setups do not stack acquisitions.
     */
    private final PowerManager.WakeLock wakeLock;

    /**
     * The single listener shared by outgoing and accepted calls.
     */
    private final Call.Listener listener ;

    private Call.Listener createListener() {

        return new Call.Listener() {
            @Override
            public void onCallQualityWarningsChanged(Call call, Set<Call.CallQualityWarning> currentWarnings, Set<Call.CallQualityWarning> previousWarnings) {

                // An empty current set, meaning all warnings have cleared, sends no event.
                if (currentWarnings.isEmpty()) {
                    return;
                }

                Map<String, Object> result = new HashMap<String, Object>();
                String callSid = call.getSid();
                if (callSid != null) {
                    result.put("callId", callSid);
                }
                // Warnings become a list of strings; for example {WARN_HIGH_RTT, WARN_LOW_MOS}
                // yields "high-rtt" and "low-mos", in set iteration order.
                result.put("warnings", CollectionsKt.toList(convertWarnings(currentWarnings)));


                // Only failures while sending are caught and printed, so the SDK callback returns
                // normally.
                try {
                    baseListener.sendEvent("callQualityUpdates", result, null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onConnectFailure(Call call, CallException callException) {

                // The screen is torn down before audio is released. With error code 123 and
                // message "x" the message reads "Call Error:123, x".
                teardownCallScreen();

                audioSwitch.selectDevice(null);

                String format = String.format("Call Error:%d, %s", callException.getErrorCode(), callException.getMessage());
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("status", "connect_failure");
                result.put("message", format);
                String callSid = call.getSid();
                if (callSid != null) {
                    result.put("callId", callSid);
                }

                audioSwitch.deactivate();

                // The error handler runs before the event is sent and gets the localized message,
                // not the formatted one.
                Function1<? super String, Unit> errorHandler = onError;
                if (errorHandler != null) {
                    errorHandler.invoke(callException.getLocalizedMessage());
                }
                baseListener.sendEvent("connectionFailed", result, callException);

            }


            @Override
            public void onConnected(Call call) {
                // Audio activation failures are swallowed so the connected event is still sent.
                setupCallScreen();
                try {
                    audioSwitch.activate();
                }
                catch (Exception e) {}

                // Keeps the field on the call the SDK reports as connected, so later mute, hold,
                // digit and disconnect requests reach it.
                CallManager.this.call = call;
                String callSid = call.getSid();
                String from = call.getFrom();
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("status", "connected");
                if (callSid != null) {
                    result.put("callId", callSid);
                    // The sid appears under both "callId" and "sid".
                    result.put("sid", callSid);
                }
                if (from != null) {
                    result.put("from", from);
                }

                // Navigation runs before the connected event is sent.
                Function0<Unit> navigateNext = onNavigateNext;
                if (navigateNext != null) {
                    navigateNext.invoke();
                }
                baseListener.sendEvent("connected", result, null);

            }


            @Override
            public void onDisconnected(Call call, CallException callException) {

                teardownCallScreen();

                Map<String, Object> result = new HashMap<>();
                // callException may be null here, so "message" is added only when it is present;
                // this format has a space after the colon and no comma, unlike the connect failure
                // message.
                if (callException != null) {
                    String format = String.format("Call Error: %d %s", callException.getErrorCode(), callException.getMessage());
                    result.put("message", format);
                }


                result.put("status", "disconnected");

                String callSid = call.getSid();
                if (callSid != null) {
                    result.put("callId", callSid);
                }

                // Device selection is cleared and audio deactivated for every disconnect, whatever
                // its cause.
                audioSwitch.selectDevice(null);
                audioSwitch.deactivate();

                Function1<? super String, Unit> errorHandler = onError;
                if (errorHandler != null) {
                    // The error handler is invoked on every disconnect, receiving null when there
                    // is no exception.
                    errorHandler.invoke(callException != null ? callException.getLocalizedMessage() : null);
                }
                baseListener.sendEvent("disconnected", result, callException);

            }


            @Override
            public void onReconnected(Call call) {

                Map<String, Object> result = new HashMap<String, Object>();
                String callSid = call.getSid();
                if (callSid != null) {
                    result.put("callId", callSid);
                }
                // A reconnect runs navigation again, as onConnected does.
                Function0<Unit> navigateNext = onNavigateNext;
                if (navigateNext != null) {
                    navigateNext.invoke();
                }
                baseListener.sendEvent("reconnected", result, null);
            }


            @Override
            public void onReconnecting(Call call, CallException callException) {
                // Reconnecting only reports an event; screen, audio and wake lock are left
                // unchanged.
                Map<String, Object> result = new HashMap<String, Object>();
                String callSid = call.getSid();
                if (callSid != null) {
                    result.put("callId", callSid);
                }

                baseListener.sendEvent("reconnecting", result, null);
            }


            @Override
            public void onRinging(Call call) {

                try {
                    // Here audio is activated before screen setup, the reverse of onConnected.
                    // Setup then runs again on connect, where the isHeld check and MicService's
                    // running check stop double acquisition and a second start.
                    audioSwitch.activate();
                }
                catch (Exception e) {}


                setupCallScreen();

                Map<String, Object> result = new HashMap<String, Object>();
                String callSid = call.getSid();
                if (callSid != null) {
                    result.put("callId", callSid);
                }
                baseListener.sendEvent("ringing", result, null);
            }


        };
    }

    /**
     * Maps SDK warnings to event strings. Any unlisted warning throws NoWhenBranchMatchedException.
     */
    private Set<String> convertWarnings(Set<Call.CallQualityWarning> warnings) {
        // Duplicate strings collapse because the result is a set.
        Set<String> convertedWarnings = new HashSet<>();
        for (Call.CallQualityWarning warning : warnings) {
            switch (warning) {
                case WARN_HIGH_JITTER:
                    convertedWarnings.add("high-jitter");
                    break;
                case WARN_CONSTANT_AUDIO_IN_LEVEL:
                    convertedWarnings.add("constant-audio-input-level");
                    break;
                case WARN_HIGH_PACKET_LOSS:
                    convertedWarnings.add("high-packets-lost-fraction");
                    break;
                case WARN_HIGH_RTT:
                    convertedWarnings.add("high-rtt");
                    break;
                case WARN_LOW_MOS:
                    convertedWarnings.add("low-mos");
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        return convertedWarnings;
    }

    /**
     * Starts the microphone service, then makes the activity appear over the lock screen and turn
     * the screen on. On API 27 and above this is done with both the activity methods and the
     * window flags; below that, with the flags alone.
     */
    public void setupCallScreen() {
        MicService.Companion.start(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
        activity.getWindow()
                .addFlags(windowFlags);
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

    }

    /**
     * Reverses setupCallScreen, stopping the microphone service last.
     */
    public void teardownCallScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(false);
            activity.setTurnScreenOn(false);
        }
        activity.getWindow()
                .clearFlags(windowFlags);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        MicService.Companion.stop(context);

    }


    public boolean isMuted() {
        return call != null && call.isMuted();
    }

    public boolean isOnHold() {
        return call != null && call.isOnHold();
    }

    /**
     * Merges the given params into the stored ones, so keys from earlier connects are sent too.
     * Returns the sid of the call object the SDK returns, or null when it returns none.
     */
    public String connect(final String accessToken, HashMap<String, String> params) {

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                this.params.put(entry.getKey(), entry.getValue());
            }
        }

        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken);
        ConnectOptions connectOptions = connectOptionsBuilder
                .params(this.params)
                .preferAudioCodecs(getCodecs())
                .build();

        call = Voice.connect(context, connectOptions, listener);
        return call != null ? call.getSid(): null;

    }

    public boolean toggleHold() {
        // The status event is sent before the hold state changes and carries an empty map.
        this.baseListener.sendEvent("callActionsStatusChanges", MapsKt.emptyMap(), null);
        boolean isHold = false;
        if (call != null) {
            isHold = !call.isOnHold();
            call.hold(isHold);
            // The state is read back after the change, so the result reflects what the SDK
            // applied; with no call the result is false.
            isHold = call.isOnHold();

        }
        return isHold;
    }

    public boolean toggleMute() {
        // As with hold, the event precedes the change and the returned state is read back from the
        // call.
        this.baseListener.sendEvent("callActionsStatusChanges", MapsKt.emptyMap(), null);
        boolean isMute= false;
        if (call != null) {
            isMute = !call.isMuted();
            call.mute(isMute);
            isMute = call.isMuted();
        }

        return isMute;
    }

    /**
     * Returns the sid captured before disconnecting, or null with no call. The call field is
     * cleared and device selection reset here, but deactivating audio is left to the listener.
     */
    public String disconnect() {
        String result = null;
        if (call != null) {
            result = call.getSid();
            call.disconnect();
            call = null;
            audioSwitch.selectDevice(null);
        }

        return result;
    }

    public AudioSwitch getAudioSwitch() {
        return audioSwitch;
    }

    public CallSettings getBaseListener() {
        return baseListener;
    }

    public Function1<String, Unit> getOnError() {
        // Unchecked cast from the wildcard type stored by accept.
        return (Function1<String, Unit>) onError;
    }

    public Function0<Unit> getOnNavigateNext() {
        return onNavigateNext;
    }

    public void sendDigits(String digit) {
        if (call != null) {
            call.sendDigits(digit);
        }
    }

    public void accept(CallInvite callInvite, Function0<Unit> onNavigateNext, Function1<? super String, Unit> onError) {
        // Callbacks are stored before accepting so listener callbacks fired by this call can use
        // them.
        this.onNavigateNext = onNavigateNext;
        this.onError = onError;
        try {
            AcceptOptions.Builder acceptOptionsBuilder = new AcceptOptions.Builder();
            AcceptOptions acceptOptions = acceptOptionsBuilder
                    .preferAudioCodecs(getCodecs())
                    .build();
            call = callInvite.accept(context, acceptOptions, listener);

        } catch (Exception exception) {
            Log.d(CallManager.class.getName(), "Fail to accept");
            // An accept failure goes straight to the given onError with the exception's message;
            // no event is sent.
            onError.invoke(exception.getLocalizedMessage());
        }
    }

}
