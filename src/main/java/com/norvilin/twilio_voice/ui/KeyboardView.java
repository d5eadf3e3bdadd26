/*
 * Builds a phone keypad view: the constructor inflates the keypad layout, keeps its display field
 * and registers this view as click listener on twelve keys. A click on a key tagged as a number
 * button is passed as a string to the single registered callback and then appended to the display,
 * so each digit reaches the caller and also shows on screen.
 */
package com.norvilin.twilio_voice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

import com.SolveRio.R;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class KeyboardView extends FrameLayout implements android.view.View.OnClickListener {
    /**
     * Holds at most one listener; it stays null until setOnDigitClick is called, and until then
     * clicks only update the display.
     */
    private Function1<? super String, Unit> digitCallback;
    private EditText display;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        inflateLayout();
    }

    private final <T extends View> T findChild(int id) {
        return super.findViewById(id);
    }

    private final void inflateLayout() {
        View.inflate(getContext(), R.layout.keypad, this);
        bindButtons();
    }

    /**
     * Must run after inflation, since every lookup here searches the keypad views just added to
     * this layout.
     */
    private final void bindButtons() {
        this.display = findChild(R.id.keypad_display);
        findChild(R.id.key_1).setOnClickListener(this);
        findChild(R.id.key_2).setOnClickListener(this);
        findChild(R.id.key_3).setOnClickListener(this);
        findChild(R.id.key_4).setOnClickListener(this);
        findChild(R.id.key_5).setOnClickListener(this);
        findChild(R.id.key_6).setOnClickListener(this);
        findChild(R.id.key_7).setOnClickListener(this);
        findChild(R.id.key_8).setOnClickListener(this);
        findChild(R.id.key_9).setOnClickListener(this);
        findChild(R.id.key_star).setOnClickListener(this);
        findChild(R.id.key_0).setOnClickListener(this);
        findChild(R.id.key_pound).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Only digit buttons carry the "number_button" tag
        if (v.getTag() != null && Intrinsics.areEqual("number_button", v.getTag())) {
            Function1<? super String, Unit> callback = this.digitCallback;
            if (callback != null) {
                // The tagged view must be a TextView; its label text, such as "5", is the string
                // the callback receives.
                callback.invoke(((TextView) v).getText().toString());
            }
            TextView textView = this.display;
            if (textView != null) {
                textView.append(((TextView) v).getText());
            }
        }
    }

    /**
     * Each call replaces the previous callback rather than adding another.
     */
    public final void setOnDigitClick(Function1<? super String, Unit> callBack) {
        Intrinsics.checkNotNullParameter(callBack, "callBack");
        this.digitCallback = callBack;
    }

}
