package events

/**
 * The one channel through which every download's status maps reach the JavaScript side. It holds
 * one listener, which the newest OfflineDownloadsModule sets; with none, a map is dropped.
 */
object DownloadEventHub {

    @Volatile
    var listener: ((Map<String, Any?>) -> Unit)? = null

    fun emit(status: Map<String, Any?>) {
        listener?.invoke(status)
    }
}
