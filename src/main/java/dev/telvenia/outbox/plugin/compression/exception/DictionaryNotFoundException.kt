/*
 * Signals a missing compression dictionary, looked up either by name alone or by numeric id
 * together with the name taken from the headers.
 */
package dev.telvenia.outbox.plugin.compression.exception

class DictionaryNotFoundException : CompressionException {
    constructor(dictName: String) : super(
        message = "Dictionary not found with dictName=$dictName"
    )

    constructor(dictId: Long, dictName: String?) : super(
        message = "Dictionary not found with dictId=$dictId (dictName=$dictName in headers column)"
    )
}
