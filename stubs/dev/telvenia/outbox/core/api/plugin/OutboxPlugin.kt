// Stand-in for the outbox core library's plugin API, which loads this plugin and is not served
// from a registry: only the types and members that the plugin uses.
package dev.telvenia.outbox.core.api.plugin

import dev.telvenia.outbox.api.db.EnqueueMessage
import dev.telvenia.outbox.api.db.entity.MessageEntity
import dev.telvenia.outbox.api.properties.ProducerProperties

interface OutboxPlugin {
    fun getConsumerFilter(): ConsumerFilter
    fun getProducerFilter(): ProducerFilter
}

/** Called by the outbox with every batch of messages it fetched. */
interface ConsumerFilter {
    fun onSuccessFetchResult(messages: List<MessageEntity>): List<MessageEntity>
}

/** Called by the outbox with every message before it is stored; the result is what it stores. */
interface ProducerFilter {
    fun onEnqueue(producerProperties: ProducerProperties, inputMessage: EnqueueMessage): EnqueueMessage
}
