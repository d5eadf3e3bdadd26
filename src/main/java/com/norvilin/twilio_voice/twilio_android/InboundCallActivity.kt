/*
 * Only sets the call layout as its content; no call logic runs in this class itself.
 */
package com.norvilin.twilio_voice.twilio_android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.SolveRio.R

/**
 * Hosts the call screens: the incoming call first, then the ongoing call.
 */
class InboundCallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inbound_call_activity)
    }
}
