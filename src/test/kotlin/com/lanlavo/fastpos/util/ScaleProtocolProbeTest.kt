/*
 * Runs ScaleProtocolProbe.probe against a SerialBridgeStub that exposes COM3 with one queued
 * request and reply. It checks the protocol id reported when the reply matches the expected
 * weight, and that a different weight fails with the weight read shown in the message.
 */
package com.lanlavo.fastpos.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.bridge.SerialBridgeStub

/** The scale probe over FastBridge: which protocol the scale on a COM port answers. */
class ScaleProtocolProbeTest {

    private val bridge = SerialBridgeStub(listOf("COM3")).start()

    @After
    fun stop() = bridge.close()

    @Test
    fun findsTheProtocolWhoseAnswerIsTheExpectedWeight() {
        // Pairs the SI request with a reply of 1.250 kg on COM3, which matches the expected 1.25.
        bridge.queue("COM3", "SI\r\n".toByteArray(), "S S      1.250 kg\r\n".toByteArray())

        val r = ScaleProtocolProbe.probe(bridge.host, "COM3", 9600, 1.25)

        assertTrue(r.message, r.success)
        assertEquals("SICS", r.protocolId)
        // A listen-only read comes first, for scales that send their weight unasked.
        assertEquals(0, bridge.sent.first().second.size)
    }

    @Test
    fun aWeightOtherThanTheExpectedOneFails() {
        // The reply reads 2.000 while 1.25 is expected, so the probe must fail and name the weight
        // it read.
        bridge.queue("COM3", "W\r".toByteArray(), "02.000\r".toByteArray())

        val r = ScaleProtocolProbe.probe(bridge.host, "COM3", 9600, 1.25)

        assertFalse(r.success)
        assertTrue(r.message, r.message.contains("2.000"))
    }
}
