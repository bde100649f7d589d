/*
 * Describes per-algorithm compression options; Zstd options check their level against the native
 * library's range when built.
 */
package dev.telvenia.outbox.plugin.compression.config

import com.github.luben.zstd.Zstd

sealed interface AlgorithmConfig {

    data class ZstdConfig(
        val level: Int = defaultLevel,
        val dictionaryName: String? = null,
    ) : AlgorithmConfig {
        init {
            // An out-of-range level throws IllegalArgumentException, so an invalid config can't be
            // constructed.
            require(level in minLevel..maxLevel) {
                "Zstd compression level must be in range $minLevel..$maxLevel"
            }
        }

        companion object {
            private val defaultLevel = Zstd.defaultCompressionLevel()
            private val minLevel = Zstd.minCompressionLevel()
            private val maxLevel = Zstd.maxCompressionLevel()
        }
    }
}
