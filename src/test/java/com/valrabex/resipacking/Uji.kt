/*
 * A JUnit rule and Compose test helpers. For each test, the rule grants the camera permission,
 * clears a cached ViewModel factory and starts stubs/server.py with python3 on the port of
 * BuildConfig.API, then waits until that port accepts connections. After the test it stops the
 * process and removes the state file and the "kamera" property. The served JSON passes through
 * ubahData first, so a test can alter it. The extensions wait up to 30 seconds for matching nodes
 * before they click or type, and masuk chains them to log in.
 */
package com.valrabex.resipacking

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URI
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tiap uji mendapat server tiruan (stubs/server.py) baru di alamat BuildConfig.API. */
class Server(var ubahData: (String) -> String = { it }) : ExternalResource() {
    private val port = URI(BuildConfig.API).port
    // Creating and then deleting the file reserves a unique path with no file behind it, so the
    // first server starts with no state; the path stays fixed for the test, so a restart keeps
    // state.
    private val keadaan = File.createTempFile("keadaan", ".json").apply { delete() }
    private var proses: Process? = null

    override fun before() {
        // Grants CAMERA on the Robolectric application before anything in the test runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric memakai ulang kelas antar uji; pabrik ViewModel menyimpan Application uji sebelumnya.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Starts the server last, after the permission and factory reset.
        nyalakan()
    }

    // Clearing "kamera" leaves the next test with no camera image.
    override fun after() { matikan(); keadaan.delete(); System.clearProperty("kamera") }

    /** lupa: server mulai tanpa keadaan lama (token hilang), seperti basis data yang dikosongkan. */
    fun nyalakan(lupa: Boolean = false) {
        // Only the state file is removed; the data file is rebuilt on every start anyway.
        if (lupa) keadaan.delete()
        // Each start writes a new temp copy of stubs/data.json, altered by ubahData; deleteOnExit
        // removes it when the JVM exits, not per test.
        val data = File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(ubahData(File("stubs/data.json").readText())) }
        proses = ProcessBuilder("python3", "stubs/server.py", "$port", data.path, keadaan.path).inheritIO().start()
        // Polls up to 200 times, 50 ms apart (about 10 seconds), and returns at the first
        // connection that succeeds.
        repeat(200) { try { Socket("127.0.0.1", port).close(); return } catch (_: IOException) { Thread.sleep(50) } }
    }

    // waitFor makes sure the old process has exited before a following nyalakan starts a new one
    // on the same port.
    fun matikan() { proses?.destroy(); proses?.waitFor() }
}

typealias Layar = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * With ada = false it waits until no node contains teks; the match is by substring.
 */
fun Layar.tunggu(teks: String, ada: Boolean = true) = waitUntil(30_000) {
    onAllNodes(hasText(teks, substring = true)).fetchSemanticsNodes().isNotEmpty() == ada
}

fun Layar.klik(teks: String) {
    // hasText here matches the whole text, and onNode needs exactly one enabled match.
    waitUntil(30_000) { onAllNodes(hasText(teks) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(teks) and isEnabled()).performClick()
}

fun Layar.ketik(label: String, teks: String) {
    waitUntil(30_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    // Replaces the field's whole content instead of appending.
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(teks)
}

fun Layar.masuk(username: String = "budi", password: String = "rahasia1") {
    ketik("Username", username)
    ketik("Password", password)
    klik("Masuk")
}
