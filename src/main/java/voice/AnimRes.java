package voice;

import com.SolveRio.R;

/**
 * Animations of the keypad.
 */
public final class AnimRes {
    private AnimRes() {}

    public static final int slideIn = R.anim.slide_in;
    public static final int slideOut = R.anim.slide_out;
}
