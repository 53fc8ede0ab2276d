/*
 * Tests that media written through StorageStreams.wrap is stored encrypted and can be read back
 * only while MediaAccess still holds its secret, and that the offline media content provider
 * serves a scene's files only after OfflineMediaStore.markComplete. The first test decodes a key
 * from each stored file's leading 20 bytes and decrypts the rest from two offsets, then purges.
 * The second test reads through app.contentResolver, so the provider's decryption, read-only rule
 * and MIME mapping are checked end to end.
 */
package com.britetor.offlinedownloads

import android.net.Uri
import common.MediaAccess
import crypto.DownloadCrypto
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import storage.StorageStreams

class OfflineMediaProviderTest : AppTest() {
    /**
     * Each byte is its index times 31, cut to a byte, so a misaligned decryption shows up; for
     * example index 37 gives 1147, which is byte 123.
     */
    private val plain = ByteArray(1000) { (it * 31).toByte() }

    private fun store(file: File) = StorageStreams.wrap(app, file.outputStream()).use { it.write(plain) }

    @Test
    fun storedFilesDecryptFromAnyOffsetWhileTheSecretLasts() {
        val first = File(app.cacheDir, "first").also { store(it) }
        val second = File(app.cacheDir, "second").also { store(it) }
        // 1020 is the 20-byte header that decode reads plus 1000 encrypted bytes, so encryption
        // adds no padding.
        assertEquals(1020, first.length())
        for (file in listOf(first, second)) {
            val stored = file.readBytes()
            val key = DownloadCrypto.decode(stored.copyOf(20))
            assertArrayEquals(plain, DownloadCrypto.createCipher(app, key, 0).update(stored, 20, 1000))
            // Plaintext offset 37 sits at stored byte 57 (20 + 37), and 963 bytes remain (1000 -
            // 37).
            assertArrayEquals(plain.copyOfRange(37, 1000), DownloadCrypto.createCipher(app, key, 37).update(stored, 57, 963))
        }
        assertThrows(IllegalArgumentException::class.java) { DownloadCrypto.decode(ByteArray(20)) }

        MediaAccess.purge(app)
        assertFalse(MediaAccess.isAvailable(app))
        // A header that decoded before the purge no longer yields a cipher, so the stored bytes
        // alone do not decrypt the file.
        assertThrows(FileNotFoundException::class.java) { DownloadCrypto.createCipher(app, DownloadCrypto.decode(first.readBytes().copyOf(20)), 0) }
    }

    @Test
    fun providerServesFinishedFilesDecryptedAndReadOnly() {
        val dir = sceneDir("s1").apply { mkdirs() }
        store(File(dir, "f1.ts"))
        val uri = "content://com.britetor.app.demo.offlinemedia/s1/f1.ts"
        // The file exists on disk, yet the provider refuses it until the scene directory is marked
        // complete.
        assertThrows(FileNotFoundException::class.java) { read(uri) }

        OfflineMediaStore.markComplete(dir)
        assertArrayEquals(plain, read(uri))
        assertThrows(SecurityException::class.java) { app.contentResolver.openFileDescriptor(Uri.parse(uri), "w") }
        assertThrows(FileNotFoundException::class.java) { read("content://com.britetor.app.demo.offlinemedia/s1/f2.ts") }
        assertEquals(listOf("video/mp4", "application/vnd.apple.mpegurl", "text/vtt"),
            listOf("f1.ts", "master.m3u8", "s.vtt").map { app.contentResolver.getType(Uri.parse("content://com.britetor.app.demo.offlinemedia/s1/$it")) })
    }
}
