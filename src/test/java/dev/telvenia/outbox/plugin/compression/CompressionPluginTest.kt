/*
 * Drives the plugin end to end, the way the outbox would: build it, pass a payload through the
 * producer filter, then feed the stored bytes and headers back to the consumer filter as a fetched
 * row. The enqueue helper always uses payload version 7, a trace header, partition 3 and table
 * outbox.orders. Those values come back in the assertions on headers, version and meter tags. The
 * tests cover validation in the builder and at build, the c header format, dictionaries, metrics,
 * pass-through cases, fallback to the default producer and consumer failures.
 */
package dev.telvenia.outbox.plugin.compression

import com.github.luben.zstd.Zstd

import dev.telvenia.outbox.api.ByteArrayMessagePayload
import dev.telvenia.outbox.api.db.EnqueueMessage
import dev.telvenia.outbox.api.db.entity.MessageEntity
import dev.telvenia.outbox.api.properties.ProducerProperties
import dev.telvenia.outbox.plugin.compression.algorithm.dto.CompressionType
import dev.telvenia.outbox.plugin.compression.config.AlgorithmConfig
import dev.telvenia.outbox.plugin.compression.exception.DecompressionFailedException
import dev.telvenia.outbox.plugin.compression.exception.DictionaryNotFoundException
import dev.telvenia.outbox.plugin.compression.exception.InvalidDictionaryException

import io.micrometer.core.instrument.simple.SimpleMeterRegistry

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CompressionPluginTest {

    /**
     * Twenty near-identical item objects make this payload repetitive, so zstd output is smaller
     * than the input, which the size assertion at 169 depends on.
     */
    private val order = ("{\"orderId\":42,\"status\":\"CREATED\",\"items\":[" +
        (1..20).joinToString(",") { "{\"sku\":\"SKU-$it\",\"qty\":1}" } + "]}").toByteArray()

    private fun enqueue(plugin: CompressionPlugin, producer: String, payload: ByteArray): EnqueueMessage =
        plugin.getProducerFilter().onEnqueue(
            ProducerProperties(producer, ProducerProperties.Db("outbox.orders")),
            EnqueueMessage(ByteArrayMessagePayload(7, payload), mapOf("trace" to "t-1"), partition = 3)
        )

    /**
     * Rebuilds a fetched row with a fixed id of 1 from exactly what the producer filter returned,
     * so headers written on enqueue reach the consumer.
     */
    private fun fetch(plugin: CompressionPlugin, stored: EnqueueMessage): ByteArray =
        plugin.getConsumerFilter()
            .onSuccessFetchResult(listOf(MessageEntity(1, stored.payload.payloadData as ByteArray, stored.headers)))
            .single().payloadData

    @Test
    fun `build refuses bad settings`() {
        val zstd = AlgorithmConfig.ZstdConfig()
        // NONE with a config, and a negative fourth argument (the minimum size), are rejected in
        // the producer call itself, before build.
        assertThrows<IllegalArgumentException> { CompressionPlugin.builder().producer("p", CompressionType.NONE, zstd) }
        assertThrows<IllegalArgumentException> { CompressionPlugin.builder().producer("p", CompressionType.ZSTD, null, -1) }
        // A level above zstd's maximum is refused when the config is constructed.
        assertThrows<IllegalArgumentException> { AlgorithmConfig.ZstdConfig(level = Zstd.maxCompressionLevel() + 1) }
        // An unregistered dictionary name is only detected when build resolves the producers.
        assertThrows<DictionaryNotFoundException> {
            CompressionPlugin.builder()
                .producer("p", CompressionType.ZSTD, AlgorithmConfig.ZstdConfig(dictionaryName = "missing"))
                .build()
        }
        // Raw payload bytes are not a trained dictionary, so registering them fails at build.
        assertThrows<InvalidDictionaryException> {
            CompressionPlugin.builder().zstdSettings(mapOf("plain" to order)).build()
        }
    }

    @Test
    fun `default producer compresses on enqueue and the consumer restores`() {
        val plugin = CompressionPlugin.builder().build()

        val stored = enqueue(plugin, CompressionPlugin.DEFAULT_PRODUCER_NAME, order)

        assertTrue((stored.payload.payloadData as ByteArray).size < order.size)
        // Compression adds the c header next to the caller's headers, and the payload version is
        // kept.
        assertEquals(mapOf("trace" to "t-1", "c" to "zstd"), stored.headers)
        assertEquals(7, stored.payload.payloadVersion)
        assertArrayEquals(order, fetch(plugin, stored))
    }

    @Test
    fun `dictionary producer names its dictionary and needs it to decompress`() {
        val samples = Array(500) { i -> "{\"orderId\":$i,\"status\":\"CREATED\",\"sku\":\"SKU-${i % 17}\"}".toByteArray() }
        val dictBuffer = ByteArray(4096)
        // trainFromBuffer returns the dictionary's real length, and copyOf trims the 4096-byte
        // buffer to it.
        val dictionary = dictBuffer.copyOf(Zstd.trainFromBuffer(samples, dictBuffer).toInt())
        val plugin = CompressionPlugin.builder()
            .zstdSettings(mapOf("orders" to dictionary))
            .producer("p", CompressionType.ZSTD, AlgorithmConfig.ZstdConfig(level = 5, dictionaryName = "orders"))
            .build()

        val stored = enqueue(plugin, "p", order)

        // With a dictionary, the header appends d= and the dictionary name, so the consumer knows
        // which one to load.
        assertEquals("zstd;d=orders", stored.headers!!["c"])
        assertArrayEquals(order, fetch(plugin, stored))
        // A plugin without the orders dictionary cannot decompress; the failure wraps
        // DictionaryNotFoundException as its cause.
        val failure = assertThrows<DecompressionFailedException> { fetch(CompressionPlugin.builder().build(), stored) }
        assertInstanceOf(DictionaryNotFoundException::class.java, failure.cause)
    }

    @Test
    fun `meter registry records sizes and times with their tags`() {
        val registry = SimpleMeterRegistry()
        val plugin = CompressionPlugin.builder().meterRegistry(registry).build()

        val stored = enqueue(plugin, CompressionPlugin.DEFAULT_PRODUCER_NAME, order)
        fetch(plugin, stored)

        // The queue tag comes from the table name and the partition tag from the message, so they
        // match the enqueue helper's values.
        val tags = arrayOf("queue", "outbox.orders", "partition", "3", "producer", "default", "type", "zstd")
        // One message was recorded, so each summary's total equals that message's size.
        assertEquals(order.size.toDouble(), registry.get("outbox.compression.original.size").tags(*tags).summary().totalAmount())
        assertEquals(
            (stored.payload.payloadData as ByteArray).size.toDouble(),
            registry.get("outbox.compression.compressed.size").tags(*tags).summary().totalAmount()
        )
        assertEquals(1, registry.get("outbox.compression.time").tags(*tags).tag("status", "success").timer().count())
        // Decompression timing carries only type and status tags, not queue, partition or
        // producer.
        assertEquals(1, registry.get("outbox.decompression.time").tags("type", "zstd", "status", "success").timer().count())
    }

    @Test
    fun `NONE producers and payloads below the minimum stay as they are`() {
        val plugin = CompressionPlugin.builder()
            .producer("raw", CompressionType.NONE)
            .producer("small", CompressionType.ZSTD, null, order.size)
            .build()

        // One byte short of the minimum of order.size, so this payload is not compressed.
        val below = order.copyOf(order.size - 1)
        for ((producer, payload) in listOf("raw" to order, "small" to below)) {
            val kept = enqueue(plugin, producer, payload)
            // assertSame checks that the very same array comes back, and 222 that no c header was
            // added.
            assertSame(payload, kept.payload.payloadData)
            assertEquals(mapOf("trace" to "t-1"), kept.headers)
        }
        // A payload exactly at the minimum is compressed, so the minimum is inclusive.
        assertEquals("zstd", enqueue(plugin, "small", order).headers!!["c"])
    }

    @Test
    fun `producer without an own entry uses the default settings`() {
        val plugin = CompressionPlugin.builder()
            .producer(CompressionPlugin.DEFAULT_PRODUCER_NAME, CompressionType.ZSTD, null, 0)
            .build()

        // With no entry for unlisted, the default producer's settings apply, and its minimum of 0
        // lets even a 4-byte payload be compressed.
        val stored = enqueue(plugin, "unlisted", "tiny".toByteArray())

        assertEquals("zstd", stored.headers!!["c"])
        assertArrayEquals("tiny".toByteArray(), fetch(plugin, stored))
    }

    @Test
    fun `consumer passes plain messages and refuses bad ones`() {
        val plugin = CompressionPlugin.builder().build()
        val plain = MessageEntity(1, order, mapOf("trace" to "t-1"))

        // A row without a c header is returned as the same instance.
        assertSame(plain, plugin.getConsumerFilter().onSuccessFetchResult(listOf(plain)).single())
        for (header in listOf("zstd", "gzip")) {
            // Cutting a zstd frame to 8 bytes makes the zstd header fail to decompress, and gzip
            // fails as a type with no registered decompressor; both surface as
            // DecompressionFailedException.
            val bad = MessageEntity(2, Zstd.compress(order).copyOf(8), mapOf("c" to header))
            assertThrows<DecompressionFailedException> { plugin.getConsumerFilter().onSuccessFetchResult(listOf(bad)) }
        }
    }
}
