/*
 * Drives a Compose UI over the view model Vm: Aplikasi picks the login screen or the tabbed main
 * screen from vm.masuk, and the main screen waits for vm.info before showing the scan, daily,
 * history or account tab. On the scan tab, LayarScan binds preview, analysis and capture use cases
 * to the back camera and installs Pemindai as the analyzer. Each frame is sampled for brightness
 * and searched for barcodes, and a chosen code leads to a still photo whose OCR text decides
 * between vm.antrekan and vm.labelKurang. Camera and ML Kit callbacks run on vm.pelaksanaKamera
 * and are gated by vm.sibuk. The other tabs load server data through coba, which turns an ApiError
 * into a message and sends a 401 back to login.
 */
package com.valrabex.resipacking

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color as WarnaPiksel
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * viewModel() scopes the Vm to this activity, so it survives configuration changes and the tests
 * can fetch the same instance through ViewModelProvider.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Aplikasi(viewModel()) } }
    }
}

/**
 * Switches screens only on vm.masuk, so a login or logout just has to change that flow; local
 * state of the branch that is not shown is dropped.
 */
@Composable
fun Aplikasi(vm: Vm) {
    val masuk by vm.masuk.collectAsState()
    if (masuk) LayarUtama(vm) else LayarMasuk(vm)
}

/**
 * Username is prefilled from the stored session while the password always starts empty; pesan
 * holds the last failure text and proses locks the button while a login call is in flight.
 */
@Composable
fun LayarMasuk(vm: Vm) {
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf(vm.sesi.username) }
    var password by remember { mutableStateOf("") }
    var pesan by remember { mutableStateOf<String?>(null) }
    var proses by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true)
        OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        pesan?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({
            proses = true
            scope.launch {
                // A successful vm.login clears the message, any exception shows its message
                // instead, and proses is reset in both cases so the button enables again.
                pesan = try { vm.login(username.trim(), password); null } catch (e: Exception) { e.message }
                proses = false
            }
        }, enabled = username.isNotBlank() && password.isNotEmpty() && !proses) { Text("Masuk") }
    }
}

/**
 * The tab index lives here and is handed to BottomNavigationBarContent; no tab content is composed
 * until vm.info is non-null, so every tab can rely on account info having loaded.
 */
@Composable
fun LayarUtama(vm: Vm) {
    val tab = remember { mutableIntStateOf(0) }
    val info by vm.info.collectAsState()
    val galat by vm.galatMuat.collectAsState()
    Scaffold(bottomBar = { NavigationBar { BottomNavigationBarContent(tab) } }) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Copied to a local val so the delegated state can be smart-cast to non-null for
            // LayarAkun.
            val i = info
            if (i == null) Column(Modifier.padding(24.dp)) {
                // While info is null, galat decides between a loading text and an error with a
                // retry that calls vm.muatInfo again.
                Text(galat ?: "Memuat…")
                if (galat != null) Button({ vm.muatInfo() }) { Text("Coba lagi") }
            } else when (tab.intValue) {
                // Index 0 is the starting tab, and any index above 2 falls through to the account
                // screen.
                0 -> LayarScan(vm)
                1 -> LayarHarian(vm)
                2 -> LayarRiwayat(vm)
                else -> LayarAkun(vm, i)
            }
        }
    }
}

/** Pemanggilan server dari layar: 401 kembali ke layar masuk, galat lain jadi pesan. */
private suspend fun <T> Vm.coba(pesan: MutableState<String?>, f: suspend () -> T): T? =
    try { f() } catch (e: ApiError) { if (e.kode == 401) keluarLokal(); pesan.value = e.message; null }

// ---------------- Scan ----------------

/** Penganalisis bingkai kamera: barcode -> foto -> baca label -> simpan ke antrean. */
internal class Pemindai(
    private val vm: Vm, val kamera: Camera, private val analisis: ImageAnalysis, private val jepret: ImageCapture
) : ImageAnalysis.Analyzer {
    /**
     * Both ML Kit clients are created once per Pemindai and reused for every frame and photo.
     */
    private val pemindai = BarcodeScanning.getClient()
    private val pembaca = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Barcode results, capture callbacks and OCR results are all delivered on this executor, the
     * same one LayarScan passes to setAnalyzer.
     */
    private val pelaksana = vm.pelaksanaKamera
    @Volatile private var terakhir: Bitmap? = null

    /**
     * Frames that arrive while vm.sibuk is true are closed at once. Otherwise the ImageProxy stays
     * open until the barcode task completes, and with STRATEGY_KEEP_ONLY_LATEST no new frame is
     * delivered before that close, so only one barcode pass runs at a time.
     */
    override fun analyze(image: ImageProxy) {
        if (vm.sibuk) { image.close(); return }
        val bmp = image.toBitmap().also { terakhir = it }
        // Brightness is reported for every analysed frame, even one without a barcode; ScanTest
        // expects a dark scene alone to switch the torch on.
        vm.catatTerang(terang(bmp))
        // The frame's rotation is passed along so ML Kit reads the barcode upright; the bitmap
        // itself is not rotated here.
        pemindai.process(InputImage.fromBitmap(bmp, image.imageInfo.rotationDegrees))
            .addOnSuccessListener(pelaksana) { pilih(it, bmp) }
            .addOnCompleteListener(pelaksana) { image.close() }
    }

    /**
     * An empty result only posts a hint. Otherwise vm.pilihKode chooses among the raw values, and
     * barcodes with no raw value are dropped. A null result means no code is settled yet, so focus
     * moves to the first barcode and a hold-still hint is shown. A settled code is photographed
     * only when vm.perluKirim returns true.
     */
    private fun pilih(daftar: List<Barcode>, bmp: Bitmap) {
        if (daftar.isEmpty()) { vm.beriPetunjuk("Arahkan kamera ke barcode resi"); return }
        val kode = vm.pilihKode(daftar.mapNotNull { it.rawValue })
        if (kode == null) {
            // The box centre is divided by the bitmap size to get 0–1 coordinates for the 1×1
            // metering factory: a box centred at x=500 in a 1000-px-wide frame gives 0.5.
            daftar[0].boundingBox?.let { fokus(Fokus(kamera, analisis, it.exactCenterX() / bmp.width, it.exactCenterY() / bmp.height)) }
            vm.beriPetunjuk("Tahan sebentar, barcode sedang dikenali")
        } else if (vm.perluKirim(kode)) potret(kode)
    }

    /**
     * The factory is sized 1×1 and bound to the analysis use case, so normalised coordinates map
     * onto that use case's frame; the focus result is not awaited.
     */
    private fun fokus(f: Fokus) {
        val titik = SurfaceOrientedMeteringPointFactory(1f, 1f, f.analisis).createPoint(f.x, f.y)
        f.kamera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(titik).build())
    }

    /** Memotret label; bila kamera gagal, bingkai terakhir dipakai agar pemindai tidak tertahan sibuk. */
    fun potret(kode: String) {
        // vm.mulaiMemotret runs before the capture starts. The timestamp taken here, not the time
        // OCR finishes, is what reaches vm.antrekan or vm.labelKurang.
        vm.mulaiMemotret(kode)
        val waktu = System.currentTimeMillis()
        jepret.takePicture(pelaksana, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // toBitmap builds a separate Bitmap, so the proxy can be closed before OCR starts.
                val foto = image.toBitmap()
                image.close()
                baca(kode, foto, waktu)
            }
            override fun onError(exception: ImageCaptureException) =
                baca(kode, terakhir ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), waktu)
        })
    }

    /**
     * A label counts as complete only when kode is found in vm.normal of the OCR text and the word
     * penerima appears in any case. For example, text "Shopee\nPenerima: Ani" passes the second
     * check, while text holding only the code gives kurang = [penerima] and goes to
     * vm.labelKurang.
     */
    private fun baca(kode: String, foto: Bitmap, waktu: Long) {
        pembaca.process(InputImage.fromBitmap(foto, 0))
            .addOnSuccessListener(pelaksana) { t ->
                val ocr = JSONArray(t.textBlocks.flatMap { b -> b.lines.map { it.text } }).toString()
                val kurang = buildList {
                    if (kode !in vm.normal(t.text)) add("nomor resi")
                    if (!t.text.contains("penerima", ignoreCase = true)) add("penerima")
                }
                if (kurang.isEmpty()) {
                    vm.fotoSiap(kode)
                    vm.antrekan(kode, foto, t.text, waktu, ocr)
                } else vm.labelKurang(kode, kurang, foto, t.text, ocr, waktu)
            }
            .addOnFailureListener(pelaksana) { vm.labelKurang(kode, listOf("nomor resi", "penerima"), foto, "", "[]", waktu) }
    }

    /** Rata-rata kecerahan (0–255) dari sampel piksel. */
    private fun terang(b: Bitmap): Int {
        var total = 0L
        var n = 0
        // Every 8th pixel of every 8th row is sampled: a 1000×400 frame gives 125×50 = 6250
        // samples.
        for (y in 0 until b.height step 8) for (x in 0 until b.width step 8) {
            val p = b.getPixel(x, y)
            // The integer weights 299, 587 and 114 sum to 1000, so each sample stays in 0–255:
            // white (255,255,255) gives 255, and a grey of 30 in each channel gives 30.
            total += (299 * WarnaPiksel.red(p) + 587 * WarnaPiksel.green(p) + 114 * WarnaPiksel.blue(p)) / 1000
            n++
        }
        // An empty bitmap yields 0 instead of dividing by zero.
        return if (n == 0) 0 else (total / n).toInt()
    }
}

/**
 * Camera setup is tied to the permission flag. Once permission exists, DisposableEffect(izin)
 * binds the use cases to this lifecycle owner. When the tab leaves or the flag changes, it cancels
 * any pending setup and unbinds everything. pemindai becomes non-null only after binding, which
 * enables manual entry and lets the torch effect reach the camera.
 */
@Composable
fun LayarScan(vm: Vm) {
    val ctx = LocalContext.current
    val pemilik = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var izin by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val minta = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { izin = it }
    // Requested once each time the tab is entered; a refusal just leaves the explanatory text in
    // place of the preview.
    LaunchedEffect(Unit) { if (!izin) minta.launch(Manifest.permission.CAMERA) }
    // Remembered so that the same PreviewView, whose surfaceProvider the Preview use case was
    // given, is reused by AndroidView across recompositions.
    val pratinjau = remember { PreviewView(ctx) }
    var pemindai by remember { mutableStateOf<Pemindai?>(null) }
    DisposableEffect(izin) {
        // Held outside the coroutine so onDispose can unbind even though the provider arrives
        // asynchronously; if disposal comes before awaitInstance returns, cancel stops the setup
        // instead.
        var penyedia: ProcessCameraProvider? = null
        val kerja = if (izin) scope.launch {
            val p = ProcessCameraProvider.awaitInstance(ctx).also { penyedia = it }
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(pratinjau.surfaceProvider) }
            // KEEP_ONLY_LATEST drops frames while Pemindai holds one open, so analysis does not
            // pile up behind slow barcode work.
            val analisis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            val jepret = ImageCapture.Builder().build()
            // Binding to the composition's lifecycle owner lets CameraX stop the camera with it;
            // unbindAll in onDispose also detaches the camera when only this tab goes away.
            val k = p.bindToLifecycle(pemilik, CameraSelector.DEFAULT_BACK_CAMERA, preview, analisis, jepret)
            pemindai = Pemindai(vm, k, analisis, jepret).also { analisis.setAnalyzer(vm.pelaksanaKamera, it) }
        } else null
        onDispose { kerja?.cancel(); penyedia?.unbindAll() }
    }
    val senter by vm.senter.collectAsState()
    // Keyed on both values, so a torch choice made before binding is applied as soon as pemindai
    // appears, and each later toggle is pushed to the camera.
    LaunchedEffect(pemindai, senter) { pemindai?.kamera?.cameraControl?.enableTorch(senter) }

    val kabar by vm.kabar.collectAsState()
    val mengirim by vm.mengirim.collectAsState()
    val menunggu by vm.menunggu.collectAsState()
    val statusKirim by vm.statusKirim.collectAsState()
    val rekap by vm.rekapHariIni.collectAsState()
    val petunjuk by vm.petunjuk.collectAsState()
    var manual by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(8.dp), Arrangement.spacedBy(6.dp)) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            if (izin) AndroidView({ pratinjau }, Modifier.fillMaxSize()) else Text("Izin kamera diperlukan untuk scan")
            petunjuk?.let { Text(it, Modifier.align(Alignment.BottomCenter).background(Color(0x99000000)).padding(6.dp), Color.White) }
        }
        kabar?.let { KartuKabar(vm, it) }
        mengirim?.let { Text("Memproses $it…") }
        // Tests wait for this exact text, such as "Hari ini: 1 paket · Menunggu kirim: 0", so a
        // wording change needs matching test changes.
        Text("Hari ini: ${rekap?.paket ?: 0} paket · Menunggu kirim: $menunggu", fontWeight = FontWeight.Bold)
        statusKirim?.let { Text(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(senter, vm::senterManual)
            Text("Senter", Modifier.padding(start = 8.dp).weight(1f))
            if (menunggu > 0) TextButton(vm::kirimSekarang) { Text("Kirim sekarang") }
            // Disabled until the camera is bound, because a confirmed manual code is photographed
            // through pemindai.potret.
            OutlinedButton({ manual = true }, enabled = pemindai != null) { Text("Ketik resi") }
        }
    }
    if (manual) {
        // Declared inside if (manual), so the text and error state are forgotten when the dialog
        // closes and start empty the next time it opens.
        var teks by remember { mutableStateOf("") }
        var salah by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { manual = false },
            title = { Text("Ketik nomor resi") },
            text = {
                OutlinedTextField(teks, { teks = it; salah = false }, singleLine = true, isError = salah,
                    supportingText = { if (salah) Text("Nomor resi tidak dikenali") })
            },
            confirmButton = {
                TextButton({
                    // vm.kodeManualValid returns null for text it cannot accept, as with
                    // ScanTest's AB12, while "jp-55555 66666" is accepted. The dialog closes
                    // before vm.ambilAlihManual receives the capture as a callback.
                    val kode = vm.kodeManualValid(teks)
                    if (kode == null) salah = true
                    else { manual = false; vm.ambilAlihManual(kode) { pemindai?.potret(kode) } }
                }) { Text("Potret label") }
            },
            dismissButton = { TextButton({ manual = false }) { Text("Batal") } }
        )
    }
}

/**
 * The card colour comes from a when expression with no else, so every Kabar.Jenis value needs a
 * branch here; only KURANG offers vm.simpanTertunda next to the close action.
 */
@Composable
fun KartuKabar(vm: Vm, k: Kabar) {
    val warna = when (k.jenis) {
        Kabar.Jenis.BERHASIL -> Color(0xFF2E7D32)
        Kabar.Jenis.DOBEL -> Color(0xFFC62828)
        Kabar.Jenis.DITOLAK -> Color(0xFF6A1B9A)
        Kabar.Jenis.GAGAL -> Color(0xFF424242)
        Kabar.Jenis.KURANG -> Color(0xFFE65100)
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = warna, contentColor = Color.White)) {
        Column(Modifier.padding(12.dp)) {
            Text(k.judul, style = MaterialTheme.typography.titleLarge)
            Text(k.isi)
            Text(k.kode, fontWeight = FontWeight.Bold)
            Row {
                if (k.jenis == Kabar.Jenis.KURANG) TextButton(vm::simpanTertunda) { Text("Simpan saja", color = Color.White) }
                TextButton(vm::tutupKabar) { Text("Tutup", color = Color.White) }
            }
        }
    }
}

// ---------------- Hari ini, Riwayat ----------------

@Composable
fun TampilRekap(r: Rekap) {
    // Tests match this exact line, for example "Paket 2 · Retur 0 · Batal 0".
    Text("Paket ${r.paket} · Retur ${r.retur} · Batal ${r.batal}", fontWeight = FontWeight.Bold)
    // The perKurir line is skipped when the list is empty; otherwise each entry shows its name and
    // count, joined by dots.
    if (r.perKurir.isNotEmpty()) Text(r.perKurir.joinToString(" · ") { "${it.nama} ${it.n}" })
}

@Composable
fun BarisResi(r: Resi, onClick: () -> Unit) {
    // The whole row is clickable, and status "batal" is the only value drawn in the error colour.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(r.kode, fontWeight = FontWeight.Bold)
        Text("${r.kurir} · ${r.marketplace} · ${r.penerima}")
        Text("${r.waktu} · ${r.status}", color = if (r.status == "batal") MaterialTheme.colorScheme.error else Color.Unspecified)
    }
    HorizontalDivider()
}

@Composable
fun LayarHarian(vm: Vm) {
    val scope = rememberCoroutineScope()
    // muat is a reload counter: its value is the LaunchedEffect key, so changing it refetches
    // today's data, and it is handed to layarHarianBatal. pilih holds the Resi whose cancel dialog
    // is open.
    val muat = remember { mutableIntStateOf(0) }
    val pilih = remember { mutableStateOf<Resi?>(null) }
    val pesan = remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<Pair<Rekap, List<Resi>>?>(null) }
    // On ApiError coba returns null, so the previous data stays on screen and only pesan changes.
    LaunchedEffect(muat.intValue) { vm.coba(pesan) { vm.api.harian(vm.hariIni()) }?.let { data = it } }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Text("Hari ini, ${vm.hariIni()}", style = MaterialTheme.typography.titleMedium)
        pesan.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        data?.let { (rekap, items) ->
            TampilRekap(rekap)
            LazyColumn {
                // Keys come from Resi.id, so rows keep their identity when the list reloads after
                // a cancellation.
                items(items.size, LayarHarianKeyLookup({ (it as Resi).id }, items),
                    LayarHarianContentTypeLookup(LayarHarianDefaultContentType, items)) {
                    LayarHarianItemContent(items, pilih, pesan).Content(this, it)
                }
            }
        }
    }
    // Confirming launches layarHarianBatal in this screen's scope, so it is cancelled if the tab
    // leaves composition.
    pilih.value?.let { r ->
        AlertDialog(
            onDismissRequest = { pilih.value = null },
            title = { Text("Batalkan resi?") },
            text = { Text(r.kode) },
            confirmButton = { TextButton({ scope.launch { layarHarianBatal(vm, r, pesan, pilih, muat) } }) { Text("Ya, batalkan") } },
            dismissButton = { TextButton({ pilih.value = null }) { Text("Tidak") } }
        )
    }
}

/** Tanggal "yyyy-MM-dd" mundur n hari. */
private fun mundur(tanggal: String, n: Int): String {
    // Locale.US keeps the digits ASCII whatever the device locale; Calendar carries the
    // subtraction across month and year borders.
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    return f.format(Calendar.getInstance().apply { time = f.parse(tanggal)!!; add(Calendar.DATE, -n) }.time)
}

@Composable
fun LayarRiwayat(vm: Vm) {
    // The range chip is the only effect key, so opening a day's detail and coming back does not
    // refetch. A non-null detail replaces the list with DetailHari until its kembali clears it.
    var rentang by remember { mutableIntStateOf(7) }
    var detail by remember { mutableStateOf<String?>(null) }
    val pesan = remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<Pair<Rekap, List<Hari>>?>(null) }
    LaunchedEffect(rentang) {
        val sampai = vm.hariIni()
        // The from-date is rentang − 1 days before today, so 7 covers today and the six days
        // before it when both ends are counted.
        vm.coba(pesan) { vm.api.riwayat(mundur(sampai, rentang - 1), sampai) }?.let { data = it }
    }
    val d = detail
    if (d != null) DetailHari(vm, d) { detail = null }
    else Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(7, 30, 90).forEach { n -> FilterChip(rentang == n, { rentang = n }, { Text("$n hari") }) }
        }
        pesan.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        data?.let { (rekap, hari) ->
            TampilRekap(rekap)
            LazyColumn {
                items(hari) { h ->
                    Text("${h.tanggal}: ${h.paket} paket, ${h.retur} retur, ${h.batal} batal",
                        Modifier.fillMaxWidth().clickable { detail = h.tanggal }.padding(vertical = 12.dp))
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
fun DetailHari(vm: Vm, tanggal: String, kembali: () -> Unit) {
    // Loads one day's summary and items whenever tanggal changes; BackHandler sends the system
    // back gesture to kembali, which returns to the history list instead of leaving the activity.
    val pesan = remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<Pair<Rekap, List<Resi>>?>(null) }
    LaunchedEffect(tanggal) { vm.coba(pesan) { vm.api.harian(tanggal) }?.let { data = it } }
    BackHandler(onBack = kembali)
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(kembali) { Text("← Kembali") }
            Text(tanggal, style = MaterialTheme.typography.titleMedium)
        }
        pesan.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        data?.let { (rekap, items) ->
            TampilRekap(rekap)
            LazyColumn {
                items(items.size, DetailHariKeyLookup({ (it as Resi).id }, items),
                    DetailHariContentTypeLookup(DetailHariDefaultContentType, items)) {
                    DetailHariItemContent(items).Content(this, it)
                }
            }
        }
    }
}

// ---------------- Akun ----------------

@Composable
fun LayarAkun(vm: Vm, info: InfoSaya) {
    // Shows the user fields from InfoSaya and offers the server's newer version. It also hosts the
    // password dialog, whose submit handling is in LayarAkunSubmitButton.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lama = remember { mutableStateOf("") }
    val baru = remember { mutableStateOf("") }
    val pesan = remember { mutableStateOf<String?>(null) }
    val dialogPass = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Text(info.user.nama, style = MaterialTheme.typography.titleLarge)
        Text("Username: ${info.user.username}")
        Text("Peran: ${namaPeran(info.user.role)}")
        Text("Usaha: ${info.usaha}")
        Text("Versi aplikasi ${BuildConfig.VERSION_NAME}")
        // Only a strictly higher code shows the download, and an equal code shows nothing;
        // ACTION_VIEW with versi.url hands the link to whichever app handles it.
        if (info.versi.code > BuildConfig.VERSION_CODE) {
            Text("Versi baru ${info.versi.nama}: ${info.versi.catatan}")
            Button({ ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.versi.url))) }) { Text("Unduh versi baru") }
        }
        pesan.value?.let { Text(it) }
        // Both fields are cleared before opening, so an earlier attempt's passwords never
        // reappear.
        OutlinedButton({ lama.value = ""; baru.value = ""; dialogPass.value = true }) { Text("Ganti password") }
        Button({ vm.keluar() }) { Text("Keluar") }
    }
    if (dialogPass.value) {
        AlertDialog(
            onDismissRequest = { dialogPass.value = false },
            title = { Text("Ganti password") },
            text = {
                Column {
                    OutlinedTextField(lama.value, { lama.value = it }, label = { Text("Password lama") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(baru.value, { baru.value = it }, label = { Text("Password baru (min. 6)") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
            },
            confirmButton = { LayarAkunSubmitButton(scope, vm, lama, baru, pesan, dialogPass).Content() },
            dismissButton = { TextButton({ dialogPass.value = false }) { Text("Batal") } }
        )
    }
}
