/*
 * Maps the brand in a device config to a new driver for that brand.
 */
package com.lanlavo.fiscal

import com.lanlavo.fiscal.daisy.DaisyFiscalDriver
import com.lanlavo.fiscal.datecs.DatecsFiscalDriver
import com.lanlavo.fiscal.eltrade.EltradeFiscalDriver
import com.lanlavo.fiscal.tremol.TremolFiscalDriver

object FiscalDriverFactory {
    fun create(config: FiscalDeviceConfig): FiscalDeviceDriver {
        // Each call builds a fresh driver, and this when has no else branch, so it must cover
        // every FiscalBrand value to compile.
        return when (config.brand) {
            FiscalBrand.DATECS -> DatecsFiscalDriver()
            FiscalBrand.DAISY -> DaisyFiscalDriver()
            FiscalBrand.ELTRADE -> EltradeFiscalDriver()
            FiscalBrand.TREMOL -> TremolFiscalDriver()
        }
    }
}
