package dev.telvenia.outbox.plugin.compression.algorithm.dto

/**
 * Final compression result includes
 *
 * @property compressedData bytes of compressed data
 * @property additionalHeaders headers that accompany the compressed data
 */
data class CompressionResult(
    val compressedData: ByteArray,
    val additionalHeaders: Map<String, String>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CompressionResult

        if (!compressedData.contentEquals(other.compressedData)) return false
        if (additionalHeaders != other.additionalHeaders) return false

        return true
    }

    override fun hashCode(): Int {
        var result = compressedData.contentHashCode()
        result = 31 * result + additionalHeaders.hashCode()
        return result
    }
}
