// Stand-in for the outbox core library's message to enqueue (not served from a registry).
package dev.telvenia.outbox.api.db

import dev.telvenia.outbox.api.MessagePayload

data class EnqueueMessage(
    val payload: MessagePayload,
    val headers: Map<String, String>?,
    val partition: Int
)
