/*
 * Records producer-side compression results in Micrometer: recordSizes feeds two byte-valued
 * distribution summaries, one for input size and one for output size, and recordCompressTime feeds
 * a timer. Every call builds its meter and registers it with the injected registry, which returns
 * the already registered meter when name and tags match, so each distinct combination of queue,
 * partition, producer and type accumulates in one series. Nothing is cached in this class between
 * calls.
 */
package dev.telvenia.outbox.plugin.compression.metrics.micrometer

import dev.telvenia.outbox.plugin.compression.metrics.ProducerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils.TAG_PARTITION
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils.TAG_PRODUCER
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils.TAG_QUEUE
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils.TAG_STATUS
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils.TAG_TYPE

import io.micrometer.core.instrument.DistributionSummary
import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

import java.util.concurrent.TimeUnit

/**
 * Implements compression metrics using Micrometer.
 * Records various performance metrics for compression operations.
 *
 * @property meterRegistry The Micrometer registry to register metrics with
 */
class MicrometerProducerCompressionMetrics(
    private val meterRegistry: MeterRegistry
) : ProducerCompressionMetrics {

    companion object {
        // Summary metrics
        private const val METRIC_OUTBOX_ORIGINAL_SIZE_NAME = "outbox.compression.original.size"
        private const val METRIC_OUTBOX_ORIGINAL_SIZE_DESCRIPTION = "Original message size in bytes"

        private const val METRIC_OUTBOX_COMPRESSED_SIZE_NAME = "outbox.compression.compressed.size"
        private const val METRIC_OUTBOX_COMPRESSED_SIZE_DESCRIPTION = "Compressed message size in bytes"

        // Timer metrics
        private const val METRIC_OUTBOX_COMPRESSION_TIME_NAME = "outbox.compression.time"
        private const val METRIC_OUTBOX_COMPRESSION_TIME_DESCRIPTION = "Time spent on compression"
    }

    override fun recordSizes(
        queue: String,
        partition: Int,
        producer: String,
        type: String,
        originalSize: Int,
        compressedSize: Int
    ) {
        // Partition is turned into a string because Micrometer tags are string pairs, so partition
        // 3 becomes the tag partition="3".
        DistributionSummary.builder(METRIC_OUTBOX_ORIGINAL_SIZE_NAME)
            .description(METRIC_OUTBOX_ORIGINAL_SIZE_DESCRIPTION)
            .baseUnit("bytes")
            .tag(TAG_QUEUE, queue)
            .tag(TAG_PARTITION, partition.toString())
            .tag(TAG_PRODUCER, producer)
            .tag(TAG_TYPE, type)
            .register(meterRegistry)
            .record(originalSize.toDouble())

        // Uses the same four tags as the original-size summary so the two series line up; for
        // originalSize 1000 and compressedSize 250 each summary gains one sample, 1000.0 and
        // 250.0, and their totals per tag set give a 4:1 ratio.
        DistributionSummary.builder(METRIC_OUTBOX_COMPRESSED_SIZE_NAME)
            .description(METRIC_OUTBOX_COMPRESSED_SIZE_DESCRIPTION)
            .baseUnit("bytes")
            .tag(TAG_QUEUE, queue)
            .tag(TAG_PARTITION, partition.toString())
            .tag(TAG_PRODUCER, producer)
            .tag(TAG_TYPE, type)
            .register(meterRegistry)
            .record(compressedSize.toDouble())
    }

    override fun recordCompressTime(
        queue: String,
        partition: Int,
        producer: String,
        type: String,
        status: String,
        timeMs: Long
    ) {
        // Unlike the size summaries this timer also carries a status tag, so success and failure
        // durations form separate series.
        Timer.builder(METRIC_OUTBOX_COMPRESSION_TIME_NAME)
            .description(METRIC_OUTBOX_COMPRESSION_TIME_DESCRIPTION)
            .tag(TAG_QUEUE, queue)
            .tag(TAG_PARTITION, partition.toString())
            .tag(TAG_PRODUCER, producer)
            .tag(TAG_STATUS, status)
            .tag(TAG_TYPE, type)
            .register(meterRegistry)
            .record(timeMs, TimeUnit.MILLISECONDS)
    }
}
