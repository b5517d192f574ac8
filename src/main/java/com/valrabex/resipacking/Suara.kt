/*
 * Plays a tone and a vibration for each scan outcome through berhasil, dobel and galat; lepas
 * releases the tone generator.
 */
package com.valrabex.resipacking

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Bunyi & getar. */
class Suara(ctx: Context) {
    /**
     * Creating a ToneGenerator can throw when audio resources are unavailable; nada then stays
     * null and every method skips the tone.
     */
    private val nada = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    } catch (e: Exception) {
        null
    }

    /**
     * VibratorManager exists only from Android 12 (S); older versions fall back to the deprecated
     * VIBRATOR_SERVICE.
     */
    private val getar: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /** Scan diterima. */
    fun berhasil() {
        nada?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        getar?.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /** Kode ganda: nada panjang dan tiga getaran. */
    fun dobel() {
        nada?.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 900)
        // The timings alternate off and on in ms: buzz 300, pause 120, buzz 300, pause 120, buzz
        // 500; -1 means no repeat.
        getar?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 300, 120, 300, 120, 500), -1))
    }

    /** Gagal. */
    fun galat() {
        nada?.startTone(ToneGenerator.TONE_PROP_NACK, 400)
        getar?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 200, 100, 200), -1))
    }

    fun lepas() {
        nada?.release()
    }
}
