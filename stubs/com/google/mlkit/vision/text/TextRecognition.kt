/*
 * Tiruan ML Kit text recognition (com.google.mlkit:text-recognition; mesinnya native Android):
 * gambar diserahkan ke tesseract-ocr dari Debian, hasil sebagai Task asli.
 * Satu blok per paragraf keluaran tesseract, satu Line per baris.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String)
}

class TextRecognizer internal constructor() {
    private val kerja = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(kerja) {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val keluaran = p.inputStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw IOException("tesseract gagal")
            val blok = keluaran.split(Regex("\n\\s*\n")).map { b ->
                Text.TextBlock(b.lines().filter { it.isNotBlank() }.map { Text.Line(it.trim()) })
            }.filter { it.lines.isNotEmpty() }
            Text(keluaran.trim(), blok)
        } finally { png.delete() }
    }
}

object TextRecognition {
    /**
     * The options are ignored, unlike ML Kit, which picks its script model from them; tesseract
     * runs with its default language.
     */
    @JvmStatic fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
