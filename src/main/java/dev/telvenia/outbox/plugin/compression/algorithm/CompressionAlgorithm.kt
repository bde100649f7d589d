/*
 * Contract that compresses a payload's raw bytes into a CompressionResult.
 */
package dev.telvenia.outbox.plugin.compression.algorithm

import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionResult

public interface CompressionAlgorithm {
    public fun compress(originalData: ByteArray): CompressionResult
}
