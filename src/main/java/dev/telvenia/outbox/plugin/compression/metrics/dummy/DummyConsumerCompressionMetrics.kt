package dev.telvenia.outbox.plugin.compression.metrics.dummy

import dev.telvenia.outbox.plugin.compression.metrics.ConsumerCompressionMetrics

/**
 * Provides no-operation implementation of compression metrics.
 */
class DummyConsumerCompressionMetrics : ConsumerCompressionMetrics {
    /**
     * Discards every value; no meter is created or updated.
     */
    override fun recordDecompressTime(
        type: String,
        status: String,
        timeMs: Long
    ) {
        // No-op implementation
    }
}
