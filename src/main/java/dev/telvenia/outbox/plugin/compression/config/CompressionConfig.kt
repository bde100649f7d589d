/*
 * Top-level compression config: shared algorithm settings plus per-producer settings keyed by
 * string.
 */
package dev.telvenia.outbox.plugin.compression.config

data class CompressionConfig(
    val algorithms: AlgorithmsGlobalSettings = AlgorithmsGlobalSettings(),
    val producers: Map<String, ProducerCompressionSettings> = emptyMap(),
)
