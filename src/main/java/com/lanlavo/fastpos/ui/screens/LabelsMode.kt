package com.lanlavo.fastpos.ui.screens

// ================== ЕТИКЕТИ ==================
enum class LabelsMode { SendToBarcodePrinterPro, DirectPrint }
