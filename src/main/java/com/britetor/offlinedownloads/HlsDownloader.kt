package com.britetor.offlinedownloads

import android.content.Context
import android.os.SystemClock
import com.britetor.offlinedownloads.PlaylistParser.INSTANCE as PlaylistParser
import com.britetor.offlinedownloads.SceneDownloadManager.INSTANCE as SceneDownloadManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import storage.DownloadException
import storage.NoSpaceException
import storage.PlaylistException
import storage.StopException
import storage.StorageStreams

/**
 * Downloads an HLS stream into [dir]: every playlist, rewritten to local
 * references, and every other referenced file under a local name.
 *
 * master.m3u8 is the rewritten entry playlist, p1.m3u8, ... are the
 * rewritten media playlists and f1.ts, ... the remaining files.
 */
class HlsDownloader(
    private val context: Context,
    private val dir: File,
    private val job: OfflineMediaStore.Job,
    private val isStopped: () -> Boolean
) {

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000

        // A larger playlist is rejected.
        const val MAX_PLAYLIST_BYTES = 2L * 1024 * 1024

        // Free space that must remain on top of the planned download.
        const val RESERVE_BYTES = 100L * 1024 * 1024

        // Minimum interval between progress reports.
        const val PROGRESS_INTERVAL_MS = 250L

        // Number of requests running in parallel.
        const val DOWNLOAD_PARALLELISM = 4

        // A file name extension, e.g. "ts" or "m4s".
        val EXTENSION_PATTERN = Regex("^[a-z0-9]{1,5}$")
    }

    /** Throws StopException when the work was stopped or the directory is gone. */
    private fun checkNotStopped() {
        // A deleted directory is treated like a stop.
        if (isStopped() || !dir.isDirectory) throw StopException()
    }

    /**
     * Downloads and rewrites every playlist, asks the server for the size of
     * every other referenced file and saves the rewritten playlists and the
     * resulting plan.
     */
    suspend fun downloadPlaylists(): OfflineMediaStore.Plan {
        val masterUri = URI(job.masterUrl)
        val names = HashMap<String, String>()
        val segments = ArrayList<Pair<String, String>>() // http URL, local name
        val playlists = ArrayList<Pair<URI, String>>() // http playlist URL, local name

        var counter = 0

        // Every absolute reference gets one local name and is downloaded once.
        fun resolveReference(uri: URI, reference: String): String {
            val absolute = resolveUri(uri, reference)
            val key = absolute.toString()
            // Each absolute URL is named and fetched once. This also ends the loop above when a
            // playlist refers to itself or to a parent.
            names[key]?.let { return it }

            // The counter is shared by playlists and other files. For example, "seg.ts" followed
            // by "low.m3u8" become f1.ts and p2.m3u8.
            counter++
            val name = if (absolute.path.lowercase(Locale.ROOT).endsWith(".m3u8")) {
                "p$counter.m3u8"
            } else {
                "f$counter.${fileExtension(absolute)}"
            }
            names[key] = name
            // Only playlist names start with "p"; other files start with "f".
            if (name.startsWith("p")) {
                playlists.add(absolute to name)
            } else {
                segments.add(key to name)
            }
            return name
        }

        // Resolves the references of the playlist at [uri].
        fun referenceResolver(uri: URI): (String) -> String =
            { reference -> resolveReference(uri, reference) }

        checkNotStopped()
        val masterText = fetchPlaylist(masterUri)
        val storedQuality: Int?
        val masterRewritten: String
        val variants = PlaylistParser.parseVariants(masterText)
        // With no variants, the entry itself is a media playlist. It is rewritten as one and
        // stored as master.m3u8 without a quality.
        if (variants.isEmpty()) {
            storedQuality = null
            masterRewritten =
                PlaylistParser.rewriteMediaPlaylist(masterText, referenceResolver(masterUri))
        } else {
            val variant = PlaylistParser.pickVariant(variants, job.quality)
            storedQuality = variant.height
            masterRewritten =
                PlaylistParser.rewriteMasterPlaylist(masterText, variant, referenceResolver(masterUri))
        }
        // Nested playlists are appended to playlists while this loop runs.
        var index = 0
        // Loop by index because resolving references in a playlist appends nested playlists to the
        // list while it is walked. A for-each would throw ConcurrentModificationException.
        while (index < playlists.size) {
            checkNotStopped()
            val (uri, name) = playlists[index]
            val mediaRewritten =
                PlaylistParser.rewriteMediaPlaylist(fetchPlaylist(uri), referenceResolver(uri))
            writeFile(name, mediaRewritten.toByteArray(Charsets.UTF_8))
            index++
        }

        val segmentFiles = resolveSegments(segments)
        // The entry playlist is written only after every media playlist was written and every size
        // was asked for.
        writeFile("master.m3u8", masterRewritten.toByteArray(Charsets.UTF_8))
        val plan = OfflineMediaStore.Plan(segmentFiles, storedQuality)
        // The plan is saved only while this job still owns the directory. A replaced job gets a
        // StopException instead of overwriting the newer plan.
        return if (isJobOwner() && OfflineMediaStore.writePlan(dir, plan)) {
            plan
        } else {
            throw StopException()
        }
    }

    /** Extension of the last path segment, or "bin" if it is missing or unusual. */
    private fun fileExtension(uri: URI): String {
        val name = uri.path.substringAfterLast('/').substringAfterLast('.', "")
        return name.lowercase(Locale.ROOT).takeIf { it.matches(EXTENSION_PATTERN) } ?: "bin"
    }

    /**
     * Downloads every planned file that does not exist yet, at most
     * DOWNLOAD_PARALLELISM at a time. Progress counts bytes as they are
     * written, at most every PROGRESS_INTERVAL_MS, and is reported once more
     * at the end.
     */
    suspend fun downloadSegments(plan: OfflineMediaStore.Plan, onProgress: (done: Long, total: Long) -> Unit) {
        val total = OfflineMediaStore.totalSize(plan)
        // Bytes already on disk count as done, so a resumed download starts at its real progress.
        val done = AtomicLong(OfflineMediaStore.plannedSize(dir, plan))
        val lastProgress = AtomicLong(0)
        onProgress(done.get(), total)
        // Only renamed, complete files exist under their own name, so any leftover .part file is
        // downloaded again from the start.
        val missing = plan.files.filter { !File(dir, it.name).isFile }
        coroutineScope {
            val gate = Semaphore(DOWNLOAD_PARALLELISM)
            missing.map { segment ->
                async(Dispatchers.IO) {
                    gate.withPermit {
                        downloadSegment(segment) { written ->
                            val n = done.addAndGet(written)
                            val now = SystemClock.elapsedRealtime()
                            val last = lastProgress.get()
                            // The compare-and-set lets just one of the parallel writers report per
                            // interval. Because lastProgress starts at 0, the first chunk reports
                            // at once.
                            if (now - last >= PROGRESS_INTERVAL_MS &&
                                lastProgress.compareAndSet(last, now)
                            ) onProgress(n, total)
                        }
                    }
                }
            }.awaitAll()
        }
        // Bytes written after the last throttled report are shown here.
        onProgress(done.get(), total)
    }

    /** Tests if the job recorded in [dir] is still this downloader's job. */
    fun isJobOwner(): Boolean = OfflineMediaStore.readJob(dir)?.jobId == job.jobId

    /** Throws NoSpaceException unless the rest of the plan fits with RESERVE_BYTES to spare. */
    fun checkDiskSpace(plan: OfflineMediaStore.Plan) {
        // The result is clamped at 0 in case files on disk exceed the estimate. For example, with
        // a 500 MB estimate and 200 MB present, 300 MB plus the 100 MB reserve must be free.
        val needed = (OfflineMediaStore.totalSize(plan) - OfflineMediaStore.plannedSize(dir, plan))
            .coerceAtLeast(0)
        if (SceneDownloadManager.availableBytes(context) < needed + RESERVE_BYTES) {
            throw NoSpaceException("needs $needed bytes")
        }
    }

    /**
     * Streams one file into a .part file in 64 KB chunks and renames it to
     * its name once it is complete and the job is still owned.
     */
    private suspend fun downloadSegment(segment: OfflineMediaStore.PlannedFile, onWritten: (Long) -> Unit) {
        checkNotStopped()
        // Checked before the connection is opened, so a replaced job starts no new request.
        if (!isJobOwner()) throw StopException()

        val connection = openConnection(URI(segment.url), "GET")
        try {
            checkResponseCode(connection)
            val expectedBytes = connection.contentLengthLong
            val input: InputStream = connection.inputStream

            val temp = File(dir, segment.name + ".part")
            val output = try {
                StorageStreams.wrap(context, BufferedOutputStream(FileOutputStream(temp), 64 * 1024))
            } catch (e: IOException) {
                throw toStorageException(e)
            }
            var written = 0L
            try {
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // A blocking read does not see cancellation. This check lets a failing
                    // sibling, which cancels the scope, stop this loop between chunks.
                    coroutineContext.ensureActive()
                    checkNotStopped()
                    val read = input.read(buffer)
                    if (read < 0) break
                    try {
                        output.write(buffer, 0, read)
                    } catch (e: IOException) {
                        throw toStorageException(e)
                    }
                    written += read
                    onWritten(read.toLong())
                }
                try {
                    output.close()
                } catch (e: IOException) {
                    throw toStorageException(e)
                }
            } catch (e: Throwable) {
                runCatching { output.close() }
                temp.delete()
                throw e
            }
            // -1 means the server gave no length, so the check is skipped. For example, 1000
            // expected and 900 written deletes the file.
            if (expectedBytes >= 0 && written != expectedBytes) {
                temp.delete()
                throw IOException("short response for ${segment.name}")
            }
            // Another job may have taken over the directory during the transfer, so ownership is
            // checked again just before the rename.
            if (!isJobOwner()) {
                // The job was replaced while writing.
                temp.delete()
                throw StopException()
            }
            if (!temp.renameTo(File(dir, segment.name))) {
                temp.delete()
                throw DownloadException("could not finish ${segment.name}", null)
            }
        } finally {
            connection.disconnect()
        }
    }

    /** Maps a failed write to a stop, a lack of space or a download error. */
    private fun toStorageException(e: IOException): Exception {
        if (!dir.isDirectory || isStopped()) return StopException()
        // Either an ENOSPC message or less than 25 MB free counts as lack of space.
        if ((e.message ?: "").contains("ENOSPC") || SceneDownloadManager.availableBytes(context) < 25L * 1024 * 1024) {
            return NoSpaceException(e.message ?: "no space")
        }
        return DownloadException(e.message ?: "could not write", e)
    }

    /** Reads a playlist of at most MAX_PLAYLIST_BYTES. */
    private fun fetchPlaylist(uri: URI): String {
        val connection = openConnection(uri, "GET")
        try {
            checkResponseCode(connection)
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.size > MAX_PLAYLIST_BYTES) throw PlaylistException("playlist too large")
            return String(bytes, Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun resolveSegments(list: List<Pair<String, String>>): List<OfflineMediaStore.PlannedFile> = coroutineScope {
        val gate = Semaphore(DOWNLOAD_PARALLELISM)
        list.map { (url, name) ->
            async(Dispatchers.IO) {
                gate.withPermit {
                    OfflineMediaStore.PlannedFile(url, name, fetchContentLength(URI(url)))
                }
            }
        }.awaitAll()
    }

    /** HEAD - for the size prediction, -1 when the server can't tell. */
    private fun fetchContentLength(uri: URI): Long {
        checkNotStopped()
        val connection = openConnection(uri, "HEAD")
        return try {
            // A failed HEAD gives -1 instead of failing the whole plan.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.contentLengthLong
            } else {
                -1L
            }
        } catch (e: IOException) {
            -1L
        } finally {
            connection.disconnect()
        }
    }

    private fun writeFile(name: String, bytes: ByteArray) {
        checkNotStopped()
        // Writing to .part and renaming means a file under its final name is always complete.
        val temp = File(dir, name + ".part")
        val output = try {
            StorageStreams.wrap(context, FileOutputStream(temp))
        } catch (e: IOException) {
            throw toStorageException(e)
        }
        try {
            output.use { it.write(bytes) }
        } catch (e: IOException) {
            throw toStorageException(e)
        }
        if (!temp.renameTo(File(dir, name))) {
            temp.delete()
            throw DownloadException("could not finish $name", null)
        }
    }

    private fun openConnection(uri: URI, method: String): HttpURLConnection =
        (uri.toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
        }

    private fun checkResponseCode(connection: HttpURLConnection) {
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            // These codes are a PlaylistException. Any other code besides 200 is an IOException.
            if (code == HttpURLConnection.HTTP_GONE || code == HttpURLConnection.HTTP_BAD_REQUEST ||
                code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN ||
                code == HttpURLConnection.HTTP_NOT_FOUND
            ) {
                throw PlaylistException("HTTP $code")
            }
            throw IOException("HTTP $code")
        }
    }

    /** Treat a bad reference as a playlist error, not as a crash. */
    private fun resolveUri(base: URI, reference: String): URI {
        val uri = try {
            // normalize() removes "." and ".." segments
            base.resolve(reference.trim()).normalize()
        } catch (e: IllegalArgumentException) {
            throw PlaylistException("unreadable reference in a playlist")
        }
        // Only http and https are followed. Any other scheme is a playlist error.
        if (uri.scheme != "https" && uri.scheme != "http") {
            throw PlaylistException("unsupported reference")
        }
        return uri
    }
}
