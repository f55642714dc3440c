/*
 * Feeds each camera frame's luminance plane to ZXing's QR reader until one decodes, then hands the
 * text back as the activity result and finishes. Frames come from CameraFrames, opened in onCreate
 * and released in onDestroy.
 */
package com.zentelix.deviceowner.knox.license

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import camera.CameraFrames
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zentelix.deviceowner.R

/**
 * Reads camera frames until one holds a QR code, then returns its text as the result extra
 * "qr_code_data".
 */
class QRCodeScannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scanner)
        CameraFrames.open { luminance, width, height -> onPreviewFrame(luminance, width, height) }
    }

    private fun onPreviewFrame(luminance: ByteArray, width: Int, height: Int) {
        // Frames can still arrive after finish(); this stops a second decode and a second
        // setResult.
        if (isFinishing) return
        try {
            // The crop covers the whole frame, unmirrored, so luminance must hold at least width *
            // height bytes.
            val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
            setResult(Activity.RESULT_OK, Intent().putExtra("qr_code_data", result.text))
            finish()
        } catch (e: ReaderException) {
            // No QR code in this frame: wait for the next one
        }
    }

    override fun onDestroy() {
        CameraFrames.release()
        super.onDestroy()
    }
}
