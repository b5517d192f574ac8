/*
 * Tiruan PreviewView (androidx.camera:camera-view): menampilkan bingkai terakhir kamera tiruan.
 */
package androidx.camera.view

import android.content.Context
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : ImageView(context) {
    val surfaceProvider = Preview.SurfaceProvider { frame -> setImageBitmap(frame) }
}
