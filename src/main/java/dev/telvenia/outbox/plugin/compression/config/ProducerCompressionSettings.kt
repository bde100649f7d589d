/*
 * Per-producer algorithm type, optional algorithm config and size threshold, defaulting to type
 * NONE and 128 bytes.
 */
package dev.telvenia.outbox.plugin.compression.config

import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType

data class ProducerCompressionSettings(
    val type: CompressionType = CompressionType.NONE,
    val config: AlgorithmConfig? = null,
    val minimumBytes: Int = 128,
)
