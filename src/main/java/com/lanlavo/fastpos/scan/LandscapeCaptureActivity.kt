package com.lanlavo.fastpos.scan

import com.journeyapps.barcodescanner.CaptureActivity

/** ZXing's scan screen, held in landscape (manifest); tells whether it is on screen. */
class LandscapeCaptureActivity : CaptureActivity() {

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    companion object {
        @Volatile
        private var visible = false

        fun isScanScreenVisible(): Boolean = visible
    }
}
