package voice;

import com.SolveRio.R;

/**
 * Strings of the ongoing-call screen.
 */
public final class StringRes {
    private StringRes() {}

    public static final int selectAudioDevice = R.string.select_audio_device;
}
