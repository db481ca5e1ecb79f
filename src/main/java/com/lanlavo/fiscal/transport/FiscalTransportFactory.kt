/*
 * Picks the transport class from the config's communication type and passes it only the fields
 * that kind of link needs.
 */
package com.lanlavo.fiscal.transport

import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalCommunicationType
import com.lanlavo.fiscal.FiscalDeviceConfig

/** Builds the transport a config names; it is returned unconnected. */
object FiscalTransportFactory {

    fun create(config: FiscalDeviceConfig): FiscalTransport = when (config.communicationType) {
        FiscalCommunicationType.BLUETOOTH -> BluetoothSppTransport(config.address)
        FiscalCommunicationType.BRIDGE ->
            BridgeFiscalTransport(config.bridgeHost, config.bridgeComPort, config.bridgeBaudRate)
        FiscalCommunicationType.LAN -> {
            // "ip[:port]": without a port the brand's usual ports are tried in order.
            val address = config.address.trim()
            val host = address.substringBefore(':')
            val ports = brandPorts(config.brand)
            // "host:9100" gives port 9100; "host" alone, or a port that is not a number, falls
            // back to the brand's first port, and the full list still goes to the TCP transport.
            val port = address.substringAfter(':', "").trim().toIntOrNull() ?: ports.first()
            TcpFiscalTransport(host, port, ports)
        }
    }

    // The ports the connection hint names (Datecs: 3999/4999; Eltrade/Tremol: 8000/9100).
    private fun brandPorts(brand: FiscalBrand): List<Int> = when (brand) {
        // Order matters: the first entry is the default port.
        FiscalBrand.DATECS -> listOf(3999, 4999)
        else -> listOf(8000, 9100)
    }
}
