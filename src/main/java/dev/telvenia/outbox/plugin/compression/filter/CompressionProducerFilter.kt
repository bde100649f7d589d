/*
 * Compresses outbox payloads at enqueue time according to per-producer settings. The producer's
 * settings and algorithm are looked up by producer name, falling back to the default entry.
 * Compression is skipped when no settings exist, when the type is NONE or when the payload is
 * below the minimum size. A compressed message gets a new byte payload and a compression header
 * holding the type and any parameters supplied by the algorithm. Compression failures never block
 * enqueueing: the original message is returned, and the timing is recorded with a success or
 * failure status in either case.
 */
package dev.telvenia.outbox.plugin.compression.filter

import dev.telvenia.outbox.api.ByteArrayMessagePayload
import dev.telvenia.outbox.api.db.EnqueueMessage
import dev.telvenia.outbox.api.properties.ProducerProperties
import dev.telvenia.outbox.core.api.plugin.ProducerFilter
import dev.telvenia.outbox.plugin.compression.CompressionPlugin
import dev.telvenia.outbox.plugin.compression.algorithm.CompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType
import dev.telvenia.outbox.plugin.compression.config.ProducerCompressionSettings
import dev.telvenia.outbox.plugin.compression.metrics.ProducerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.util.CompressionHeaderUtils
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.TimeUnit

/**
 * Compression filter that automatically compresses message payloads
 * before they are saved to the database.
 */
class CompressionProducerFilter(
    private val producerToConfig: Map<String, ProducerCompressionSettings>,
    private val producerToAlgorithm: Map<String, CompressionAlgorithm>,
    private val metrics: ProducerCompressionMetrics
) : ProducerFilter {

    override fun onEnqueue(producerProperties: ProducerProperties, inputMessage: EnqueueMessage): EnqueueMessage {
        val producerName = producerProperties.producerName

        val producerConfig = producerToConfig.getOrDefault(producerName)

        if (producerConfig == null || !shouldCompress(inputMessage, producerProperties, producerConfig)) {
            return inputMessage
        }

        // The header value and the metric label are the lowercased name of the enum constant.
        val compressionTypeName = producerConfig.type.name.lowercase()

        var status = MetricsUtils.STATUS_SUCCESS
        val started = System.nanoTime()

        try {
            return compress(inputMessage, producerProperties, compressionTypeName)
        } catch (e: Exception) {
            status = MetricsUtils.STATUS_FAILURE
            logger.warn(e) { "Failed to compress outbox payload with type=$compressionTypeName, producerName=$producerName, message=$inputMessage" }
            // The unmodified message is returned, so a failing algorithm leads to an uncompressed
            // write rather than an enqueue error.
            return inputMessage
        } finally {
            // Recorded for both outcomes and tagged by table, partition, producer and type. The
            // duration is truncated to whole milliseconds.
            metrics.recordCompressTime(
                producerProperties.db.tableNameWithSchema,
                inputMessage.partition,
                producerName,
                compressionTypeName,
                status,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
            )
        }
    }

    private fun shouldCompress(
        message: EnqueueMessage,
        producerProperties: ProducerProperties,
        producerConfig: ProducerCompressionSettings
    ): Boolean {
        val originalPayloadSize = (message.payload.payloadData as ByteArray).size
        val minimumBytesToCompress = producerConfig.minimumBytes

        if (producerConfig.type == CompressionType.NONE) {
            logger.debug { "Skipping compression: type is NONE for producer ${producerProperties.producerName}" }
            return false
        }

        // The minimum is inclusive. With minimumBytes set to 1024, a 1000-byte payload is stored
        // as is, while a 1024-byte payload is compressed.
        if (originalPayloadSize < minimumBytesToCompress) {
            logger.debug { "Skipping compression: payload size ($originalPayloadSize) less than minimum bytes to compress ($minimumBytesToCompress)" }
            return false
        }

        return true
    }

    private fun compress(
        message: EnqueueMessage,
        producerProperties: ProducerProperties,
        compressionTypeName: String
    ): EnqueueMessage {
        val producerName = producerProperties.producerName

        // Looked up separately from the settings but with the same default fallback. A missing
        // entry throws, and onEnqueue catches this and returns the message uncompressed.
        val algorithm = producerToAlgorithm.getOrDefault(producerName)
            ?: error("No compression algorithm found for producer $producerName")

        val originalPayload = message.payload.payloadData as ByteArray
        val compressionResult = algorithm.compress(originalPayload)

        // Existing headers are copied into a new map, so the headers of the input message are left
        // untouched.
        val newHeaders = message.headers?.toMutableMap() ?: mutableMapOf()
        CompressionHeaderUtils.addCompressionHeader(
            headers = newHeaders,
            type = compressionTypeName,
            params = compressionResult.additionalHeaders
        )

        // Sizes are recorded only after compression succeeded, as the original and compressed byte
        // counts.
        metrics.recordSizes(
            producerProperties.db.tableNameWithSchema,
            message.partition,
            producerName,
            compressionTypeName,
            originalPayload.size,
            compressionResult.compressedData.size
        )

        logger.debug { "Successfully compressed payload with type $compressionTypeName. New headers: $newHeaders" }

        // The payload version is kept, and copy carries all other message fields over unchanged.
        return message.copy(
            payload = ByteArrayMessagePayload(
                payloadVersion = message.payload.payloadVersion,
                payloadData = compressionResult.compressedData
            ),
            headers = newHeaders
        )
    }

    // Falls back to the "default" entry when the producer has no own entry
    private fun <T> Map<String, T>.getOrDefault(name: String): T? {
        return this[name] ?: this[CompressionPlugin.DEFAULT_PRODUCER_NAME]
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
