// Stand-in for the Twilio Voice SDK and its cloud; the real calls run in native device libraries
// and Twilio's cloud, which cannot run on the JVM.
package com.twilio.voice;

import java.util.List;

/**
 * Codecs are stored but never read; the SDK applies them.
 */
public class AcceptOptions {
    private final List<AudioCodec> codecs;

    private AcceptOptions(List<AudioCodec> codecs) { this.codecs = codecs; }

    public static class Builder {
        private List<AudioCodec> codecs;

        public Builder() { }

        public Builder preferAudioCodecs(List<AudioCodec> codecs) {
            this.codecs = codecs;
            return this;
        }

        public AcceptOptions build() { return new AcceptOptions(codecs); }
    }
}
