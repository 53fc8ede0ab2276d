package storage

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The work was stopped, the scene folder deleted or the job replaced. A cancellation, so the
 * worker ends as cancelled and never marks the download failed.
 */
class StopException : CancellationException("download stopped")

/** Too little free space for the download: failure "no_space". */
class NoSpaceException(message: String) : IOException(message)

/** The server refused the stream or sent an unusable playlist: failure "source". */
class PlaylistException(message: String) : IOException(message)

/** A file could not be written or finished: failure "storage". */
class DownloadException(message: String, cause: Throwable?) : IOException(message, cause)
