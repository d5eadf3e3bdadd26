/*
 * Wraps the action_icon layout in a FrameLayout so callers can set a foreground icon, its tint and
 * a background image by resource id. The constructor inflates the layout, so both setters find
 * their image views already attached.
 */
package com.norvilin.twilio_voice.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.SolveRio.R;

import kotlin.jvm.internal.Intrinsics;

public final class ActionIcon extends FrameLayout {
    public ActionIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        inflateLayout();
    }

    private final <T extends View> T findChild(int id) {
        return super.findViewById(id);
    }

    private final void inflateLayout() {
        View.inflate(getContext(), R.layout.action_icon, this);
    }

    public final void setIconAndTint(int iconRes, int tintRes) {
        AppCompatImageView icon = findChild(R.id.action_icon);
        icon.setImageResource(iconRes);
        // ColorStateList.valueOf applies one color to every state, so pressed and disabled states
        // share the tint; tintRes is a color resource resolved through the current context.
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), tintRes)));
    }

    public final void setBackground(int resId) {
        AppCompatImageView bg = findChild(R.id.action_background);
        bg.setImageResource(resId);
    }
}
