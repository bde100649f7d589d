/*
 * Builds zstd compressors and one shared decompressor from globally configured named dictionaries.
 * Each dictionary is checked when the factory is constructed, so a bad one fails it at once.
 * Compressors refer to a dictionary by name, and ZstdCompression writes that name into a header.
 * The decompressor instead finds dictionaries by the id that zstd stores in each frame.
 */
package dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd

import com.github.luben.zstd.Zstd
import com.github.luben.zstd.ZstdDictCompress
import com.github.luben.zstd.ZstdDictDecompress

import dev.telvenia.outbox.plugin.compression.algorithm.CompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.CompressionAlgorithmFactory
import dev.telvenia.outbox.plugin.compression.algorithm.DecompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType
import dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd.dict.ZstdCompressionDictDto
import dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd.util.ZstdUtils
import dev.telvenia.outbox.plugin.compression.config.AlgorithmConfig
import dev.telvenia.outbox.plugin.compression.config.ZstdGlobalSettings
import dev.telvenia.outbox.plugin.compression.exception.DictionaryNotFoundException
import dev.telvenia.outbox.plugin.compression.exception.InvalidDictionaryException

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class ZstdAlgorithmFactory(
    settings: ZstdGlobalSettings
) : CompressionAlgorithmFactory {

    /**
     * mapValues runs eagerly and keeps the dictionary name as the key. A dictionary with no
     * embedded id is rejected, because decompression can only find a dictionary through the id
     * stored in the frame.
     */
    private val preparedDicts = settings.dictionaries.mapValues { (name, bytes) ->
        val byteBuffer = ZstdUtils.createDirectByteBuffer(bytes)

        val dictId = Zstd.getDictIdFromDictDirect(byteBuffer)
        if (dictId == ZstdUtils.DICT_ID_NOT_PRESENT) {
            throw InvalidDictionaryException("Invalid zstd dictionary with name $name: no dictionary id found inside byte array")
        }

        PreparedDict(dictId, byteBuffer)
    }

    /**
     * Keyed by the whole config, so equal configs reuse one compressor. With getOrPut, two racing
     * callers may each build one, but both get back the single stored instance.
     */
    private val compressionAlgorithms = ConcurrentHashMap<AlgorithmConfig.ZstdConfig, ZstdCompression>()
    /**
     * Built on first request and then shared by every caller. It is keyed by dictionary id, so if
     * two names hold dictionaries with the same id, the one later in map order wins.
     */
    private val decompressionAlgorithm by lazy {
        val decompressDicts = preparedDicts.values.associate {
            it.dictId to ZstdDictDecompress(it.byteBuffer)
        }

        ZstdDecompression(decompressDicts)
    }

    override fun getCompressionType(): CompressionType = CompressionType.ZSTD

    override fun createCompressionAlgorithm(config: AlgorithmConfig?): CompressionAlgorithm {
        val zstdConfig = getZstdConfig(config)
        return compressionAlgorithms.getOrPut(zstdConfig) { createZstdCompression(zstdConfig) }
    }

    private fun getZstdConfig(config: AlgorithmConfig?): AlgorithmConfig.ZstdConfig {
        return when (config) {
            // A missing config means default settings, and these share one cache entry.
            null -> AlgorithmConfig.ZstdConfig()
            is AlgorithmConfig.ZstdConfig -> config
        }
    }

    private fun createZstdCompression(config: AlgorithmConfig.ZstdConfig): ZstdCompression {
        val level = config.level
        val dictionary = config.dictionaryName?.let { dictName ->
            val dict = preparedDicts[dictName] ?: throw DictionaryNotFoundException(dictName)
            // The compression level is fixed into the dictionary object here, which is why
            // ZstdCompression passes no level when a dictionary is set.
            val dictCompress = ZstdDictCompress(dict.byteBuffer, level)
            ZstdCompressionDictDto(dictName, dictCompress)
        }

        return ZstdCompression(level, dictionary)
    }

    override fun createDecompressionAlgorithm(): DecompressionAlgorithm {
        return decompressionAlgorithm
    }

    private data class PreparedDict(
        val dictId: Long,
        val byteBuffer: ByteBuffer
    )
}
