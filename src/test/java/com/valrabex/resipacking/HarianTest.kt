/*
 * UI tests for the daily and history tabs. Scans are posted straight to the server through the
 * app's own Api with the logged-in Sesi, each with an age in seconds. The screens are then checked
 * for counts, cancellation and per-day detail.
 */
package com.valrabex.resipacking

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HarianTest {
    @get:Rule(order = 0) val server = Server()
    @get:Rule(order = 1) val layar = createAndroidComposeRule<MainActivity>()

    /** Scan yang dibuat umur detik lalu, dikirim lewat Api aplikasi dengan sesi yang sedang masuk. */
    private fun scan(kode: String, umur: Long) = runBlocking {
        Api(Sesi(RuntimeEnvironment.getApplication())).scan(kode, byteArrayOf(1), "Shopee\nPenerima: Ani", kode, umur)
    }

    /**
     * n days back from now at 86,400,000 ms per day, in the same format the app uses for dates.
     */
    private fun tanggal(hariLalu: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - hariLalu * 86_400_000L))

    @Test fun hariIniDenganPembatalan() {
        layar.masuk()
        layar.tunggu("Menunggu kirim: 0")
        scan("JP1111111111", 0)
        // This scan is 11 minutes old; the test expects cancelling it to be refused, while the
        // fresh scan can be cancelled.
        scan("JP2222222222", 11 * 60)
        layar.klik("Hari ini")
        layar.tunggu("Paket 2 · Retur 0 · Batal 0")
        layar.klik("JP1111111111")
        layar.klik("Ya, batalkan")
        layar.tunggu("Resi JP1111111111 dibatalkan.")
        // After the cancellation the summary reloads, moving one parcel from Paket to Batal.
        layar.tunggu("Paket 1 · Retur 0 · Batal 1")
        layar.klik("JP2222222222")
        layar.tunggu("Lewat batas waktu. Minta admin membatalkan dari dashboard.")
    }

    @Test fun riwayatDanDetailHari() {
        layar.masuk()
        layar.tunggu("Menunggu kirim: 0")
        scan("JP1111111111", 0)
        // A scan a full day old lands on yesterday, so today's detail must list only JP1111111111.
        scan("JP3333333333", 86_400)
        layar.klik("Riwayat")
        layar.tunggu("${tanggal(1)}: 1 paket, 0 retur, 0 batal")
        layar.klik("${tanggal(0)}: 1 paket, 0 retur, 0 batal")
        layar.tunggu("JP1111111111")
        layar.tunggu("JP3333333333", ada = false)
    }
}
