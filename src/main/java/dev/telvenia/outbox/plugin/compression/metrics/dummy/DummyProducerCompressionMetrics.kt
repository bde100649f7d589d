/*
 * Implements ProducerCompressionMetrics with methods that discard their arguments, so the producer
 * compression path can run against a metrics object that records nothing and keeps no state
 * between calls.
 */
package dev.telvenia.outbox.plugin.compression.metrics.dummy

import dev.telvenia.outbox.plugin.compression.metrics.ProducerCompressionMetrics

/**
 * Provides no-operation implementation of compression metrics.
 */
class DummyProducerCompressionMetrics : ProducerCompressionMetrics {
    override fun recordSizes(
        queue: String,
        partition: Int,
        producer: String,
        type: String,
        originalSize: Int,
        compressedSize: Int
    ) {
        // No-op implementation
    }

    /**
     * Status and duration are ignored as well, so failed compressions leave no trace here.
     */
    override fun recordCompressTime(
        queue: String,
        partition: Int,
        producer: String,
        type: String,
        status: String,
        timeMs: Long
    ) {
        // No-op implementation
    }
}
