/*
 * Tiruan ML Kit (com.google.mlkit:vision-common): mesin ML Kit berupa pustaka native Android
 * yang tidak bisa dimuat di Robolectric. Hanya anggota yang dipanggil aplikasi.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
