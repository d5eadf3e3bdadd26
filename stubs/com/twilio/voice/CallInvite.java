// Stand-in for the Twilio Voice SDK and its cloud; the real calls run in native device libraries
// and Twilio's cloud, which cannot run on the JVM.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class CallInvite implements Parcelable {
    private final String callSid;
    private final String from;
    private final String to;

    public CallInvite(String callSid, String from, String to) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
    }

    public String getCallSid() { return callSid; }
    public String getFrom() { return from; }
    public String getTo() { return to; }

    public Call accept(Context context, AcceptOptions options, Call.Listener listener) {
        Call call = new Call(callSid, from, listener);
        // Always connects on the next main-looper turn here; the SDK may report onConnectFailure
        // instead.
        Voice.post(() -> listener.onConnected(call));
        return call;
    }

    /**
     * Only logs; the SDK rejects the call with Twilio.
     */
    public void reject(Context context) { Log.i("CallInvite", "reject " + callSid); }
    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString(), in.readString());
        }

        public CallInvite[] newArray(int size) { return new CallInvite[size]; }
    };
}
