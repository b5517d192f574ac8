/*
 * Keeps an offline queue of scans on disk, each item a JPEG plus a JSON metadata file that share
 * one id. tambah writes both files, semua reads them back oldest first and deletes metadata whose
 * image is missing, and hapus removes both. Every method except jumlah is synchronized on the
 * instance.
 */
package com.valrabex.resipacking

import java.io.File
import org.json.JSONObject

/**
 * Antrean offline.
 * Tiap item = file JPEG + file .json metadata (tulis atomik lewat .tmp lalu rename).
 */
class Antrean(private val dir: File) {
    init { dir.mkdirs() }

    @Synchronized
    fun tambah(uid: Int, kode: String, waktuMs: Long, teks: String, ocr: String, jpeg: ByteArray): ItemAntre {
        // The id is the timestamp plus a random four-digit suffix, so waktuMs 1234 gives something
        // like 1234-5678.
        val id = "$waktuMs-${(1000..9999).random()}"
        val jpegFile = File(dir, "$id.jpg").also { it.writeBytes(jpeg) }
        val json = File(dir, "$id.json.tmp")
        val obj = JSONObject().put("id", id).put("uid", uid).put("kode", kode).put("waktu", waktuMs).put("teks", teks).put("ocr", ocr)
        json.writeText(obj.toString())
        // semua lists only names ending in .json, so the item appears only after this rename, and
        // a leftover .tmp file is ignored.
        json.renameTo(File(dir, "$id.json"))
        return ItemAntre(id, uid, kode, waktuMs, teks, jpegFile, ocr)
    }

    /** Semua item, urut lama→baru (FIFO). */
    @Synchronized
    fun semua(): List<ItemAntre> {
        val files = dir.listFiles { f -> f.name.endsWith(".json") } ?: return emptyList()
        // Unreadable or incomplete JSON files are skipped and left on disk, not deleted.
        return files.mapNotNull { f ->
            try {
                val o = JSONObject(f.readText())
                val id = o.getString("id")
                val jpeg = File(dir, "$id.jpg")
                if (!jpeg.exists()) { f.delete(); return@mapNotNull null }   // yatim, buang
                ItemAntre(id, o.getInt("uid"), o.getString("kode"), o.getLong("waktu"),
                    o.optString("teks"), jpeg, o.optString("ocr"))
            } catch (_: Exception) { null }
        }.sortedBy { it.waktuMs }
    }

    /**
     * Re-reads and parses every queued file on each call, through semua.
     */
    fun jumlah(uid: Int): Int = semua().count { it.uid == uid }

    @Synchronized
    fun hapus(id: String) {
        File(dir, "$id.json").delete()
        File(dir, "$id.jpg").delete()
    }
}
