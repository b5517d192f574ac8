/*
 * Camera flow tests under Robolectric with native graphics. depanKamera draws a label bitmap and
 * publishes it as a PNG through the kamera system property, and each test then watches the scan
 * tab's texts and queue count. They cover saving and duplicates, a label without a recipient line,
 * manual entry, and offline queueing. They also cover queue persistence when the activity dies
 * mid-upload, a server-side rule change, and the automatic torch.
 */
package com.valrabex.resipacking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import java.io.File
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    @get:Rule(order = 0) val server = Server()
    @get:Rule(order = 1) val layar = createAndroidComposeRule<MainActivity>()

    /** Pemandangan di depan kamera tiruan: label putih dengan barcode (bila ada) dan baris teks. */
    private fun depanKamera(kode: String?, vararg baris: String, latar: Int = Color.WHITE) {
        // Height grows by 80 px per text line: three lines give 1000×640, with baselines at 360,
        // 440 and 520.
        val bmp = Bitmap.createBitmap(1000, 400 + 80 * baris.size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).apply { drawColor(latar) }
        val tinta = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
        // The Code 128 matrix is 800 wide, and each dark module column becomes a 1-px bar from y
        // 60 to 260, starting at x 100.
        kode?.let { val m = Code128Writer().encode(it, BarcodeFormat.CODE_128, 800, 200)
            for (x in 0 until m.width) if (m[x, 0]) c.drawRect(100f + x, 60f, 101f + x, 260f, tinta) }
        baris.forEachIndexed { i, t -> c.drawText(t, 100f, 360f + 80 * i, tinta) }
        val f = File.createTempFile("kamera", ".png").apply { deleteOnExit(); outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Tests clear this property once a label has been handled.
        System.setProperty("kamera", f.path)
    }

    private fun label(kode: String) = depanKamera(kode, "Shopee", kode, "Penerima: Ani Wijaya")

    @Test fun labelTersimpanTerkirimLaluDobel() {
        layar.masuk()
        label("JP1234567890")
        layar.tunggu("Tersimpan ✓")
        layar.tunggu("Hari ini: 1 paket · Menunggu kirim: 0")
        System.clearProperty("kamera")
        // The code stays out of view for 3.5 s before the same label returns, and that second
        // sighting must be flagged as a duplicate.
        Thread.sleep(3500)
        label("JP1234567890")
        layar.tunggu("RESI DOBEL!")
    }

    @Test fun labelTanpaPenerimaDisimpanSaja() {
        layar.masuk()
        // Only the code line is printed, so the OCR text lacks penerima and baca reports the label
        // as incomplete; Simpan saja then saves it anyway.
        depanKamera("JP1234567891", "JP1234567891")
        layar.tunggu("Label belum terbaca penuh")
        System.clearProperty("kamera")
        layar.klik("Simpan saja")
        layar.tunggu("Hari ini: 1 paket")
    }

    @Test fun ketikResiManual() {
        layar.masuk()
        // No barcode is drawn, so the scan can only come from the typed code.
        depanKamera(null, "Tokopedia", "JP5555566666", "Penerima: Budi")
        layar.klik("Ketik resi")
        layar.onNode(hasSetTextAction()).performTextReplacement("AB12")
        layar.klik("Potret label")
        layar.tunggu("Nomor resi tidak dikenali")
        layar.onNode(hasSetTextAction()).performTextReplacement("jp-55555 66666")
        layar.klik("Potret label")
        layar.tunggu("Tersimpan ✓")
        layar.tunggu("Hari ini: 1 paket")
    }

    @Test fun tanpaSinyalMenungguLaluTerkirim() {
        layar.masuk()
        layar.tunggu("Menunggu kirim: 0")
        // With the server down, the scan stays queued and a no-signal status appears; Kirim
        // sekarang after the restart must empty the queue.
        server.matikan()
        label("JP7777788888")
        layar.tunggu("Menunggu kirim: 1")
        layar.tunggu("Tidak ada sinyal")
        server.nyalakan()
        layar.klik("Kirim sekarang")
        layar.tunggu("Hari ini: 1 paket · Menunggu kirim: 0")
    }

    @Test fun antreanTetapBilaAplikasiDitutupSaatMengirim() {
        layar.masuk()
        layar.tunggu("Menunggu kirim: 0")
        server.matikan()
        // This is the same Vm the activity uses, because viewModel() in MainActivity scopes it to
        // the activity.
        val vm = ViewModelProvider(layar.activity)[Vm::class.java]
        val foto = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        vm.antrekan("JP1111122222", foto, "", 1)
        vm.antrekan("JP1111122223", foto, "", 2)
        layar.tunggu("Menunggu kirim: 2")
        val dir = File(layar.activity.filesDir, "antrean")
        // A plain socket takes over the API port to catch the first upload and hold it unanswered.
        ServerSocket(URI(BuildConfig.API).port).use { ss ->
            vm.kirimSekarang()
            ss.accept().use { s ->
                val masuk = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                val kepala = generateSequence { masuk.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                val panjang = kepala.first { it.startsWith("Content-Length", true) }.substringAfter(":").trim().toInt()
                masuk.read(CharArray(panjang))
                // Aplikasi ditutup selagi unggahan pertama menunggu jawaban server.
                layar.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
                // The 409 reply arrives only after the activity is destroyed, and both queued
                // scans must still be on disk afterwards.
                s.getOutputStream().write("HTTP/1.1 409 Conflict\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".toByteArray())
                Thread.sleep(1000)
            }
        }
        assertEquals(2, Antrean(dir).semua().size)
    }

    @Test fun aturanServerBerubahKodeDitolak() {
        layar.masuk()
        layar.tunggu("Menunggu kirim: 0")
        server.matikan()
        // The server data is rewritten so its rule no longer admits the 12-character code; the
        // scan must be reported as rejected and not left in the queue.
        server.ubahData = { it.replace("\"min\": 12", "\"min\": 13") }
        server.nyalakan()
        label("JP1234567892")
        layar.tunggu("Ditolak server")
        layar.tunggu("Menunggu kirim: 0")
    }

    @Test fun senterOtomatisLaluDimatikan() {
        layar.masuk()
        val senter = runBlocking { ProcessCameraProvider.awaitInstance(layar.activity) }.availableCameraInfos[0].torchState
        fun tungguSenter(n: Int) = layar.waitUntil(30_000) { layar.waitForIdle(); senter.value == n }
        // A uniform grey of 30 in each channel makes terang return 30 for every frame. The torch
        // must come on by itself, turn off from the switch, and still be off a second later.
        depanKamera(null, latar = Color.rgb(30, 30, 30))
        tungguSenter(TorchState.ON)
        layar.onNode(isToggleable()).performClick()
        tungguSenter(TorchState.OFF)
        Thread.sleep(1000)
        layar.waitForIdle()
        assertEquals(TorchState.OFF, senter.value)
    }
}
