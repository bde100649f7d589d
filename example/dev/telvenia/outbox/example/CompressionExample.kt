// Example that plays the outbox's part (the outbox itself is not here): builds the plugin, passes
// each file through the producer filter as on enqueue, then back through the consumer filter as a
// fetched message. Usage: [--dict DICTIONARY_FILE] FILE...
package dev.telvenia.outbox.example

import dev.telvenia.outbox.api.ByteArrayMessagePayload
import dev.telvenia.outbox.api.db.EnqueueMessage
import dev.telvenia.outbox.api.db.entity.MessageEntity
import dev.telvenia.outbox.api.properties.ProducerProperties
import dev.telvenia.outbox.plugin.compression.CompressionPlugin
import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType
import dev.telvenia.outbox.plugin.compression.config.AlgorithmConfig

import io.micrometer.core.instrument.simple.SimpleMeterRegistry

import java.io.File

/**
 * Reads all of each file into memory and prints one line per file and producer, then every meter
 * the run recorded.
 */
fun main(args: Array<String>) {
    val dictIndex = args.indexOf("--dict")
    // Removes only the first --dict and the argument after it. For example, a.txt --dict d.bin
    // b.txt gives dictIndex 1 and keeps a.txt and b.txt.
    val files = args.filterIndexed { i, _ -> dictIndex < 0 || (i != dictIndex && i != dictIndex + 1) }
    if (files.isEmpty()) {
        println("Usage: [--dict DICTIONARY_FILE] FILE...")
        return
    }
    val registry = SimpleMeterRegistry()
    val builder = CompressionPlugin.builder().meterRegistry(registry)
    // The default producer always runs. With a dictionary, each file also goes through the dict
    // producer.
    val producers = mutableListOf(CompressionPlugin.DEFAULT_PRODUCER_NAME)
    if (dictIndex >= 0) {
        // The dictionary is registered under the name dict, and the producer's ZstdConfig refers
        // to it by that same name.
        builder.zstdSettings(mapOf("dict" to File(args[dictIndex + 1]).readBytes()))
            .producer("dict", CompressionType.ZSTD, AlgorithmConfig.ZstdConfig(dictionaryName = "dict"))
        producers += "dict"
    }
    val plugin = builder.build()

    // Incremented before each fetch, so every fetched row gets a distinct id starting at 1.
    var id = 0L
    for (path in files) {
        val original = File(path).readBytes()
        for (producer in producers) {
            val stored = plugin.getProducerFilter().onEnqueue(
                ProducerProperties(producer, ProducerProperties.Db("outbox.messages")),
                EnqueueMessage(ByteArrayMessagePayload(1, original), mapOf("file" to path), partition = 0)
            )
            val storedBytes = stored.payload.payloadData as ByteArray
            // One row goes in, so single expects exactly one message back, and equal shows whether
            // the bytes round-tripped.
            val fetched = plugin.getConsumerFilter()
                .onSuccessFetchResult(listOf(MessageEntity(++id, storedBytes, stored.headers)))
                .single()
            println(
                "$path producer=$producer original=${original.size} stored=${storedBytes.size} " +
                    "headers=${stored.headers} equal=${fetched.payloadData.contentEquals(original)}"
            )
        }
    }

    // Lists every meter the plugin registered, with its tags and each measured statistic.
    for (meter in registry.meters) {
        val tags = meter.id.tags.joinToString(",") { "${it.key}=${it.value}" }
        println("${meter.id.name}{$tags} ${meter.measure().joinToString { "${it.statistic}=${it.value}" }}")
    }
}
