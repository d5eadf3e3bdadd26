/*
 * Inflates the incoming-call layout and looks up its app name, caller name and two buttons once,
 * so callers use these fields instead of repeated lookups. A field is null when the layout lacks
 * its ID.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SolveRio.R;

/**
 * View binding of layout/incoming_call.
 */
public final class IncomingCallBinding {
    private final LinearLayout rootView;
    public final TextView appNameText;
    public final TextView callerName;
    public final Button btnAccept;
    public final Button btnReject;

    private IncomingCallBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.appNameText = rootView.findViewById(R.id.app_name_text);
        this.callerName = rootView.findViewById(R.id.caller_name);
        this.btnAccept = rootView.findViewById(R.id.btn_accept);
        this.btnReject = rootView.findViewById(R.id.btn_reject);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static IncomingCallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so parent only supplies layout parameters; the layout's root
        // must be a LinearLayout, or the cast below throws.
        View root = inflater.inflate(R.layout.incoming_call, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return new IncomingCallBinding((LinearLayout) root);
    }
}
