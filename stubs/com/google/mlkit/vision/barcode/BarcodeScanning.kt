/*
 * Tiruan ML Kit barcode (com.google.mlkit:barcode-scanning; mesinnya native Android):
 * piksel gambar diserahkan ke ZXing (com.google.zxing:core), hasil sebagai Task asli.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

class BarcodeScanner internal constructor() {
    private val kerja = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(kerja) {
        // rotationDegrees is ignored here, unlike ML Kit, which uses it to orient the image before
        // scanning.
        val b = image.bitmap
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val gambar = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))
        val hasil = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(gambar, mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (_: NotFoundException) { emptyArray() }
        hasil.map { r ->
            val xs = r.resultPoints.map { it.x.toInt() }
            val ys = r.resultPoints.map { it.y.toInt() }
            Barcode(r.text, Rect(xs.min(), ys.min(), xs.max(), ys.max()))
        }
    }
}

object BarcodeScanning {
    @JvmStatic fun getClient() = BarcodeScanner()
}
