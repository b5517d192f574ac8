package com.valrabex.resipacking

import java.io.File

/** Satu item antrean scan. */
data class ItemAntre(val id: String, val uid: Int, val kode: String, val waktuMs: Long, val teks: String, val foto: File, val ocr: String = "")
