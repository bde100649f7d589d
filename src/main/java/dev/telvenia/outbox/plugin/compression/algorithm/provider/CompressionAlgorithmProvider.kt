/*
 * Turns producer settings into compression algorithms keyed by producer name, and the registered
 * types into decompression algorithms keyed by type. The factory map is built from each factory's
 * own reported type. A producer whose type is neither NONE nor a key in that map makes getValue
 * throw NoSuchElementException.
 */
package dev.telvenia.outbox.plugin.compression.algorithm.provider

import dev.telvenia.outbox.plugin.compression.algorithm.CompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.CompressionAlgorithmFactory
import dev.telvenia.outbox.plugin.compression.algorithm.DecompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType
import dev.telvenia.outbox.plugin.compression.algorithm.impl.zstd.ZstdAlgorithmFactory
import dev.telvenia.outbox.plugin.compression.config.AlgorithmsGlobalSettings
import dev.telvenia.outbox.plugin.compression.config.ProducerCompressionSettings

/**
 * Holds one factory per compression type and creates the algorithms that the filters use.
 */
class CompressionAlgorithmProvider(
    private val factories: Map<CompressionType, CompressionAlgorithmFactory>
) {

    /**
     * One algorithm per producer name; NONE producers get none, as they are never compressed.
     */
    fun getCompressionAlgorithms(producers: Map<String, ProducerCompressionSettings>): Map<String, CompressionAlgorithm> =
        producers.filterValues { it.type != CompressionType.NONE }
            .mapValues { (_, settings) -> factories.getValue(settings.type).createCompressionAlgorithm(settings.config) }

    /**
     * Builds one decompressor for every registered factory, whatever the producers use, so any
     * type the provider knows can be read back.
     */
    fun getDecompressionAlgorithms(): Map<CompressionType, DecompressionAlgorithm> =
        factories.mapValues { (_, factory) -> factory.createDecompressionAlgorithm() }

    companion object {
        /**
         * Lets Java callers write CompressionAlgorithmProvider.withAllFactories without going
         * through Companion.
         */
        @JvmStatic
        fun withAllFactories(settings: AlgorithmsGlobalSettings): CompressionAlgorithmProvider =
            CompressionAlgorithmProvider(
                listOf(ZstdAlgorithmFactory(settings.zstd)).associateBy { it.getCompressionType() }
            )
    }
}
