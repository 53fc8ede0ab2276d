package com.britetor.offlinedownloads

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** Files of offline downloads on disk:
 *
 *   noBackupFilesDir/offline-media/<sceneId>/
 *     complete      marker: the download finished
 *     job.json      params of the last download
 *     plan.json     list of the files to download */
object OfflineMediaStore {

    /** Allowed scene ids, which are also the names of their folders. */
    private val safeIdPattern = Regex("^[A-Za-z0-9_-][A-Za-z0-9._-]{0,119}$")

    /** Allowed names of the files in a scene folder. */
    private val fileNamePattern = Regex("^[A-Za-z0-9_-]{1,40}\\.[a-z0-9]{1,5}$")

    /** Length of the key header in front of each stored file, which is not counted. */
    private const val KEY_HEADER_LENGTH = 20L

    /** Params of a download, stored in job.json. */
    data class Job(
        val sceneId: String,
        val jobId: String,
        val masterUrl: String,
        val quality: Int,
        val wifiOnly: Boolean,
        val paused: Boolean,
        val failure: String?,
        val openUrl: String?,
        val texts: Texts,
    ) {
        fun toJson(): String = JSONObject().apply {
            put("sceneId", sceneId)
            put("jobId", jobId)
            put("masterUrl", masterUrl)
            put("quality", quality)
            put("wifiOnly", wifiOnly)
            put("paused", paused)
            // JSONObject.NULL keeps the key present, and parse reads it back as null through
            // isNull.
            put("failure", failure ?: JSONObject.NULL)
            put("openUrl", openUrl ?: JSONObject.NULL)
            put("texts", JSONObject().apply {
                put("channelName", texts.channelName)
                put("downloading", texts.downloading)
                put("done", texts.done)
                put("failed", texts.failed)
                put("noSpace", texts.noSpace)
            })
        }.toString()

        companion object {
            /** Falls back to the videoId key when sceneId is missing. */
            fun parse(text: String): Job {
                val o = JSONObject(text)
                val t = o.getJSONObject("texts")
                // Records that only have a videoId key still parse, and their value becomes
                // sceneId.
                val sceneIdKey = if (o.has("sceneId")) "sceneId" else "videoId"
                return Job(
                    sceneId = o.getString(sceneIdKey),
                    jobId = o.getString("jobId"),
                    masterUrl = o.getString("masterUrl"),
                    quality = o.getInt("quality"),
                    wifiOnly = o.getBoolean("wifiOnly"),
                    paused = o.getBoolean("paused"),
                    failure = if (o.isNull("failure")) null else o.getString("failure"),
                    openUrl = if (o.isNull("openUrl")) null else o.getString("openUrl"),
                    texts = Texts(
                        t.getString("channelName"),
                        t.getString("downloading"),
                        t.getString("done"),
                        t.getString("failed"),
                        t.getString("noSpace"),
                    ),
                )
            }

            fun newJobId(): String = UUID.randomUUID().toString()
        }
    }

    /** The files to download and the stored quality, kept in plan.json. */
    data class Plan(
        val files: List<PlannedFile>,
        val storedQuality: Int?,
    ) {
        fun toJson(): String = JSONObject().apply {
            put("files", JSONArray().apply {
                for (f in files) put(JSONObject().apply {
                    put("url", f.url)
                    put("name", f.name)
                    put("size", f.size)
                })
            })
            put("storedQuality", storedQuality ?: JSONObject.NULL)
        }.toString()

        companion object {
            fun parse(text: String): Plan {
                val o = JSONObject(text)
                val files = o.getJSONArray("files")
                return Plan(
                    files = (0 until files.length()).map {
                        files.getJSONObject(it).run {
                            // Unknown sizes are stored as negative numbers and read back
                            // unchanged.
                            PlannedFile(getString("url"), getString("name"), getLong("size"))
                        }
                    },
                    storedQuality = if (o.isNull("storedQuality")) null else o.getInt("storedQuality"),
                )
            }
        }
    }

    /** [size] below 0: unknown. */
    data class PlannedFile(val url: String, val name: String, val size: Long)

    data class Texts(
        val channelName: String,
        val downloading: String,
        val done: String,
        val failed: String,
        val noSpace: String,
    )

    /**
     * noBackupFilesDir is left out of Android's automatic backup.
     */
    fun offlineMediaDir(context: Context): File = File(context.noBackupFilesDir, "offline-media")

    fun sceneDir(context: Context, sceneId: String): File {
        /**
         * The pattern allows dots after the first character, so this also rejects ids like "a..b".
         * A bad id throws IllegalArgumentException instead of returning null.
         */
        require(safeIdPattern.matches(sceneId) && ".." !in sceneId) { "unusable video id" }
        return File(offlineMediaDir(context), sceneId)
    }

    /** Folders whose name is no valid scene id are skipped. */
    fun listSceneIds(context: Context): List<String> =
        offlineMediaDir(context).listFiles()
            ?.filter { it.isDirectory && safeIdPattern.matches(it.name) }
            ?.map { it.name }
            ?: emptyList()

    /** Sum of the known sizes, plus their average for each file of unknown size. */
    fun totalSize(plan: Plan): Long {
        val known = plan.files.filter { it.size >= 0 }
        // Integer division, so the average is truncated. With known sizes 100 and 300 and one
        // unknown file, the average is 200 and the total is 600. With no known sizes, unknown
        // files count as 0.
        val average = if (known.isEmpty()) 0L else known.sumOf { it.size } / known.size
        return known.sumOf { it.size } + (plan.files.size - known.size) * average
    }

    /**
     * isFile, so a directory named complete does not count as the marker.
     */
    fun isComplete(dir: File): Boolean = File(dir, "complete").isFile

    /**
     * Returns false when the folder is missing. Returns true if the marker already existed or was
     * just created.
     */
    fun markComplete(dir: File) = dir.isDirectory && (File(dir, "complete").isFile || File(dir, "complete").createNewFile())

    fun writePlan(dir: File, plan: Plan) = writeAtomically(dir, "plan.json", plan.toJson())

    /**
     * A missing, unreadable or malformed plan.json all give null.
     */
    fun readPlan(dir: File): Plan? = readFileText(File(dir, "plan.json"))?.let { runCatching { Plan.parse(it) }.getOrNull() }

    fun writeJob(dir: File, job: Job) = writeAtomically(dir, "job.json", job.toJson())

    /**
     * A missing, unreadable or malformed job.json all give null.
     */
    fun readJob(dir: File): Job? = readFileText(File(dir, "job.json"))?.let { runCatching { Job.parse(it) }.getOrNull() }

    /** Maps a "sceneId/fileName" path to a file of a completed download. */
    fun resolveMediaFile(context: Context, mediaFile: String?): File? {
        // Leading slashes are dropped, so "/abc/v.mp4" gives ["abc", "v.mp4"]. Deeper paths or
        // empty segments fail the checks below.
        val parts = mediaFile?.trimStart('/')?.split('/') ?: return null
        if (parts.size != 2) return null
        val (sceneId, name) = parts
        if (!safeIdPattern.matches(sceneId) || ".." in sceneId) return null
        if (!fileNamePattern.matches(name)) return null
        // Only folders with the complete marker are served, so files of an unfinished download
        // resolve to null even when present.
        val dir = File(offlineMediaDir(context), sceneId).takeIf { isComplete(it) } ?: return null
        return File(dir, name).takeIf { it.isFile }
    }

    /** Bytes of the plan's files already on disk, each less [KEY_HEADER_LENGTH] and at least 0. */
    fun plannedSize(dir: File, plan: Plan): Long = plan.files.sumOf { f ->
        File(dir, f.name).takeIf { it.isFile }?.length()?.let { maxOf(0L, it - KEY_HEADER_LENGTH) } ?: 0L
    }

    private fun readFileText(file: File): String? {
        if (!file.isFile) return null
        // A corrupted (unreadable) file counts as not present.
        return runCatching { file.readText() }.getOrNull()
    }

    /** Writes a temporary file, then renames it into place. */
    private fun writeAtomically(dir: File, name: String, text: String): Boolean {
        // The folder is never created here, so the caller must create it first. Without it the
        // write returns false.
        if (!dir.isDirectory) return false
        val tmp = File(dir, "$name.tmp")
        return runCatching {
            tmp.writeText(text)
            // The result is renameTo's. An exception while writing the temporary file also yields
            // false.
            tmp.renameTo(File(dir, name))
        }.getOrDefault(false)
    }
}
