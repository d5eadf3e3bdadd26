package voice;

import com.SolveRio.R;

/**
 * Drawables of the ongoing-call screen.
 */
public final class IconRes {
    private IconRes() {}

    public static final int defaultAudioIcon = R.drawable.default_audio_icon;
    public static final int bluetoothIcon = R.drawable.bluetooth_icon;
    public static final int wiredIcon = R.drawable.wired_icon;
    public static final int holdIcon = R.drawable.hold_icon;
    public static final int holdActiveIcon = R.drawable.hold_active_icon;
    public static final int keypadIcon = R.drawable.keypad_icon;
    public static final int muteIcon = R.drawable.mute_icon;
    public static final int endIcon = R.drawable.end_icon;
    public static final int endBackground = R.drawable.end_background;
    public static final int activeBackground = R.drawable.active_background;
    public static final int inactiveBackground = R.drawable.inactive_background;
}
