/*
 * Checks that FiscalTransportFactory.create picks the transport class from the connection type.
 * For LAN it also checks the port: the one in the address when given, else 3999 for Datecs and
 * 8000 for Tremol.
 */
package com.lanlavo.fiscal.transport

import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The transport each connection type gets, and the LAN port rule. */
class FiscalTransportFactoryTest {

    /**
     * Every config carries bridge host and COM port, so the BRIDGE case needs no address. The
     * model id stays a Datecs one even when the brand is Tremol.
     */
    private fun config(type: FiscalCommunicationType, address: String, brand: FiscalBrand = FiscalBrand.DATECS) =
        FiscalDeviceConfig(brand, "datecs_fp_700x", type, address, bridgeHost = "127.0.0.1:1", bridgeComPort = "COM2")

    @Test
    fun connectionTypeChoosesTransport() {
        assertTrue(FiscalTransportFactory.create(config(FiscalCommunicationType.BLUETOOTH, "00:11:22:33:44:55")) is BluetoothSppTransport)
        assertTrue(FiscalTransportFactory.create(config(FiscalCommunicationType.BRIDGE, "")) is BridgeFiscalTransport)
        val lan = FiscalTransportFactory.create(config(FiscalCommunicationType.LAN, "127.0.0.1:4321"))
        assertEquals(4321, (lan as TcpFiscalTransport).connectedPort())
    }

    @Test
    fun lanWithoutPortUsesTheBrandsFirstPort() {
        val datecs = FiscalTransportFactory.create(config(FiscalCommunicationType.LAN, "127.0.0.1"))
        val tremol = FiscalTransportFactory.create(config(FiscalCommunicationType.LAN, "127.0.0.1", FiscalBrand.TREMOL))
        // The default port comes from the brand alone, as both configs share the same model id.
        assertEquals(3999, (datecs as TcpFiscalTransport).connectedPort())
        assertEquals(8000, (tremol as TcpFiscalTransport).connectedPort())
    }
}
