package voice;

import com.SolveRio.R;

/**
 * Tints of the action icons.
 */
public final class ColorRes {
    private ColorRes() {}

    public static final int defaultTint = R.color.default_tint;
    public static final int activeTint = R.color.active_tint;
}
