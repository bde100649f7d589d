// Stand-in for the outbox core library's stored message row (not served from a registry).
package dev.telvenia.outbox.api.db.entity

data class MessageEntity(
    val id: Long,
    val payloadData: ByteArray,
    val headers: Map<String, String>?
)
