/*
 * Inflates the ongoing-call layout and resolves its five action buttons, the call timer, the
 * caller name and the keypad once. Any of these fields is null when the layout lacks its ID, since
 * findViewById returns null then.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SolveRio.R;
import com.norvilin.twilio_voice.ui.ActionIcon;
import com.norvilin.twilio_voice.ui.KeyboardView;

/**
 * View binding of layout/ongoing_call.
 */
public final class OngoingCallBinding {
    private final LinearLayout rootView;
    public final ActionIcon audioButton;
    public final ActionIcon holdButton;
    public final ActionIcon keypadButton;
    public final ActionIcon endButton;
    public final ActionIcon muteButton;
    public final Chronometer timer;
    public final TextView callerName;
    public final KeyboardView keypad;

    private OngoingCallBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.audioButton = rootView.findViewById(R.id.audio_button);
        this.holdButton = rootView.findViewById(R.id.hold_button);
        this.keypadButton = rootView.findViewById(R.id.keypad_button);
        this.endButton = rootView.findViewById(R.id.end_button);
        this.muteButton = rootView.findViewById(R.id.mute_button);
        this.timer = rootView.findViewById(R.id.timer);
        this.callerName = rootView.findViewById(R.id.caller_name);
        this.keypad = rootView.findViewById(R.id.keypad);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static OngoingCallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching and adding the view afterwards still gives the root the
        // parent's layout parameters.
        View root = inflater.inflate(R.layout.ongoing_call, parent, false);
        if (attachToParent) {
            // Needs a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        // Throws ClassCastException unless the layout's root is a LinearLayout.
        return new OngoingCallBinding((LinearLayout) root);
    }
}
