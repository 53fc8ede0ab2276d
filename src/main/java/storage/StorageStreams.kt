package storage

import android.content.Context
import common.MediaAccess
import crypto.DownloadCrypto
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream

object StorageStreams {

    /**
     * Writes a new header to [out] and gives the stream through which the data follows, encrypted
     * at the same length. The secret is created on the first write.
     */
    fun wrap(context: Context, out: OutputStream): OutputStream {
        MediaAccess.createIfMissing(context)
        val header = DownloadCrypto.newHeader()
        out.write(header)
        return CipherOutputStream(out, DownloadCrypto.createCipher(context, DownloadCrypto.decode(header), 0, Cipher.ENCRYPT_MODE))
    }
}
