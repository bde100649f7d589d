package dev.telvenia.outbox.plugin.compression.exception

/**
 * Base of the plugin's exceptions; unchecked, like the errors it wraps.
 */
open class CompressionException(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
