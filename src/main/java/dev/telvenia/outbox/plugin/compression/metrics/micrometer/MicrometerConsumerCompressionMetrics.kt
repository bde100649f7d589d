/*
 * Records each decompression duration in a Micrometer timer tagged only by compression type and
 * status, with no queue, partition or producer tags. Every call builds the timer and registers it
 * with the injected registry, which hands back the already registered meter when name and tags
 * match, so samples for one type and status accumulate in one series.
 */
package dev.telvenia.outbox.plugin.compression.metrics.micrometer

import dev.telvenia.outbox.plugin.compression.metrics.ConsumerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils.TAG_STATUS
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils.TAG_TYPE

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

import java.util.concurrent.TimeUnit

/**
 * Implements compression metrics using Micrometer.
 * Records various performance metrics for compression operations.
 *
 * @property meterRegistry The Micrometer registry to register metrics with
 */
class MicrometerConsumerCompressionMetrics(
    private val meterRegistry: MeterRegistry
) : ConsumerCompressionMetrics {

    companion object {
        // Timer metrics
        private const val METRIC_OUTBOX_DECOMPRESSION_TIME_NAME = "outbox.decompression.time"
        private const val METRIC_OUTBOX_DECOMPRESSION_TIME_DESCRIPTION = "Time spent on decompression"
    }

    override fun recordDecompressTime(
        type: String,
        status: String,
        timeMs: Long
    ) {
        // Example: type "gzip", status "success" and timeMs 12 add one 12 ms sample to the series
        // tagged type=gzip, status=success; a failure status goes to a separate series.
        Timer.builder(METRIC_OUTBOX_DECOMPRESSION_TIME_NAME)
            .description(METRIC_OUTBOX_DECOMPRESSION_TIME_DESCRIPTION)
            .tag(TAG_TYPE, type)
            .tag(TAG_STATUS, status)
            .register(meterRegistry)
            .record(timeMs, TimeUnit.MILLISECONDS)
    }
}
