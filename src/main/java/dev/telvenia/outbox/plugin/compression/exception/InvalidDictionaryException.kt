/*
 * Signals that a compression dictionary is unusable, with a caller-supplied message.
 */
package dev.telvenia.outbox.plugin.compression.exception

class InvalidDictionaryException(
    message: String
) : CompressionException(message)
