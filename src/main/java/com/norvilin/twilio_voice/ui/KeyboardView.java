package com.norvilin.twilio_voice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

import voice.Layouts;
import voice.NavAction;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class KeyboardView extends FrameLayout implements android.view.View.OnClickListener {
    private Function1<? super String, Unit> digitCallback;
    private EditText display;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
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
        Intrinsics.checkNotNullParameter(v, "v");
        // Only digit buttons carry the "number_button" tag
        if (v.getTag() != null && Intrinsics.areEqual("number_button", v.getTag())) {
            // The callback runs before the display is updated. Until setOnDigitClick is called,
            // clicks still append to the display.
            Function1<? super String, Unit> callback = this.digitCallback;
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
    public final void setOnDigitClick(Function1<? super String, Unit> callBack) {
        Intrinsics.checkNotNullParameter(callBack, "callBack");
        this.digitCallback = callBack;
    }

}
