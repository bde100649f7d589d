package dev.telvenia.outbox.plugin.compression.metrics

/**
 * Interface for compression metrics.
 * Allows tracking compression performance and effectiveness.
 */
interface ProducerCompressionMetrics {
    /**
     * Records size metrics for a compression operation.
     *
     * @param queue The queue name
     * @param partition The partition number
     * @param producer The producer name
     * @param type The compression type used
     * @param originalSize Original message size in bytes
     * @param compressedSize Compressed message size in bytes
     */
    fun recordSizes(
        queue: String,
        partition: Int,
        producer: String,
        type: String,
        originalSize: Int,
        compressedSize: Int
    )

    /**
     * Records the outcome and duration of a compression operation.
     *
     * @param queue The queue name
     * @param partition The partition number
     * @param producer The producer name
     * @param type The compression type used
     * @param status The operation status (success/failure)
     * @param timeMs Time taken in milliseconds
     */
    fun recordCompressTime(
        queue: String,
        partition: Int,
        producer: String,
        type: String,
        status: String,
        timeMs: Long
    )
}
