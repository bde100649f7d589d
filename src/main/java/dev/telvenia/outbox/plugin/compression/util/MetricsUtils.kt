/*
 * Holds the tag keys shared by the Micrometer compression meters and the success and failure
 * status strings.
 */
package dev.telvenia.outbox.plugin.compression.util

object MetricsUtils {

    const val TAG_QUEUE = "queue"
    const val TAG_PARTITION = "partition"
    const val TAG_PRODUCER = "producer"
    const val TAG_TYPE = "type"
    const val TAG_STATUS = "status"
    const val STATUS_SUCCESS = "success"
    const val STATUS_FAILURE = "failure"
}
