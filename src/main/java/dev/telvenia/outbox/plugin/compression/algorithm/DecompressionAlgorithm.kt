/*
 * Contract that restores a payload's original bytes from compressed bytes and message headers.
 */
package dev.telvenia.outbox.plugin.compression.algorithm

public interface DecompressionAlgorithm {
    public fun decompress(compressedData: ByteArray, headers: Map<String, String>): ByteArray
}
