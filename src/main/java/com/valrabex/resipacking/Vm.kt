/*
 * Runs a scan-and-upload workflow for shipping codes. Camera or manual input is normalised and
 * matched against prefix rules from `info`, filtered for repeats and duplicates, then photographed
 * and written to a file-backed queue. A coroutine started in `init` sends that queue to the server
 * one entry at a time, updates the daily rekap, shows a Kabar for duplicates or rejections, and
 * backs off while the server cannot be reached. The volatile flag `sibuk` keeps the scan path to
 * one code at a time: `perluKirim` or `ambilAlihManual` set it, and `fotoSiap`, `labelKurang` or
 * the `pastikanDobel` outcome clear it.
 */
package com.valrabex.resipacking

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class Vm(app: Application) : AndroidViewModel(app) {

    val sesi = Sesi(app)
    val api = Api(sesi)
    val suara = Suara(app)
    val pelaksanaKamera: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The queue lives under the app's files directory, so entries not yet sent survive process
     * restarts.
     */
    private val antrean = Antrean(File(app.filesDir, "antrean"))

    val info = MutableStateFlow<InfoSaya?>(null)
    /**
     * Starts as logged in whenever a stored token exists, so `init` can load info without a fresh
     * login.
     */
    val masuk = MutableStateFlow(sesi.token != null)
    val galatMuat = MutableStateFlow<String?>(null)
    private val _rekapHariIni = MutableStateFlow<Rekap?>(null)
    val rekapHariIni = _rekapHariIni.asStateFlow()
    val kabar = MutableStateFlow<Kabar?>(null)
    val mengirim = MutableStateFlow<String?>(null)
    val menunggu = MutableStateFlow(0)
    val statusKirim = MutableStateFlow<String?>(null)

    val senter = MutableStateFlow(false)
    @Volatile private var hitungGelap = 0
    @Volatile private var senterDimatikanPengguna = false
    fun senterManual(nyala: Boolean) { senter.value = nyala; if (!nyala) senterDimatikanPengguna = true }
    /**
     * Counts consecutive dark frames (brightness below 85) and switches the torch on at the
     * fourth, returning true only on that frame. For example, readings 80, 70, 90 reset the count
     * to 0, while 80, 70, 60, 50 turn it on. Once the user switches the torch off by hand,
     * `senterDimatikanPengguna` is never cleared in this class, so auto-on stays disabled for this
     * Vm.
     */
    fun catatTerang(t: Int): Boolean {
        if (senter.value || senterDimatikanPengguna) return false
        hitungGelap = if (t < 85) hitungGelap + 1 else 0
        if (hitungGelap >= 4) { senter.value = true; hitungGelap = 0; return true }
        return false
    }

    val petunjuk = MutableStateFlow<String?>(null)
    /**
     * Hints are dropped while a code is being handled, so they do not cover that code's result.
     */
    fun beriPetunjuk(t: String) { if (!sibuk) petunjuk.value = t }

    @Volatile var sibuk = false
        private set

    @Volatile private var kodeTerakhir = ""
    @Volatile private var terakhirTerlihat = 0L

    /**
     * Holds today's codes: server scans not marked "batal" plus every queued entry. Any code found
     * here goes through the duplicate check before it is accepted again.
     */
    private val kodeLokal = Collections.synchronizedSet(HashSet<String>())

    /**
     * Returns -1 before info is loaded; `hitungMenunggu` and `loopKirim` treat values of zero or
     * less as having no user.
     */
    private fun uid() = info.value?.user?.id ?: -1

    /**
     * CONFLATED means `trySend` never blocks, and many wake-ups sent before `loopKirim` reads them
     * collapse into one.
     */
    internal val pemicu = Channel<Unit>(Channel.CONFLATED)

    init {
        if (masuk.value) muatInfo()
        viewModelScope.launch(Dispatchers.IO) { loopKirim() }
    }

    /**
     * `info` must be set first because `uid`, `hariIni` and the matching rules all read it; a 401
     * clears the local session instead of showing an error.
     */
    fun muatInfo() = viewModelScope.launch {
        galatMuat.value = null
        try {
            info.value = api.saya()
            hitungMenunggu()
            muatRekap()
            kirimSekarang()
        } catch (e: ApiError) {
            if (e.kode == 401) keluarLokal() else galatMuat.value = e.message
        }
    }

    fun muatRekap() = viewModelScope.launch {
        try {
            val (rekap, scan) = api.harian(hariIni())
            _rekapHariIni.value = rekap
            // Queued entries are added without filtering by uid.
            val gabung = scan.filter { it.status != "batal" }.map { it.kode } +
                         antrean.semua().map { it.kode }
            // The set's own lock is held so that a concurrent `contains` never sees it cleared but
            // not yet refilled.
            synchronized(kodeLokal) { kodeLokal.clear(); kodeLokal.addAll(gabung) }
        } catch (e: ApiError) {
            if (e.kode == 401) keluarLokal()
        }
    }

    suspend fun login(u: String, p: String) {
        api.login(u, p)
        masuk.value = true
        muatInfo()
    }

    fun keluar() = viewModelScope.launch {
        api.logout()
        keluarLokal()
    }

    /**
     * Leaves the disk queue alone; `loopKirim` skips those entries while `masuk` is false and
     * sends them after the same user logs in again.
     */
    internal fun keluarLokal() {
        sesi.token = null
        info.value = null
        _rekapHariIni.value = null
        masuk.value = false
        kodeLokal.clear()
        menunggu.value = 0
    }

    /**
     * Prefers the server's date when it is non-blank, otherwise formats the device's local date.
     */
    fun hariIni(): String = info.value?.hariIni?.takeIf { it.isNotBlank() }
        ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Upper-cases, then keeps only ASCII letters and digits; for example "jp-12 34ab" becomes
     * "JP1234AB".
     */
    internal fun normal(m: String) = m.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    /**
     * Only the first rule whose prefix matches is checked. For example, with prefix "JP", min 10
     * and max 14, "JP12345678" (10 characters) passes and "JP1234567" is rejected before the rule
     * check by the 8..40 gate.
     */
    private fun cocokTerdaftar(mentah: String): String? {
        val teks = normal(mentah)
        if (teks.length !in 8..40) return null
        val aturan = info.value?.aturan?.firstOrNull { teks.startsWith(it.awalan) } ?: return null
        return if (teks.length in aturan.min..aturan.max) teks else null
    }

    /**
     * A code that matches a known prefix but has the wrong length is rejected here, not accepted
     * as a free code. Free codes pass only when `hanyaTerdaftar` is explicitly false.
     */
    fun cocok(mentah: String): String? {
        cocokTerdaftar(mentah)?.let { return it }
        val teks = normal(mentah)
        if (teks.length !in 8..40 || info.value == null) return null
        val cocokAturan = info.value?.aturan.orEmpty().any { teks.startsWith(it.awalan) }
        if (cocokAturan) return null
        return if (info.value?.hanyaTerdaftar == false) teks else null
    }

    @Volatile private var calon = ""
    @Volatile private var waktuCalon = 0L
    /**
     * A registered match returns immediately. A free code must be seen twice within 1500 ms, for
     * example at 0 ms (null) and then at 800 ms (returned); each call moves the timestamp forward.
     */
    fun pilihKode(daftar: List<String>): String? {
        daftar.firstNotNullOfOrNull { cocokTerdaftar(it) }?.let { calon = ""; return it }
        val k = daftar.firstNotNullOfOrNull { cocok(it) } ?: return null
        val sekarang = System.currentTimeMillis()
        val ulang = k == calon && sekarang - waktuCalon < 1500
        calon = k; waktuCalon = sekarang
        return if (ulang) k else null
    }

    private fun kurirDari(kode: String): String =
        info.value?.aturan?.firstOrNull { kode.startsWith(it.awalan) }?.kurir ?: "Lainnya"

    private fun dobelLokal(kode: String, s: String = "Resi ini sudah Anda scan hari ini.") {
        kabar.value = Kabar(Kabar.Jenis.DOBEL, "RESI DOBEL!", s, kode)
        suara.dobel()
    }

    /**
     * A queued entry for this user counts as a duplicate without any network call. Otherwise the
     * server is asked with a 2500 ms timeout, and a timeout is treated like no connection.
     */
    private fun pastikanDobel(kode: String, lanjut: () -> Unit) {
        if (antrean.semua().any { it.kode == kode && it.uid == uid() }) {
            dobelLokal(kode); return
        }
        sibuk = true
        mengirim.value = kode
        viewModelScope.launch {
            // "" = belum tercatat di server, null = tidak bisa dicek, selain itu pesan dobel
            val ada = try {
                withTimeoutOrNull(2500) { api.cek(kode) ?: "" }
            } catch (e: ApiError) {
                if (e.kode == 401) keluarLokal(); null
            }
            mengirim.value = null
            when {
                ada == "" -> {
                    kodeLokal.remove(kode); sibuk = false; lanjut()
                }
                ada == null -> {
                    sibuk = false
                    dobelLokal(kode, "Resi ini sudah Anda scan (dicek di HP, sedang tanpa internet).")
                }
                else -> {
                    sibuk = false
                    dobelLokal(kode, ada)
                }
            }
            // Restarts the 3 s window in `perluKirim`, so frames of the same code right after the
            // result are ignored.
            terakhirTerlihat = System.currentTimeMillis()
        }
    }

    /**
     * Ignores a code seen again within 3000 ms, and every such sighting extends the window. A code
     * left by `labelKurang` stops being suppressed after 1200 ms, so the label can be retried. A
     * known code goes to the server check and is never accepted directly.
     */
    fun perluKirim(kode: String): Boolean {
        val sekarang = System.currentTimeMillis()
        if (sibuk) return false
        if (kode == kodeKurang && sekarang - waktuKurang > 1200) {
            kodeTerakhir = ""; kodeKurang = ""
        }
        if (kode == kodeTerakhir && sekarang - terakhirTerlihat < 3000) {
            terakhirTerlihat = sekarang; return false
        }
        kodeTerakhir = kode
        terakhirTerlihat = sekarang
        if (kode in kodeLokal) {
            // Clearing `kodeTerakhir` lets the next frame of this code pass the repeat filter; it
            // has already been removed from `kodeLokal`, so it is then accepted.
            pastikanDobel(kode) { kodeTerakhir = "" }
            return false
        }
        sibuk = true
        return true
    }

    fun kodeManualValid(k: String): String? = cocok(k)

    /**
     * Manual entry skips the repeat window and only refreshes it. `lanjut` always runs with
     * `sibuk` set.
     */
    fun ambilAlihManual(kode: String, lanjut: () -> Unit) {
        if (sibuk) return
        kodeTerakhir = kode; terakhirTerlihat = System.currentTimeMillis()
        if (kode in kodeLokal) {
            pastikanDobel(kode) { if (!sibuk) { sibuk = true; lanjut() } }
        } else {
            sibuk = true; lanjut()
        }
    }

    /**
     * Also discards any held incomplete label, so `simpanTertunda` then does nothing.
     */
    fun tutupKabar() { kabar.value = null; tertunda = null }

    @Volatile private var tertunda: Tertunda? = null
    @Volatile private var kodeKurang = ""
    @Volatile private var waktuKurang = 0L
    @Volatile private var bunyiKurang = 0L

    /**
     * Holds the photo until `simpanTertunda` or `tutupKabar`, and releases `sibuk` so scanning
     * continues. The error sound plays at most once per 4000 ms: readings at 0 and 3000 ms give
     * one sound, and 4500 ms gives a second.
     */
    fun labelKurang(kode: String, kurang: List<String>, foto: Bitmap, teks: String, ocr: String, waktu: Long) {
        tertunda = Tertunda(kode, foto, teks, ocr, waktu)
        kabar.value = Kabar(
            Kabar.Jenis.KURANG,
            "⚠ Label belum terbaca penuh",
            "Belum terbaca: ${kurang.joinToString(", ")}. " +
                "Pastikan seluruh label masuk kotak, tidak tertutup, dan tidak silau.",
            kode
        )
        val sekarang = System.currentTimeMillis()
        if (sekarang - bunyiKurang > 4000) { suara.galat(); bunyiKurang = sekarang }
        kodeKurang = kode; waktuKurang = sekarang
        kodeTerakhir = kode; terakhirTerlihat = sekarang
        mengirim.value = null; sibuk = false
    }

    fun simpanTertunda() {
        val t = tertunda ?: return
        tertunda = null
        kodeKurang = ""
        // Skips saving if the code was stored by another path in the meantime.
        if (kodeLokal.contains(t.kode)) return
        fotoSiap(t.kode)
        antrekan(t.kode, t.foto, t.teks, t.waktu, t.ocr)
    }

    fun mulaiMemotret(kode: String) { mengirim.value = kode }

    /**
     * Adds the code to `kodeLokal` and raises the count before the disk write, so the UI updates
     * at once; `antrekan` later recounts from disk and removes the code if the write fails.
     */
    fun fotoSiap(kode: String) {
        petunjuk.value = null
        if (tertunda?.kode == kode) tertunda = null
        if (kodeKurang == kode) kodeKurang = ""
        kodeLokal.add(kode)
        menunggu.value++
        kabar.value = Kabar(Kabar.Jenis.BERHASIL, "Tersimpan ✓", kurirDari(kode), kode)
        suara.berhasil()
        terakhirTerlihat = System.currentTimeMillis()
        mengirim.value = null
        sibuk = false
    }

    private class Tertunda(
        val kode: String, val foto: Bitmap, val teks: String, val ocr: String, val waktu: Long
    )

    /**
     * Compression and file I/O run on the IO dispatcher; the count is recomputed and the send loop
     * woken whether or not the write succeeded.
     */
    fun antrekan(kode: String, foto: Bitmap, teksLabel: String, waktuMs: Long, ocr: String = "") = viewModelScope.launch(Dispatchers.IO) {
        try {
            antrean.tambah(uid(), kode, waktuMs, teksLabel, ocr, kompres(foto))
        } catch (e: Exception) {
            kodeLokal.remove(kode)
            kabar.value = Kabar(
                Kabar.Jenis.GAGAL, "Gagal menyimpan", e.message ?: "Memori HP penuh?", kode
            )
            suara.galat()
        }
        hitungMenunggu()
        pemicu.trySend(Unit)
    }

    private fun hitungMenunggu() {
        // Counts only the current user's entries, so another user's leftovers never show.
        menunggu.value = if (uid() > 0) antrean.jumlah(uid()) else 0
    }

    // Mengirim antrean satu per satu; jeda berlipat (maks. 30 detik) selama server gagal dihubungi.
    private suspend fun loopKirim() {
        var jeda = 3000L
        while (true) {
            val uid = uid()
            // Takes the first queued entry belonging to the current user; when there is none, the
            // loop waits up to 30 s or until woken, then checks again.
            val berikut = if (masuk.value && uid > 0) antrean.semua().firstOrNull { it.uid == uid } else null
            if (berikut == null) {
                statusKirim.value = null
                withTimeoutOrNull(30_000) { pemicu.receive() }
                continue
            }
            try {
                // Age of the scan in seconds, clamped at 0 if the clock moved back; for example
                // queued at 10 000 ms and sent at 75 500 ms gives 65.
                val detik = ((System.currentTimeMillis() - berikut.waktuMs) / 1000).coerceAtLeast(0)
                val h = api.scan(berikut.kode, berikut.foto.readBytes(), berikut.teks, berikut.id, detik, berikut.ocr)
                // Any server answer, including Dobel or Ditolak, removes the entry, so it is never
                // resent.
                antrean.hapus(berikut.id)
                when (h) {
                    is HasilScan.Berhasil -> _rekapHariIni.value = h.rekap
                    is HasilScan.Dobel -> {
                        kabar.value = Kabar(Kabar.Jenis.DOBEL, "RESI DOBEL!", h.pesan, berikut.kode)
                        suara.dobel()
                    }
                    is HasilScan.Ditolak -> {
                        kodeLokal.remove(berikut.kode)
                        kabar.value = Kabar(Kabar.Jenis.DITOLAK, "Ditolak server", h.pesan, berikut.kode)
                        suara.galat()
                    }
                }
                statusKirim.value = null
                hitungMenunggu()
                jeda = 3000
            } catch (e: ApiError) {
                // The entry stays queued; with `masuk` now false the loop goes idle until the next
                // login.
                if (e.kode == 401) { withContext(Dispatchers.Main) { keluarLokal() } }
                else {
                    statusKirim.value = if (e.kode == -1) "Tidak ada sinyal — data aman di HP, dikirim otomatis"
                                        else "Server sibuk — dicoba lagi"
                    // Waits the current delay unless `kirimSekarang` or a new entry wakes it
                    // earlier; the delays go 3000, 6000, 12000, 24000, then stay at 30000 ms.
                    withTimeoutOrNull(jeda) { pemicu.receive() }
                    jeda = (jeda * 2).coerceAtMost(30_000)
                }
            } catch (e: CancellationException) {
                // The Vm is cleared mid-send: the entry stays queued for the next start.
                throw e
            } catch (e: Exception) {
                // Other failures, such as an unreadable photo file, drop the entry so it cannot
                // block the entries behind it.
                antrean.hapus(berikut.id)
                hitungMenunggu()
            }
        }
    }

    fun kirimSekarang() { pemicu.trySend(Unit) }

    private fun kompres(b: Bitmap): ByteArray {
        // Limits the longer side to 1800 px; for example 4000×3000 scales by 0.45 to 1800×1350,
        // while smaller images are kept as they are and encoded as JPEG at quality 80.
        val skala = minOf(1f, 1800f / maxOf(b.width, b.height))
        val bmp = if (skala < 1f) Bitmap.createScaledBitmap(
            b, (b.width * skala).toInt(), (b.height * skala).toInt(), true
        ) else b
        return ByteArrayOutputStream().use { keluaran ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, keluaran)
            keluaran.toByteArray()
        }
    }

    /**
     * `loopKirim` ends with `viewModelScope`; only the sound and the camera executor need
     * releasing here.
     */
    override fun onCleared() {
        suara.lepas()
        pelaksanaKamera.shutdown()
    }
}
