/*
 * Tiruan CameraX lifecycle (androidx.camera:camera-lifecycle): satu kamera belakang.
 * Selama terikat, tiap 100 ms bingkai dari Lensa (berkas "kamera") dikirim ke Preview dan
 * ImageAnalysis. Hanya anggota yang dipanggil aplikasi.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Lensa
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
    private val kamera = Camera()
    @Volatile private var aliran: Thread? = null

    val availableCameraInfos: List<CameraInfo> get() = listOf(kamera.cameraInfo)

    /**
     * The owner and selector are ignored, so frames keep flowing until unbindAll, unlike CameraX,
     * which stops with the lifecycle.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        unbindAll()
        val utama = Handler(Looper.getMainLooper())
        val saya = thread(start = false, isDaemon = true) {
            try {
                while (aliran === Thread.currentThread()) {
                    Lensa.gambar()?.let { bmp ->
                        useCases.filterIsInstance<Preview>().forEach { p -> utama.post { p.surfaceProvider?.onSurfaceRequested(bmp) } }
                        useCases.filterIsInstance<ImageAnalysis>().forEach { it.kirim(bmp) }
                    }
                    Thread.sleep(100)
                }
            } catch (_: InterruptedException) { }
        }
        aliran = saya
        saya.start()
        return kamera
    }

    fun unbindAll() { aliran?.interrupt(); aliran = null }

    companion object {
        private val satu = ProcessCameraProvider()
        suspend fun awaitInstance(context: Context) = satu
    }
}
