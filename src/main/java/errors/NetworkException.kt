package errors

import java.io.IOException

/** A network failure that the worker retries without an attempt limit. */
class NetworkException(message: String) : IOException(message)
