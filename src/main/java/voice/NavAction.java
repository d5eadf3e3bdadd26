package voice;

import com.SolveRio.R;

/**
 * View and navigation ids of the call screens, under the names the code uses.
 */
public final class NavAction {
    private NavAction() {}

    /** Action icon: background image. */
    public static final int m = R.id.action_background;
    /** Action icon: icon image. */
    public static final int n = R.id.action_icon;
    /** Keypad: the display. */
    public static final int q = R.id.keypad_display;
    /** Keypad: the keys 1-9, *, 0, #. */
    public static final int r = R.id.key_1;
    public static final int s = R.id.key_2;
    public static final int t = R.id.key_3;
    public static final int u = R.id.key_4;
    public static final int v = R.id.key_5;
    public static final int w = R.id.key_6;
    public static final int x = R.id.key_7;
    public static final int y = R.id.key_8;
    public static final int z = R.id.key_9;
    public static final int A = R.id.key_star;
    public static final int B = R.id.key_0;
    public static final int C = R.id.key_pound;
    /** From the incoming-call screen to the ongoing-call screen. */
    public static final int toOngoingCall = R.id.to_ongoing_call;
}
