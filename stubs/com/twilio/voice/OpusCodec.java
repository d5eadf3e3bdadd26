// Stand-in for the Twilio Voice SDK and its cloud; the real calls run in native device libraries
// and Twilio's cloud, which cannot run on the JVM.
package com.twilio.voice;

public class OpusCodec extends AudioCodec {
    public OpusCodec() { super("opus"); }
}
