package com.valrabex.resipacking

import org.json.JSONArray
import org.json.JSONObject

/** Konversi array JSON ke List<T> lewat fungsi pemetaan per-objek. */
fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> =
    (0 until length()).map { f(getJSONObject(it)) }

/** Label peran berbahasa Indonesia untuk tampilan. */
fun namaPeran(r: String) = when (r) { "owner" -> "Owner"; "admin" -> "Admin"; else -> "Karyawan" }
