/*
 * Robolectric UI test that walks the account tab end to end against the Server rule. It logs in
 * and checks the profile lines and version text, then follows the download button. Next it tries a
 * password change with a wrong old password and then the right one. Finally it logs out and back
 * in with the new password. The Server rule is ordered before the activity rule, so the server is
 * up with its data rewritten when MainActivity starts.
 */
package com.valrabex.resipacking

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AkunTest {
    // Server tiruan menawarkan versi 10, lebih baru dari aplikasi (9).
    @get:Rule(order = 0) val server = Server { it.replace("\"code\": 9", "\"code\": 10") }
    @get:Rule(order = 1) val layar = createAndroidComposeRule<MainActivity>()

    @Test fun akunGantiPasswordLaluKeluar() {
        layar.masuk()
        layar.klik("Akun")
        listOf("Budi Santoso", "Username: budi", "Peran: Karyawan", "Usaha: Toko Contoh", "Versi aplikasi 1.8")
            .forEach { layar.tunggu(it) }
        layar.klik("Unduh versi baru")
        // Robolectric records the started activity instead of running it, so the intent's data can
        // be checked directly.
        assertEquals("https://packing.example/app.apk", shadowOf(layar.activity).nextStartedActivity.dataString)
        layar.klik("Ganti password")
        layar.ketik("Password lama", "keliru")
        layar.ketik("Password baru (min. 6)", "barubaru")
        layar.klik("Simpan")
        layar.tunggu("Password lama salah.")
        layar.klik("Ganti password")
        layar.ketik("Password lama", "rahasia1")
        layar.ketik("Password baru (min. 6)", "barubaru")
        layar.klik("Simpan")
        layar.tunggu("Password berhasil diganti.")
        layar.klik("Keluar")
        // Logging in with the new password shows that the change reached the server.
        layar.masuk(password = "barubaru")
        layar.tunggu("Menunggu kirim: 0")
    }
}
