/*
 * Lists the supported compression kinds; from matches a name ignoring case, so "zstd" gives ZSTD,
 * and throws on any unknown name.
 */
package dev.telvenia.outbox.plugin.compression.algorithm.dto

enum class CompressionType {
    NONE,
    ZSTD
    ;

    companion object {
        @JvmStatic
        fun from(type: String): CompressionType {
            return entries.firstOrNull { it.name.equals(type, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown compression type: $type")
        }
    }
}
