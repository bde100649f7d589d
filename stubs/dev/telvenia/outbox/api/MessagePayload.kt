// Stand-in for the outbox core library's payload types (not served from a registry).
package dev.telvenia.outbox.api

interface MessagePayload {
    val payloadVersion: Int
    val payloadData: Any
}

class ByteArrayMessagePayload(
    override val payloadVersion: Int,
    override val payloadData: ByteArray
) : MessagePayload
