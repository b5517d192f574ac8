/*
 * Sends the app's actions to one server endpoint, chosen by the a query parameter, and turns the
 * JSON replies into model objects. panggil builds every request, adds the session token when there
 * is one, runs it on the IO dispatcher, and turns network failures, non-JSON bodies and 401
 * replies into ApiError. wajibOk then rejects any reply without ok true. login stores the token
 * and username in Sesi for later calls, and logout clears the token.
 */
package com.valrabex.resipacking

import android.os.Build
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Konversi array JSON ke List<T> lewat fungsi pemetaan per-objek. */
fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> =
    (0 until length()).map { f(getJSONObject(it)) }

/** Label peran berbahasa Indonesia untuk tampilan. */
fun namaPeran(r: String) = when (r) { "owner" -> "Owner"; "admin" -> "Admin"; else -> "Karyawan" }

/** Komunikasi jaringan — dipanggil dari coroutine. */
class Api(private val sesi: Sesi) {

    /**
     * The write timeout gives request bodies, such as the multipart photo in scan, up to 60
     * seconds.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Sent as the perangkat field by login and scan.
     */
    private val perangkat = "${Build.MANUFACTURER} ${Build.MODEL} / app ${BuildConfig.VERSION_NAME}"

    private suspend fun panggil(
        aksi: String,
        query: String = "",
        body: RequestBody? = null
    ): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        // query is appended unchanged after the action, so callers must start it with & and encode
        // the values themselves. cek encodes its code, while harian and riwayat pass their dates
        // as given.
        val builder = Request.Builder().url("${BuildConfig.API}?a=$aksi$query")
        sesi.token?.let { builder.header("Authorization", "Bearer $it") }
        // Without a body the request stays a GET.
        body?.let { builder.post(it) }
        try {
            http.newCall(builder.build()).execute().use { r ->
                val teks = r.body?.string() ?: ""
                // Any body that is not a JSON object, including an empty one, becomes an ApiError
                // with the HTTP code, even on a 2xx reply.
                val json = try { JSONObject(teks) } catch (e: Exception) {
                    throw ApiError(r.code, "Server tidak merespons dengan benar (HTTP ${r.code})")
                }
                // Only 401 throws here. Other status codes are returned with their JSON so that
                // callers such as scan can inspect them.
                if (r.code == 401) throw ApiError(401, json.optString("pesan", "Sesi berakhir"))
                Pair(r.code, json)
            }
        } catch (e: IOException) {
            // Connection and timeout failures become code -1. ApiError is not an IOException, so
            // errors thrown above pass through this catch unchanged.
            throw ApiError(-1, "Tidak ada koneksi internet. Scan tidak tercatat, ulangi setelah sinyal ada.")
        }
    }

    private fun wajibOk(p: Pair<Int, JSONObject>): JSONObject {
        // A missing ok counts as false, so the reply's pesan, or "Gagal" by default, becomes the
        // error message.
        if (!p.second.optBoolean("ok")) throw ApiError(p.first, p.second.optString("pesan", "Gagal"))
        return p.second
    }

    // --- aksi ---

    suspend fun login(username: String, password: String): Pengguna {
        val body = FormBody.Builder()
            .add("username", username).add("password", password).add("perangkat", perangkat).build()
        val o = wajibOk(panggil("login", body = body))
        // This must be stored before any later call, because panggil reads the token from sesi for
        // the Authorization header.
        sesi.token = o.getString("token")
        sesi.username = username
        return pengguna(o.getJSONObject("user"))
    }

    suspend fun logout() {
        // Errors are swallowed, so the local token is cleared even when offline or when the
        // session has already expired.
        try { panggil("logout", body = FormBody.Builder().build()) } catch (_: Exception) { }
        sesi.token = null
    }

    suspend fun saya(): InfoSaya {
        val o = wajibOk(panggil("saya"))
        val versi = o.getJSONObject("versi")
        return InfoSaya(
            pengguna(o.getJSONObject("user")),
            o.optString("usaha"),
            o.optString("hari_ini"),
            o.getJSONArray("aturan").map {
                Aturan(it.getString("awalan"), it.getString("kurir"), it.getInt("min"), it.getInt("max"))
            },
            o.optBoolean("hanya_terdaftar", false),
            o.optInt("menit_batal", 10),
            Versi(versi.optInt("code"), versi.optString("nama"), versi.optString("catatan"), versi.optString("url"))
        )
    }

    suspend fun scan(kode: String, jpeg: ByteArray, teksLabel: String, klienId: String, umur: Long, ocr: String = ""): HasilScan {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kode", kode)
            .addFormDataPart("perangkat", perangkat)
            .addFormDataPart("teks_label", teksLabel)
            .addFormDataPart("ocr_json", ocr)
            .addFormDataPart("klien_id", klienId)
            .addFormDataPart("umur", umur.toString())
            .addFormDataPart("foto", "$kode.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // Not passed through wajibOk, because replies that are not ok are sorted into outcomes
        // below.
        val (code, o) = panggil("scan", body = body)
        // The order of checks matters: ok wins first, then jenis dobel at any status, then any 4xx
        // becomes Ditolak. For example, a 409 with dobel gives Dobel, a 422 without it gives
        // Ditolak, and a 500 throws.
        return when {
            o.optBoolean("ok") -> HasilScan.Berhasil(resi(o.getJSONObject("resi")), rekap(o.getJSONObject("rekap")))
            o.optString("jenis") == "dobel" -> HasilScan.Dobel(kode, o.optString("pesan"))
            code in 400..499 -> HasilScan.Ditolak(o.optString("pesan", "Ditolak"))
            else -> throw ApiError(code, o.optString("pesan", "Kesalahan server"))
        }
    }

    suspend fun harian(tanggal: String): Pair<Rekap, List<Resi>> {
        val o = wajibOk(panggil("harian", "&tanggal=$tanggal"))
        return Pair(rekap(o.getJSONObject("rekap")), o.getJSONArray("resi").map { resi(it) })
    }

    suspend fun riwayat(dari: String, sampai: String): Pair<Rekap, List<Hari>> {
        val o = wajibOk(panggil("riwayat", "&dari=$dari&sampai=$sampai"))
        return Pair(rekap(o.getJSONObject("rekap")), o.getJSONArray("hari").map {
            Hari(it.getString("tanggal"), it.getInt("paket"), it.getInt("retur"), it.getInt("batal"))
        })
    }

    /**
     * Returns the server's message when ada is true, otherwise null.
     */
    suspend fun cek(kode: String): String? {
        val o = wajibOk(panggil("cek", "&kode=${URLEncoder.encode(kode, "UTF-8")}"))
        return if (o.optBoolean("ada")) o.optString("pesan") else null
    }

    suspend fun batal(resiId: Int): String {
        val body = FormBody.Builder().add("resi_id", resiId.toString()).build()
        return wajibOk(panggil("batal", body = body)).optString("pesan")
    }

    suspend fun gantiPassword(lama: String, baru: String): String {
        val body = FormBody.Builder().add("lama", lama).add("baru", baru).build()
        return wajibOk(panggil("ganti_password", body = body)).optString("pesan")
    }

    // --- parse ---
    private fun pengguna(o: JSONObject) = Pengguna(o.getInt("id"), o.getString("nama"), o.getString("username"), o.getString("role"))

    /**
     * penerima and bisa_batal default to empty and false. Every other field throws if it is
     * missing.
     */
    internal fun resi(o: JSONObject) = Resi(
        o.getInt("id"), o.getString("kode"), o.getString("kurir"), o.getString("marketplace"),
        o.getString("waktu"), o.getString("status"), o.optString("penerima"), o.optBoolean("bisa_batal")
    )

    /**
     * paket and per_kurir are required, while retur and batal default to 0.
     */
    private fun rekap(o: JSONObject) = Rekap(
        o.getInt("paket"), o.optInt("retur"), o.optInt("batal"), o.getJSONArray("per_kurir").map {
            Hitung(it.getString("nama"), it.getInt("n"))
        }
    )
}
