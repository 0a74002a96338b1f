/*
 * Immutable value grouping in-flight, task, heap and pool counters, with data-class equality and
 * copy.
 */
package com.eldeza.app.data.download

data class DownloadResourceDebug(
    val inflightCap: Int,
    val inflightUsed: Int,
    val activeTasks: Int,
    val heapUsed: Long,
    val heapMax: Long,
    val poolSize: Int,
    val poolActive: Int,
    val poolQueue: Int,
)
