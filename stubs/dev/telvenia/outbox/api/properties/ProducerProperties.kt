// Stand-in for the outbox core library's producer settings (not served from a registry).
package dev.telvenia.outbox.api.properties

data class ProducerProperties(
    val producerName: String,
    val db: Db
) {
    data class Db(val tableNameWithSchema: String)
}
