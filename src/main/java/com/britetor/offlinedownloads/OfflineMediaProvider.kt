/*
 * Serves downloaded media to other readers as read-only file descriptors, decrypting the data as
 * it is read. openFile resolves the URI path through OfflineMediaStore, then asks StorageManager
 * for a proxy descriptor backed by an EncryptedFileCallback, run on one of a few shared handler
 * threads. Each callback passes a fixed-length file header to DownloadCrypto.decode to get a key,
 * reports the remaining length as the size, and decrypts each requested range. getType chooses a
 * MIME type from the path suffix; the other provider operations do nothing.
 */
package com.britetor.offlinedownloads

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.SystemClock
import android.os.storage.StorageManager
import android.system.ErrnoException
import android.system.OsConstants

import androidx.annotation.RequiresApi

import crypto.DownloadCrypto

import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger

import javax.crypto.Cipher

import kotlin.math.min

class OfflineMediaProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int = 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    /**
     * The suffix is checked on the whole path, so a path ending in ".m3u8" gets the playlist type,
     * ".vtt" gets text/vtt, and anything else, including a null path, gets video/mp4.
     */
    override fun getType(uri: Uri): String? = when {
        uri.path?.endsWith(".m3u8") == true -> "application/vnd.apple.mpegurl"
        uri.path?.endsWith(".vtt") == true -> "text/vtt"
        else -> "video/mp4"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Only the exact mode string "r" is accepted; any other mode, such as "w" or "rw", raises
        // SecurityException before any file lookup.
        if (mode != "r") throw SecurityException("downloads are read-only")
        val ctx = context ?: throw FileNotFoundException("no context")
        // A null result from the store becomes FileNotFoundException, so the caller sees a failed
        // open.
        val file = OfflineMediaStore.resolveMediaFile(ctx, uri.path)
            ?: throw FileNotFoundException("not downloaded")
        // ProxyFileDescriptorCallback was added in Android 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw FileNotFoundException("offline playback needs Android 8 or newer")
        }
        // The last path segment only labels error and log messages.
        return openProxyDescriptor(ctx, file, uri.lastPathSegment ?: "?")
    }

    // Each descriptor is served on one handler from a small pool, picked
    // round-robin, so reads of several open files can run in parallel.
    @RequiresApi(Build.VERSION_CODES.O)
    private fun openProxyDescriptor(
        ctx: android.content.Context, file: File, name: String,
    ): ParcelFileDescriptor {
        val sm = ctx.getSystemService(StorageManager::class.java)
            ?: throw FileNotFoundException("no storage service")
        // floorMod keeps the index in 0..2 even after the counter wraps to negative values; for
        // example, a counter of -1 gives 2, where the % operator would give -1.
        val n = Math.floorMod(readCounter.getAndIncrement(), HANDLER_COUNT)
        val handler = handlers[n]
        return try {
            sm.openProxyFileDescriptor(
                ParcelFileDescriptor.MODE_READ_ONLY, EncryptedFileCallback(ctx, file, name), handler,
            )
        } catch (e: Exception) {
            // Failures from the callback's constructor, such as a header read or key decode, and
            // from the storage service all surface as FileNotFoundException.
            throw FileNotFoundException("could not open $name: ${e.message}")
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private class EncryptedFileCallback(
        private val context: android.content.Context,
        file: File,
        private val name: String,
    ) : ProxyFileDescriptorCallback() {

        private val openTime = SystemClock.elapsedRealtime()
        private val file = RandomAccessFile(file, "r")
        private val key: ByteArray
        private val size: Long

        private var cipher: Cipher? = null
        /**
         * -1 matches no real offset, so the first read always creates a cipher.
         */
        private var lastOffset = -1L
        private var bytesServed = 0L
        private var readNanos = 0L
        /**
         * Grows to the largest read seen so far and is reused for later reads.
         */
        private var buffer = ByteArray(0)

        init {
            try {
                val header = ByteArray(KEY_HEADER_LENGTH)
                this.file.readFully(header)
                key = DownloadCrypto.decode(header)
                // Plain size excludes the header; for example, a 1,000,020-byte file reports
                // 1,000,000 bytes.
                size = this.file.length() - KEY_HEADER_LENGTH
            } catch (e: Exception) {
                // onRelease never runs for a callback whose construction failed, so the file must
                // be closed here before rethrowing.
                this.file.close()
                throw e
            }
        }

        override fun onGetSize(): Long = size

        override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
            // Accumulates the time spent inside onRead.
            val started = System.nanoTime()
            try {
                // Returning 0 at or past the end signals end of file to the reader.
                if (offset >= this.size) return 0
                // Clamps the read to the data that remains; for example, with a size of 1000, an
                // offset of 900 and a request of 4096, 100 bytes are read.
                val length = min(size.toLong(), this.size - offset).toInt()
                if (buffer.size < length) buffer = ByteArray(length)
                // Plain offset N lives at file position N + 20, after the header.
                file.seek(KEY_HEADER_LENGTH + offset)
                file.readFully(buffer, 0, length)
                // The cipher is reused only when this read continues where the
                // previous one ended; otherwise a new one is created for the
                // requested offset.
                val c = cipher?.takeIf { offset == lastOffset } ?: DownloadCrypto.createCipher(context, key, offset)
                    .also { cipher = it }
                // The cipher writes into data from index 0, and its output count is returned as
                // the number of bytes read.
                val decrypted = c.update(buffer, 0, length, data, 0)
                // A following read at exactly this offset continues with the same cipher state.
                lastOffset = offset + length
                bytesServed += length
                return decrypted
            } catch (e: Exception) {
                android.util.Log.e("KClubOffline", "read failed $name @$offset", e)
                // Any failure, whether in I/O or in decryption, reaches the reader as EIO.
                throw ErrnoException("onRead", OsConstants.EIO)
            } finally {
                readNanos += System.nanoTime() - started
            }
        }

        override fun onRelease() {
            file.close()
            // Per-file summary:
            //  - readMs: total time spent inside onRead.
            //  - openMs: wall time the descriptor was held.
            android.util.Log.i(
                "KClubOffline",
                "served $name bytes=$bytesServed of $size readMs=${readNanos / 1_000_000} openMs=${SystemClock.elapsedRealtime() - openTime}",
            )
        }
    }

    companion object {
        private const val HANDLER_COUNT = 3
        private const val KEY_HEADER_LENGTH = 20

        // One handler per dedicated read thread, created on first use.
        private val handlers: List<Handler> by lazy {
            // These threads are started once, and nothing shown here stops them, so they stay
            // alive for the life of the process.
            List(HANDLER_COUNT) {
                HandlerThread("kclub-offline-read-$it").run {
                    start()
                    Handler(looper)
                }
            }
        }
        private val readCounter = AtomicInteger()
    }
}
