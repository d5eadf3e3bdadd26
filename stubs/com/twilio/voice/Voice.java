// Stand-in for the Twilio Voice SDK and its cloud; the real calls run in native device libraries
// and Twilio's cloud, which cannot run on the JVM.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public final class Voice {
    public enum RegistrationChannel { FCM }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    /**
     * Nothing leaves the JVM: a null or empty token fails with code 20101, and any other token
     * rings and then connects on the next main-looper turn, while the SDK checks tokens with
     * Twilio and can fail for other reasons.
     */
    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Call call = new Call("CA" + UUID.randomUUID().toString().replace("-", ""), null, listener);
        boolean bad = isEmpty(options.getAccessToken());
        post(() -> {
            if (bad) {
                listener.onConnectFailure(call, new CallException(20101, "Invalid Access Token"));
            } else {
                listener.onRinging(call);
                listener.onConnected(call);
            }
        });
        return call;
    }

    /**
     * Any non-empty token succeeds here without contacting Twilio.
     */
    public static void register(String accessToken, RegistrationChannel channel, String fcmToken,
                                RegistrationListener listener) {
        post(() -> {
            if (isEmpty(accessToken)) {
                listener.onError(new RegistrationException(20101, "Invalid Access Token"), accessToken, fcmToken);
            } else {
                listener.onRegistered(accessToken, fcmToken);
            }
        });
    }

    public static void unregister(String accessToken, RegistrationChannel channel, String fcmToken,
                                  UnregistrationListener listener) {
        post(() -> {
            if (isEmpty(accessToken)) {
                listener.onError(new RegistrationException(20101, "Invalid Access Token"), accessToken, fcmToken);
            } else {
                listener.onUnregistered(accessToken, fcmToken);
            }
        });
    }

    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        String sid = data.get("twi_call_sid");
        if (sid != null && "twilio.voice.call".equals(type)) {
            listener.onCallInvite(new CallInvite(sid, data.get("twi_from"), data.get("twi_to")));
            return true;
        }
        if (sid != null && "twilio.voice.cancel".equals(type)) {
            listener.onCancelledCallInvite(new CancelledCallInvite(sid, data.get("twi_from"), data.get("twi_to")), null);
            return true;
        }
        return false;
    }
}
