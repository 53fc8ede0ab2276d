package common

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * Keeps the secret that every stored file is encrypted under, in app-private storage that is not
 * backed up. Without it, no stored file can be decrypted.
 */
object MediaAccess {

    private const val SECRET_LENGTH = 32

    private fun secretFile(context: Context) = File(context.noBackupFilesDir, "media-access")

    /** The secret, or null when it is missing or unreadable. */
    fun secret(context: Context): ByteArray? =
        runCatching { secretFile(context).readBytes() }.getOrNull()?.takeIf { it.size == SECRET_LENGTH }

    @Synchronized
    fun createIfMissing(context: Context): ByteArray = secret(context) ?: ByteArray(SECRET_LENGTH).also {
        SecureRandom().nextBytes(it)
        val tmp = File(context.noBackupFilesDir, "media-access.tmp")
        tmp.writeBytes(it)
        tmp.renameTo(secretFile(context))
    }

    fun isAvailable(context: Context): Boolean = secret(context) != null

    /** Deletes the secret, so that no file stored so far can be decrypted any more. */
    @Synchronized
    fun purge(context: Context) {
        secretFile(context).delete()
    }
}
