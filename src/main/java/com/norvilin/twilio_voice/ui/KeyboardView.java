package com.norvilin.twilio_voice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import dd.l_2;

import voice.Layouts;
import voice.NavAction;

import ed.k_2;

import sc.t_2;

public final class KeyboardView extends FrameLayout implements android.view.View.OnClickListener {
    private l_2<? super String, t_2> digitCallback;
    private EditText display;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        k_2.e(context, "context");
        inflateLayout();
    }

    private final <T extends View> T findChild(int id) {
        return (T) super.findViewById(id);
    }

    private final void inflateLayout() {
        View.inflate(getContext(), Layouts.d, this);
        bindButtons();
    }

    /**
     * Every button gets this listener, but onClick only acts on views tagged "number_button".
     */
    private final void bindButtons() {
        this.display = (EditText) findChild(NavAction.q);
        findChild(NavAction.r).setOnClickListener(this);
        findChild(NavAction.s).setOnClickListener(this);
        findChild(NavAction.t).setOnClickListener(this);
        findChild(NavAction.u).setOnClickListener(this);
        findChild(NavAction.v).setOnClickListener(this);
        findChild(NavAction.w).setOnClickListener(this);
        findChild(NavAction.x).setOnClickListener(this);
        findChild(NavAction.y).setOnClickListener(this);
        findChild(NavAction.z).setOnClickListener(this);
        findChild(NavAction.A).setOnClickListener(this);
        findChild(NavAction.B).setOnClickListener(this);
        findChild(NavAction.C).setOnClickListener(this);
    }

    /**
     * Tagged views must be TextViews, or the casts below throw.
     */
    @Override
    public void onClick(View v) {
        k_2.e(v, "v");
        // Only digit buttons carry the "number_button" tag
        if (v.getTag() != null && k_2.a("number_button", v.getTag())) {
            // The callback runs before the display is updated. Until setOnDigitClick is called,
            // clicks still append to the display.
            l_2<? super String, t_2> callback = this.digitCallback;
            if (callback != null) {
                callback.invoke(((TextView) v).getText().toString());
            }
            TextView textView = this.display;
            if (textView != null) {
                textView.append(((TextView) v).getText());
            }
        }
    }

    /**
     * Keeps one callback; a later call replaces the earlier one.
     */
    public final void setOnDigitClick(l_2<? super String, t_2> callBack) {
        k_2.e(callBack, "callBack");
        this.digitCallback = callBack;
    }

}
