package com.norvilin.twilio_voice.twilio_android;

import android.content.Context;

import com.twilio.audioswitch.AudioSwitch;

/**
 * Holds a single, lazily created AudioSwitch.
 */
public final class AudioSwitchManager {

    /**
     * Singleton
     */
    private static AudioSwitchManager instance;

    public  static AudioSwitchManager getInstance() {
        return instance;
    }

    public static void setInstance(AudioSwitchManager value) {
        instance = value;
    }

    private AudioSwitch audioSwitch;

    /**
     *
     * @param context - Required
     * @return audioSwitch
     */
    public AudioSwitch getAudioSwitch(Context context) {
        // The AudioSwitch is built once, on first call. Contexts passed on later calls are
        // ignored.
        if (audioSwitch == null) {
            audioSwitch = new AudioSwitch(context, true);
        }
        return audioSwitch;
    }


    // Not named Companion like its field: Kotlin would take the name for the class and miss the field.
    public static final class Singleton {
        private Singleton() {}

        /**
         * Singleton
         * @return instance
         */
        public AudioSwitchManager getInstance() {
            // Creates the shared manager on first use. setInstance can replace it at any time.
            if (AudioSwitchManager.getInstance() == null) {
                AudioSwitchManager.setInstance(new AudioSwitchManager());
            }
            return AudioSwitchManager.getInstance();
        }
    }

    public static final Singleton Companion = new Singleton();

}
