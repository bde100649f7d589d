package dev.telvenia.outbox.plugin.compression.algorithm

import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType
import dev.telvenia.outbox.plugin.compression.config.AlgorithmConfig

/**
 * Интерфейс фабрики для создания алгоритмов сжатия
 */
public interface CompressionAlgorithmFactory {
    /**
     * Возвращает тип сжатия, который поддерживает эта фабрика
     */
    public fun getCompressionType(): CompressionType

    /**
     * Создает алгоритм сжатия с заданной конфигурацией
     */
    public fun createCompressionAlgorithm(config: AlgorithmConfig?): CompressionAlgorithm

    /**
     * Создает алгоритм распаковки
     */
    public fun createDecompressionAlgorithm(): DecompressionAlgorithm
}
