package com.lanlavo.fiscal.tremol

object TremolInfoParser {

  /**
   * The two responses are joined before splitting, so field indexes run across both. With fewer
   * than seven fields, the FM number falls back to the last field and missing fields become empty
   * strings.
   */
  fun parseRawDeviceInfo(versionResponse: String, fdResponse: String): RawDeviceInfo {
    val fields = "$versionResponse$fdResponse".split(';')
    return if (fields.size >= 7) {
      RawDeviceInfo(
        serialNumber = fields[5].trim(),
        fiscalMemoryNumber = fields[6].trim(),
        model = fields[3].removePrefix("TREMOL ").trim(),
      )
    } else {
      RawDeviceInfo(
        serialNumber = fields.getOrNull(5)?.trim().orEmpty(),
        fiscalMemoryNumber = fields.lastOrNull()?.trim().orEmpty(),
        model = fields.getOrNull(3)?.removePrefix("TREMOL ")?.trim().orEmpty(),
      )
    }
  }

}
