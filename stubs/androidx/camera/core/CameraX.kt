/*
 * Tiruan CameraX core (androidx.camera:camera-core): perangkat kamera, tidak ada di registry.
 * Hanya anggota yang dipanggil MainActivity, dengan nama dan bentuk API aslinya.
 * Pemandangan di depan lensa = berkas gambar yang dinamai properti sistem "kamera"
 * (dibaca ulang tiap bingkai; tanpa berkas, tanpa bingkai). Senter dan fokus diterima.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

internal object Lensa {
    fun gambar(): Bitmap? = System.getProperty("kamera")?.let { BitmapFactory.decodeFile(it) }
}

object TorchState { const val OFF = 0; const val ON = 1 }

class CameraInfo internal constructor() {
    internal val senter = MutableLiveData(TorchState.OFF)
    val torchState: LiveData<Int> get() = senter
}

class CameraControl internal constructor(private val info: CameraInfo) {
    fun enableTorch(torch: Boolean) = info.senter.postValue(if (torch) TorchState.ON else TorchState.OFF)
    // Pemandangan diam selalu tajam: permintaan fokus cukup diterima.
    fun startFocusAndMetering(action: FocusMeteringAction) = Unit
}

class Camera internal constructor() {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)
}

class CameraSelector private constructor() {
    companion object { @JvmField val DEFAULT_BACK_CAMERA = CameraSelector() }
}

class MeteringPoint internal constructor(val x: Float, val y: Float)

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float, useCase: UseCase) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction private constructor(val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) { fun build() = FocusMeteringAction(point) }
}

interface ImageInfo { val rotationDegrees: Int }

interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
}

internal class Bingkai(private val bmp: Bitmap, private val tutup: () -> Unit = {}) : ImageProxy, ImageInfo {
    override val imageInfo get() = this
    // The rotation is always 0 in this stub, unlike CameraX, which reports the rotation the image
    // needs.
    override val rotationDegrees get() = 0
    override fun toBitmap() = bmp
    override fun close() = tutup()
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    internal var surfaceProvider: SurfaceProvider? = null
    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }
    /** Menerima tiap bingkai kamera (tiruan: berupa Bitmap). */
    fun interface SurfaceProvider { fun onSurfaceRequested(frame: Bitmap) }
    class Builder { fun build() = Preview() }
}

class ImageAnalysis private constructor() : UseCase() {
    private var analyzer: Pair<Executor, Analyzer>? = null
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = executor to analyzer }

    /** STRATEGY_KEEP_ONLY_LATEST: bingkai berikut baru datang setelah yang ini ditutup. */
    internal fun kirim(bmp: Bitmap) {
        val (pelaksana, a) = analyzer ?: return
        val selesai = CountDownLatch(1)
        pelaksana.execute { a.analyze(Bingkai(bmp) { selesai.countDown() }) }
        selesai.await()
    }

    fun interface Analyzer { fun analyze(image: ImageProxy) }
    class Builder {
        /**
         * The strategy argument is ignored in this stub: kirim always waits for each frame to be
         * closed, unlike CameraX, which follows the chosen strategy.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }
    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) = executor.execute {
        val foto = Lensa.gambar()
        if (foto == null) callback.onError(ImageCaptureException("Kamera tidak menangkap gambar"))
        else callback.onCaptureSuccess(Bingkai(foto))
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()
        open fun onError(exception: ImageCaptureException) = Unit
    }
    class Builder { fun build() = ImageCapture() }
}
