/*
 * Checks, through the Dart helper, that registerToken replies true and that an event sent via
 * CallSettings reaches the Dart side as a map of the event name and its data.
 */
package com.SolveRio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import voice.CallSettings

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launchingMainActivityRegistersBothChannels() {
        val dart = Dart()

        assertEquals(true, dart.call("registerToken", hashMapOf("accessToken" to "a", "deviceToken" to "d"))!!.value)
        CallSettings.instance.sendEvent("ringing", mapOf("callId" to "CA1"))
        assertEquals(listOf(mapOf("event" to "ringing", "data" to mapOf("callId" to "CA1"))), dart.events)
    }
}
