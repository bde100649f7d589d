/*
 * Compresses a byte array with zstd, either at a fixed level or with a prepared dictionary, and
 * returns headers that describe the dictionary.
 */
package dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd

import com.github.luben.zstd.Zstd

import dev.telvenia.outbox.plugin.compression.algorithm.CompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionResult
import dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd.dict.ZstdCompressionDictDto
import dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd.util.ZstdUtils

import java.util.LinkedHashMap

/**
 * Facade for optimized zstd compress methods.
 * Is stateless
 */
internal class ZstdCompression(
    private val level: Int,
    private val dictionary: ZstdCompressionDictDto?
) : CompressionAlgorithm {

    override fun compress(originalData: ByteArray): CompressionResult {
        val additionalHeaders = LinkedHashMap<String, String>()
        // Only the dictionary path adds a header, holding the dictionary name, which the
        // decompressor quotes if the frame's id is unknown. On that path the level field is not
        // used, since the dictionary object already carries it.
        val compressedData = when {
            dictionary == null -> Zstd.compress(originalData, level)
            else -> {
                additionalHeaders[ZstdUtils.HEADER_DICTIONARY_NAME] = dictionary.name
                Zstd.compress(originalData, dictionary.dict)
            }
        }

        return CompressionResult(compressedData, additionalHeaders)
    }
}
