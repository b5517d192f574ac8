/*
 * Tiruan ML Kit barcode (com.google.mlkit:barcode-scanning): satu barcode yang ditemukan.
 */
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val rawValue: String?, val boundingBox: Rect?)
