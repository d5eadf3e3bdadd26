// Stand-in for the Twilio Voice SDK and its cloud; the real calls run in native device libraries
// and Twilio's cloud, which cannot run on the JVM.
package com.twilio.voice;

import java.util.List;
import java.util.Map;

/**
 * Params and codecs are stored but never read; the SDK passes params to the TwiML application.
 */
public class ConnectOptions {
    private final String accessToken;
    private final Map<String, String> params;
    private final List<AudioCodec> codecs;

    private ConnectOptions(Builder b) {
        accessToken = b.accessToken;
        params = b.params;
        codecs = b.codecs;
    }

    String getAccessToken() { return accessToken; }

    public static class Builder {
        private final String accessToken;
        private Map<String, String> params;
        private List<AudioCodec> codecs;

        public Builder(String accessToken) { this.accessToken = accessToken; }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder preferAudioCodecs(List<AudioCodec> codecs) {
            this.codecs = codecs;
            return this;
        }

        public ConnectOptions build() { return new ConnectOptions(this); }
    }
}
