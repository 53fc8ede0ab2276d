// Stand-in for the platform's proxy file descriptors (StorageManager.openProxyFileDescriptor),
// which need the device's FUSE and which Robolectric, the Android host here, lacks. The callback is
// read on its handler, front to back in pages, into a private temporary file, whose descriptor the
// caller gets; the callback is then released.
package androidhost

import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

@Implements(StorageManager::class)
class ShadowProxyStorageManager : ShadowStorageManager() {

    @Implementation
    protected fun openProxyFileDescriptor(mode: Int, callback: ProxyFileDescriptorCallback, handler: Handler): ParcelFileDescriptor {
        val task = FutureTask {
            val file = File.createTempFile("proxy", null)
            try {
                val size = callback.onGetSize()
                val page = ByteArray(PAGE)
                file.outputStream().use { out ->
                    var offset = 0L
                    while (offset < size) {
                        val read = callback.onRead(offset, minOf(PAGE.toLong(), size - offset).toInt(), page)
                        if (read <= 0) break
                        out.write(page, 0, read)
                        offset += read
                    }
                }
                ParcelFileDescriptor.open(file, mode)
            } finally {
                file.delete()
                callback.onRelease()
            }
        }
        handler.post(task)
        return try {
            task.get()
        } catch (e: ExecutionException) {
            throw IOException(e.cause)
        }
    }

    private companion object {
        const val PAGE = 128 * 1024
    }
}
