/*
 * Unit tests of Vm's code rules and of the on-disk Antrean, run under Robolectric to supply an
 * Application. Vm gets a fixed InfoSaya with a single Aturan built from JP and hanyaTerdaftar set
 * to true, and some tests switch that flag off through copy.
 */
package com.valrabex.resipacking

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AturanTest {
    private val vm = Vm(RuntimeEnvironment.getApplication()).apply {
        info.value = InfoSaya(Pengguna(1, "Budi", "budi", "karyawan"), "", "2026-01-01",
            listOf(Aturan("JP", "J&T", 12, 14)), true, 10, Versi(9, "", "", ""))
    }

    @Test fun cocokkanKodeDenganAturan() {
        // Input is normalised before matching: lower case, a dash and a space in "jp-1234 567890"
        // still give JP1234567890, while a 17-character JP code and an XX code are rejected.
        assertEquals("JP1234567890", vm.cocok("jp-1234 567890"))
        assertNull(vm.cocok("JP123456789012345"))
        assertNull(vm.cocok("XX12345678"))
        // With the flag off, a 10-character XX code is accepted, but the JP rule still rejects the
        // long code and XX1234 is refused.
        vm.info.value = vm.info.value!!.copy(hanyaTerdaftar = false)
        assertEquals("XX12345678", vm.cocok("XX12345678"))
        assertNull(vm.cocok("JP123456789012345"))
        assertNull(vm.cocok("XX1234"))
    }

    @Test fun kodeTakTerdaftarHarusTerlihatDuaKali() {
        vm.info.value = vm.info.value!!.copy(hanyaTerdaftar = false)
        // A code matching an Aturan wins over an unregistered one, and a lone unregistered code is
        // returned only on its second sighting.
        assertEquals("JP1234567890", vm.pilihKode(listOf("XX12345678", "JP1234567890")))
        assertNull(vm.pilihKode(listOf("XX12345678")))
        assertEquals("XX12345678", vm.pilihKode(listOf("XX12345678")))
    }

    @Test fun antreanUrutWaktuPerPenggunaDanBuangYatim() {
        val antrean = Antrean(Files.createTempDirectory("antrean").toFile())
        // Entries are added out of time order and for users 1 and 2; semua must sort them by the
        // time argument, and jumlah counts only user 1.
        val b = antrean.tambah(1, "B", 2000, "", "", byteArrayOf(1))
        antrean.tambah(1, "A", 1000, "", "", byteArrayOf(1))
        val c = antrean.tambah(2, "C", 3000, "", "", byteArrayOf(1))
        assertEquals(listOf("A", "B", "C"), antrean.semua().map { it.kode })
        assertEquals(2, antrean.jumlah(1))
        // Deleting B's photo file must make semua drop B, and hapus removes C, leaving only A.
        b.foto.delete()
        antrean.hapus(c.id)
        assertEquals(listOf("A"), antrean.semua().map { it.kode })
    }
}
