/*
 * Builds a compression plugin for the outbox: the nested Builder collects per-producer compression
 * settings, a shared set of zstd dictionaries and an optional MeterRegistry, then checks that
 * every referenced dictionary exists. On construction the plugin asks CompressionAlgorithmProvider
 * for a string-keyed map of compression algorithms built from the producer settings and a map of
 * decompression algorithms keyed by CompressionType. It picks Micrometer or dummy metrics
 * depending on the registry, and wires everything into one consumer filter and one producer
 * filter. Property initializers run top to bottom, so the provider, maps and metrics must stay
 * declared above the filters that use them.
 */
package dev.telvenia.outbox.plugin.compression

import dev.telvenia.outbox.core.api.plugin.ConsumerFilter
import dev.telvenia.outbox.core.api.plugin.OutboxPlugin
import dev.telvenia.outbox.core.api.plugin.ProducerFilter
import dev.telvenia.outbox.plugin.compression.algorithm.CompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.DecompressionAlgorithm
import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType
import dev.telvenia.outbox.plugin.compression.algorithm.provider.CompressionAlgorithmProvider
import dev.telvenia.outbox.plugin.compression.config.AlgorithmConfig
import dev.telvenia.outbox.plugin.compression.config.AlgorithmsGlobalSettings
import dev.telvenia.outbox.plugin.compression.config.CompressionConfig
import dev.telvenia.outbox.plugin.compression.config.ProducerCompressionSettings
import dev.telvenia.outbox.plugin.compression.config.ZstdGlobalSettings
import dev.telvenia.outbox.plugin.compression.exception.DictionaryNotFoundException
import dev.telvenia.outbox.plugin.compression.filter.CompressionConsumerFilter
import dev.telvenia.outbox.plugin.compression.filter.CompressionProducerFilter
import dev.telvenia.outbox.plugin.compression.metrics.ConsumerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.metrics.ProducerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.metrics.dummy.DummyConsumerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.metrics.dummy.DummyProducerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.metrics.micrometer.MicrometerConsumerCompressionMetrics
import dev.telvenia.outbox.plugin.compression.metrics.micrometer.MicrometerProducerCompressionMetrics

import io.github.oshai.kotlinlogging.KotlinLogging
import io.micrometer.core.instrument.MeterRegistry

/**
 * The constructor is private, so instances come only from Builder.build, after dictionary names
 * have been checked.
 */
public class CompressionPlugin private constructor(
    private val config: CompressionConfig,
    private val meterRegistry: MeterRegistry?
) : OutboxPlugin {

    /**
     * Created from the global algorithm settings, which carry the zstd dictionaries, before either
     * algorithm map is derived from it.
     */
    private val algorithmProvider: CompressionAlgorithmProvider =
        CompressionAlgorithmProvider.withAllFactories(config.algorithms)

    private val compressionAlgorithms: Map<String, CompressionAlgorithm> =
        algorithmProvider.getCompressionAlgorithms(config.producers)

    /**
     * Takes no producer settings, so the consumer side does not depend on which producers were
     * configured.
     */
    private val decompressionAlgorithms: Map<CompressionType, DecompressionAlgorithm> =
        algorithmProvider.getDecompressionAlgorithms()

    /**
     * A null registry selects the dummy implementation, so the filters always receive a non-null
     * metrics object.
     */
    private val consumerMetrics: ConsumerCompressionMetrics = when (meterRegistry) {
        null -> DummyConsumerCompressionMetrics()
        else -> MicrometerConsumerCompressionMetrics(meterRegistry)
    }

    private val producerMetrics: ProducerCompressionMetrics = when (meterRegistry) {
        null -> DummyProducerCompressionMetrics()
        else -> MicrometerProducerCompressionMetrics(meterRegistry)
    }

    /**
     * Each filter is created once per plugin, and the getters below return that same instance on
     * every call.
     */
    private val consumerFilter: ConsumerFilter =
        CompressionConsumerFilter(decompressionAlgorithms, consumerMetrics)

    private val producerFilter: ProducerFilter =
        CompressionProducerFilter(config.producers, compressionAlgorithms, producerMetrics)

    override fun getConsumerFilter(): ConsumerFilter {
        return consumerFilter
    }

    override fun getProducerFilter(): ProducerFilter {
        return producerFilter
    }

    public class Builder {
        private var zstdSettings: ZstdGlobalSettings = ZstdGlobalSettings()
        private val producers: MutableMap<String, ProducerCompressionSettings> = mutableMapOf()
        private var registry: MeterRegistry? = null

        init {
            // Every builder starts with a "default" producer using ZSTD, no algorithm config and a
            // 128-byte threshold; calling producer with that name replaces it.
            producers[DEFAULT_PRODUCER_NAME] = ProducerCompressionSettings(CompressionType.ZSTD, null, minimumBytes = 128)
        }

        /**
         * Регистрирует настройки сжатия для producer с указанным именем
         * */
        @JvmOverloads
        public fun producer(
            name: String,
            type: CompressionType,
            config: AlgorithmConfig? = null,
            minimumBytes: Int = 128
        ): Builder {
            // Only NONE with a non-null config is rejected; any other type with a null config is
            // accepted here.
            if (type == CompressionType.NONE && config != null) {
                throw IllegalArgumentException("Config must be null for NONE compression type")
            }
            // Zero is allowed, while for example -1 throws.
            if (minimumBytes < 0) {
                throw IllegalArgumentException("Minimum bytes to compress must be non-negative")
            }
            // Registering the same name twice keeps only the settings from the last call.
            producers[name] = ProducerCompressionSettings(type, config, minimumBytes)
            return this
        }

        /**
         * Метод для 'тонкой' настройки zstd. Задает общий набор словарей для всех конфигураций
         * сжатия, которые используют zstd
         * */
        public fun zstdSettings(dictionaries: Map<String, ByteArray>): Builder {
            // Replaces the whole dictionary set, so two calls keep only the second map;
            // dictionaries are checked in build, so the order of this call relative to producer
            // does not matter.
            zstdSettings = ZstdGlobalSettings(dictionaries)
            return this
        }

        public fun meterRegistry(meterRegistry: MeterRegistry): Builder {
            registry = meterRegistry
            return this
        }

        /**
         * Собрать и проверить конфигурацию. Проверяет, что требуемые словари заданы в zstdSettings.
         * Если MeterRegistry не задан - логирует WARN
         * */
        public fun build(): CompressionPlugin {
            // Проверка на корректность в рамках каждого producer
            for ((_, settings: ProducerCompressionSettings) in producers) {
                // Only ZstdConfig is checked; a null config or any other config type passes
                // without a dictionary lookup.
                when (val config: AlgorithmConfig? = settings.config) {
                    is AlgorithmConfig.ZstdConfig -> {
                        // Если указан ZSTD dictName, в глобальном конфиге должен существовать такой словарь
                        checkDictExists(config.dictionaryName)
                    }
                    else -> {}
                }
            }
            // A missing registry is only logged, not treated as an error.
            if (registry == null) {
                logger.warn { "MeterRegistry is not set, metrics will not be collected" }
            }
            // The producers map always contains the "default" entry unless it was overwritten with
            // other settings.
            return CompressionPlugin(CompressionConfig(AlgorithmsGlobalSettings(zstdSettings), producers), registry)
        }

        private fun checkDictExists(dictName: String?) {
            // A null dictionary name means zstd runs without a dictionary, so there is nothing to
            // look up.
            if (dictName != null) {
                if (!zstdSettings.dictionaries.containsKey(dictName)) {
                    throw DictionaryNotFoundException(dictName)
                }
            }
        }
    }

    public companion object {
        private val logger = KotlinLogging.logger {}

        public const val COMPRESSION_PLUGIN_BEAN_NAME: String = "compressionPlugin"
        /**
         * Key of the producer entry the Builder registers in its init block.
         */
        public const val DEFAULT_PRODUCER_NAME: String = "default"

        /**
         * Lets Java callers write CompressionPlugin.builder() instead of going through Companion.
         */
        @JvmStatic
        public fun builder(): Builder {
            return Builder()
        }
    }
}
