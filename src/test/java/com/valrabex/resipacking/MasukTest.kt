/*
 * Login screen tests: the button stays disabled with only a username, a wrong password shows the
 * error, and the right one opens all four tabs. The second test restarts the Server rule with lupa
 * = true and expects the next request, from the Hari ini tab, to end on the login screen.
 */
package com.valrabex.resipacking

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MasukTest {
    @get:Rule(order = 0) val server = Server()
    @get:Rule(order = 1) val layar = createAndroidComposeRule<MainActivity>()

    @Test fun masukSalahLaluBenar() {
        layar.ketik("Username", "budi")
        layar.onNode(hasText("Masuk")).assertIsNotEnabled()
        layar.masuk(password = "salah")
        layar.tunggu("Username atau password salah.")
        layar.masuk()
        listOf("Scan", "Hari ini", "Riwayat", "Akun").forEach { layar.tunggu(it) }
        layar.tunggu("Menunggu kirim: 0")
    }

    @Test fun sesiDitolakServerKembaliKeLayarMasuk() {
        layar.masuk()
        layar.tunggu("Menunggu kirim: 0")
        server.matikan()
        server.nyalakan(lupa = true)
        layar.klik("Hari ini")
        layar.tunggu("Masuk")
    }
}
