/*
 * Decompresses in-memory zstd frames and picks the dictionary by the id written in the frame, not
 * by any header.
 */
package dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd

import com.github.luben.zstd.Zstd
import com.github.luben.zstd.ZstdDictDecompress

import dev.telvenia.outbox.plugin.compression.algorithm.DecompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd.util.ZstdUtils
import dev.telvenia.outbox.plugin.compression.exception.DictionaryNotFoundException

/**
 * Facade for optimized zstd decompress methods.
 * Is stateless
 */
internal class ZstdDecompression(
    private val dictionaries: Map<Long, ZstdDictDecompress>
) : DecompressionAlgorithm {

    override fun decompress(compressedData: ByteArray, headers: Map<String, String>): ByteArray {
        val compressedBuffer = ZstdUtils.createDirectByteBuffer(compressedData)
        // The output size comes from the content size in the frame header. If zstd reports an
        // error reading it, decompression stops here.
        val originalSize = Zstd.getFrameContentSize(compressedBuffer)
        if (Zstd.isError(originalSize)) {
            throw IllegalStateException("Can't get original size from compressed data: ${Zstd.getErrorName(originalSize)}")
        }

        val dictIdFromContent = Zstd.getDictIdFromFrameBuffer(compressedBuffer)
        // A frame with no dictionary id is decompressed plainly. Otherwise its id must match one
        // of the dictionaries given at construction.
        val buffer = if (dictIdFromContent == ZstdUtils.DICT_ID_NOT_PRESENT) Zstd.decompress(compressedBuffer, originalSize.toInt())
        else {
            // The header name is used only to make the error clearer; it never selects the
            // dictionary.
            val dictionary = dictionaries[dictIdFromContent]
                ?: throw DictionaryNotFoundException(dictIdFromContent, headers[ZstdUtils.HEADER_DICTIONARY_NAME])
            Zstd.decompress(compressedBuffer, dictionary, originalSize.toInt())
        }

        return ZstdUtils.readDirectByteBuffer(buffer)
    }
}
