/*
 * Groups algorithm settings shared across producers, holding the Zstd ones.
 */
package dev.telvenia.outbox.plugin.compression.config

data class AlgorithmsGlobalSettings(
    val zstd: ZstdGlobalSettings = ZstdGlobalSettings(),
)
