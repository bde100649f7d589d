/*
 * Holds shared Zstd constants and copies byte arrays into and out of direct buffers.
 */
package dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd.util

import java.nio.ByteBuffer

internal object ZstdUtils {
    const val HEADER_DICTIONARY_NAME = "d"
    const val DICT_ID_NOT_PRESENT = 0L

    fun createDirectByteBuffer(
        bytes: ByteArray,
    ): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size)
            .also {
                it.put(bytes)
                // Flip sets position back to zero so readers see the written bytes.
                it.flip()
            }

    fun readDirectByteBuffer(
        byteBuffer: ByteBuffer,
    ): ByteArray =
        ByteArray(byteBuffer.remaining()).also {
            // Copies every remaining byte and advances the buffer's position to its limit.
            byteBuffer[it]
        }
}
