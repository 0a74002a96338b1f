/*
 * Runs one external extraction: it builds a JSON request, executes it on a prepared or newly
 * leased worker, and applies each result on the main thread. runExternalDownload runs the job on
 * the caller's thread, fires the image fallback if any applied event asked for it, then persists.
 */
package com.eldeza.app.orb

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 外部解析：组装提取请求，借用 worker 执行，结果交给主线程处理。
 */
internal class LaunchExternalJob(
    private val core: OrbCore,
    private val batchSize: Int,
    private val item: OrbItem,
    private val generation: Long,
    private val sourceUrl: String,
    private val cancel: File,
    private val prepared: OrbPrepared.External?,
    private val fallbackToImages: Ref.BooleanRef,
) {
    fun run() {
        // requestId pairs the item id with the generation, e.g. id "v1" at generation 4 gives
        // "v1:4".
        val workerRequest = JSONObject()
            .put("authGeneration", core.preparationGeneration)
            .put("batchSize", batchSize)
            .put("id", item.id)
            .put("requestId", "${item.id}:$generation")
            .put("url", sourceUrl)
            .put("intent", item.intent)
            .put("folder", core.content.absolutePath)
            .put("data", File(core.data, "extractor").absolutePath)
            .put("cancel", cancel.absolutePath)
        val activePrepared = prepared
        // The prepared run is marked consumed before use, even when it carries no token.
        activePrepared?.consumed = true
        if (!activePrepared?.token.isNullOrBlank()) {
            workerRequest.put("reuseToken", activePrepared!!.token)
        }
        // 取消条件：item 已取消，或 runGeneration 已变化。
        val lease = activePrepared?.lease
            ?: core.workers.lease(sourceUrl, {
                item.cancelled || generation != item.runGeneration
            })
        item.latency?.mark("worker_acquired")
        try {
            lease.execute(workerRequest, {
                item.cancelled || generation != item.runGeneration
            }) { result ->
                // 在主线程上处理 worker 返回的结果。
                runBlocking(Dispatchers.Main) {
                    // Blocks the callback until the main thread applies the event; one true result
                    // keeps the flag set.
                    if (core.applyExternalEvent(item, generation, result)) fallbackToImages.element = true
                }
            }
        } finally {
            // Closes the lease on failure too, including a lease handed in by the prepared run.
            lease.close()
        }
    }
}

/** Runs the worker request of one external run; [onImageFallback] fires when the worker asks for the image fallback. */
internal fun OrbCore.runExternalDownload(
    item: OrbItem, generation: Long, sourceUrl: String, cancel: File, prepared: OrbPrepared.External?,
    onImageFallback: () -> Unit, batchSize: Int, persist: () -> Unit,
) {
    val fallback = Ref.BooleanRef()
    LaunchExternalJob(this, batchSize, item, generation, sourceUrl, cancel, prepared, fallback).run()
    if (fallback.element) onImageFallback()
    // Skipped if the job throws, since it runs only after run returns.
    persist()
}
