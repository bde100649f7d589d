/*
 * Pairs a dictionary name with its prepared Zstd compression dictionary.
 */
package dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd.dict

import com.github.luben.zstd.ZstdDictCompress

internal data class ZstdCompressionDictDto (
    val name: String,
    val dict: ZstdDictCompress,
)
