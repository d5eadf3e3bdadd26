// Stand-in for the Twilio Voice SDK and its cloud; the real calls run in native device libraries
// and Twilio's cloud, which cannot run on the JVM.
package com.twilio.voice;

public abstract class AudioCodec {
    private final String name;

    protected AudioCodec(String name) { this.name = name; }
}
