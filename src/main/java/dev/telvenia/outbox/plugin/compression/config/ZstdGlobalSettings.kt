/*
 * Maps dictionary names to raw Zstd dictionary bytes, empty by default.
 */
package dev.telvenia.outbox.plugin.compression.config

data class ZstdGlobalSettings(
    val dictionaries: Map<String, ByteArray> = emptyMap(),
)
