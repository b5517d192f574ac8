/*
 * Groups a camera, an analysis use case and an x, y point.
 */
package com.valrabex.resipacking

import androidx.camera.core.Camera
import androidx.camera.core.UseCase

internal class Fokus(
    val kamera: Camera,
    val analisis: UseCase,
    val x: Float,
    val y: Float
)
