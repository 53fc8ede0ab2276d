package crypto

import android.content.Context
import common.MediaAccess
import java.io.FileNotFoundException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Each stored file starts with a 20-byte header: [MAGIC], then the file's own 16-byte nonce. The
 * data follows in AES/CTR under the app's secret, so any offset can be decrypted on its own.
 */
object DownloadCrypto {

    private val MAGIC = byteArrayOf('K'.code.toByte(), 'C'.code.toByte(), 'O'.code.toByte(), 1)
    private const val NONCE_LENGTH = 16
    private const val BLOCK = 16

    fun newHeader(): ByteArray =
        MAGIC + ByteArray(NONCE_LENGTH).also { SecureRandom().nextBytes(it) }

    /** The key material (the nonce) of a header; a malformed header throws. */
    fun decode(header: ByteArray): ByteArray {
        require(header.size == MAGIC.size + NONCE_LENGTH && header.copyOf(MAGIC.size).contentEquals(MAGIC)) {
            "not a download header"
        }
        return header.copyOfRange(MAGIC.size, header.size)
    }

    /**
     * A cipher whose update() starts at plaintext [offset]: the counter block is the nonce plus
     * offset / 16, and the bytes before [offset] within that block are skipped.
     */
    fun createCipher(context: Context, key: ByteArray, offset: Long, mode: Int = Cipher.DECRYPT_MODE): Cipher {
        val secret = MediaAccess.secret(context) ?: throw FileNotFoundException("media access was purged")
        val counter = key.copyOf()
        var carry = offset / BLOCK
        for (i in counter.indices.reversed()) {
            val sum = (counter[i].toLong() and 0xff) + (carry and 0xff)
            counter[i] = sum.toByte()
            carry = (carry ushr 8) + (sum ushr 8)
        }
        return Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(mode, SecretKeySpec(secret, "AES"), IvParameterSpec(counter))
            update(ByteArray((offset % BLOCK).toInt()))
        }
    }
}
