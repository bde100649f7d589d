/*
 * Receives one decompression duration per call, labelled by compression type and outcome status.
 */
package dev.telvenia.outbox.plugin.compression.metrics

interface ConsumerCompressionMetrics {
    fun recordDecompressTime(
        type: String,
        status: String,
        timeMs: Long
    )
}
