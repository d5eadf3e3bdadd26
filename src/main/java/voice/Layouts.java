package voice;

import com.SolveRio.R;

/**
 * Layout ids of the call-screen views, under the names the views use.
 */
public final class Layouts {
    private Layouts() {}

    /** The keypad. */
    public static final int d = R.layout.keypad;
    /** The action icon. */
    public static final int e = R.layout.action_icon;
}
