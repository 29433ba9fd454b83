// Stands in for the ZBar barcode scanner view (me.dm7.barcodescanner.zbar): the camera and the decoder are the
// device here, so the scanned text is handed in from outside with scan(text) and reaches the ResultHandler while
// the camera is started.
package me.dm7.barcodescanner.zbar

import android.content.Context
import android.view.View

class Result(val contents: String)

class ZBarScannerView(context: Context) : View(context) {
    private var resultHandler: ResultHandler? = null
    private var cameraStarted = false

    interface ResultHandler {
        fun handleResult(rawResult: Result?)
    }

    fun setResultHandler(resultHandler: ResultHandler) {
        this.resultHandler = resultHandler
    }

    fun startCamera() {
        cameraStarted = true
    }

    fun stopCamera() {
        cameraStarted = false
    }

    // Returns false, delivering nothing, when the camera is stopped or no handler is set.
    fun scan(text: String): Boolean {
        val handler = resultHandler
        if (!cameraStarted || handler == null) return false
        handler.handleResult(Result(text))
        return true
    }
}
