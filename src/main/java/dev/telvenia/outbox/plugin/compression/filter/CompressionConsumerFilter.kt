/*
 * Decompresses fetched outbox messages before they reach the handler. Each message is checked for
 * the compression header, and messages without it pass through untouched. For marked messages, the
 * parameters are read from the headers and the algorithm is chosen by compression type from the
 * injected map. The payload is then replaced with the decompressed bytes. Every attempt,
 * successful or not, records its duration in milliseconds under the compression name with a
 * success or failure status.
 */
package dev.telvenia.outbox.plugin.compression.filter

import dev.telvenia.outbox.api.db.entity.MessageEntity
import dev.telvenia.outbox.core.api.plugin.ConsumerFilter
import dev.telvenia.outbox.plugin.compression.algorithm.DecompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType
import dev.telvenia.outbox.plugin.compression.exception.DecompressionFailedException
import dev.telvenia.outbox.plugin.compression.metrics.ConsumerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.util.CompressionHeaderUtils
import dev.telvenia.outbox.plugin.compression.util.MetricsUtils

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.TimeUnit

/**
 * Decompression filter that automatically decompresses message payloads
 * before passing them to the message handler.
 */
class CompressionConsumerFilter(
    private val algorithms: Map<CompressionType, DecompressionAlgorithm>,
    private val metrics: ConsumerCompressionMetrics
) : ConsumerFilter {

    /**
     * Keeps the batch order. A single failing message throws out of the map, so the whole batch
     * fails instead of being returned partly decompressed.
     */
    override fun onSuccessFetchResult(messages: List<MessageEntity>): List<MessageEntity> =
        messages.map { message -> decompressIfRequired(message) }

    private fun decompressIfRequired(message: MessageEntity): MessageEntity {
        // A message with null headers is treated as uncompressed.
        val headers = message.headers ?: emptyMap()

        if (!isCompressed(headers)) {
            return message
        }

        val compressionParams = CompressionHeaderUtils.extractCompressionParams(headers)
        // Falls back to "unknown" when the type entry is absent, so the log line, the exception
        // and the metric still carry a name.
        val compressionName = compressionParams[CompressionHeaderUtils.TYPE_KEY] ?: UNKNOWN_TYPE

        var status = MetricsUtils.STATUS_SUCCESS
        val started = System.nanoTime()

        try {
            return decompress(message, compressionName, compressionParams)
        } catch (e: Exception) {
            status = MetricsUtils.STATUS_FAILURE
            logger.error(e) { "Failed to decompress outbox payload with type=$compressionName, messageId=${message.id}" }
            // Any exception, including a missing algorithm, is logged and then rethrown wrapped
            // together with the compression name.
            throw DecompressionFailedException(compressionName, e)
        } finally {
            // Runs for both outcomes. The duration is truncated to whole milliseconds, so 1.9 ms
            // is recorded as 1.
            metrics.recordDecompressTime(
                compressionName,
                status,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
            )
        }
    }

    private fun isCompressed(headers: Map<String, String>): Boolean {
        return headers.containsKey(CompressionHeaderUtils.HEADER_KEY)
    }

    private fun decompress(
        message: MessageEntity,
        compressionTypeName: String,
        compressionParams: Map<String, String>
    ): MessageEntity {
        val compressionType = CompressionType.from(compressionTypeName)

        val algorithm = algorithms[compressionType]
            ?: error("No decompression algorithm found for type $compressionTypeName. Available: ${algorithms.keys}")

        // The type entry is stripped first, so the algorithm receives only its own parameters.
        val decompressedPayload = algorithm.decompress(
            compressedData = message.payloadData,
            headers = compressionParams - CompressionHeaderUtils.TYPE_KEY
        )

        logger.debug { "Successfully decompressed payload ${message.id} with type $compressionTypeName" }

        return message.copy(payloadData = decompressedPayload)
    }

    companion object {
        private val logger = KotlinLogging.logger {}
        private const val UNKNOWN_TYPE = "unknown"
    }
}
