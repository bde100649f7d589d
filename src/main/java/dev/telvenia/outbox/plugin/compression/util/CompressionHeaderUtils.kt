/*
 * Packs a compression type and its parameters into the single header "c" and parses them back into
 * a map. Writing replaces any earlier value of that header; reading returns the type under key
 * "type" plus each parameter, or an empty map when the header is absent.
 */
package dev.telvenia.outbox.plugin.compression.util

object CompressionHeaderUtils {
    const val HEADER_KEY = "c"
    const val TYPE_KEY = "type"

    private const val ENTRY_SEPARATOR = ";"
    private const val KEY_VALUE_SEPARATOR = "="

    fun addCompressionHeader(
        headers: MutableMap<String, String>,
        type: String,
        params: Map<String, String> = emptyMap()
    ) {
        headers[HEADER_KEY] = buildHeaderValue(type, params)
    }

    // Header value format: type;key=value;key=value
    private fun buildHeaderValue(type: String, params: Map<String, String>): String =
        StringBuilder(type).apply {
            // Parameters follow the map's iteration order, so type zstd with {level=3} gives
            // "zstd;level=3".
            params.forEach { (key, value) ->
                append("$ENTRY_SEPARATOR$key$KEY_VALUE_SEPARATOR$value")
            }
        }.toString()

    fun extractCompressionParams(headers: Map<String, String>): Map<String, String> =
        headers[HEADER_KEY]?.let { value ->
            parseHeaderValue(value)
        } ?: emptyMap()

    private fun parseHeaderValue(value: String): Map<String, String> {
        val parts = value.split(ENTRY_SEPARATOR)
        return linkedMapOf<String, String>().apply {
            parts.firstOrNull()?.trim()?.let { put(TYPE_KEY, it) }
            parts.drop(1).forEach { part ->
                val pair = part.split(KEY_VALUE_SEPARATOR, limit = 2)
                // With limit 2 only the first "=" splits, so "a=b=c" yields a mapped to "b=c"; a
                // part with no "=" is skipped.
                if (pair.size == 2) {
                    put(pair[0].trim(), pair[1].trim())
                }
            }
        }
    }
}
