/*
 * Signals that decompressing a payload failed, naming the algorithm and the cause.
 */
package dev.telvenia.outbox.plugin.compression.exception

class DecompressionFailedException(algorithm: String, cause: Throwable? = null) : CompressionException(
    message = "Decompression with algorithm $algorithm failed", cause = cause,
)
