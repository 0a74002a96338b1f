/*
 * Keeps intercepted browser downloads in an observable pending list and lets a caller suspend on
 * each one's decision. submit gives a request an id, builds its headers and appends it. accept,
 * cancel, returnToBrowser and timeout each complete that request's deferred and then drop it from
 * the list by id. Video and Bili requests skip the list and go straight to whichever handler is
 * set at the time.
 */
package com.eldeza.app.data.bridge

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object BrowserBridge {
  data class HookRequest(
    val id: Long,
    val url: String,
    val fileName: String,
    val fileSize: Long,
    val pageUrl: String,
    val referer: String,
    val userAgent: String,
    val cookie: String,
    val mime: String,
    val rootDomain: String,
    val headers: Map<String, String>,
    val deferred: CompletableDeferred<HookDecision>
  )

  sealed interface HookDecision {
    data class Accept(val saveDir: String, val threads: Int) : HookDecision
    data object Cancel : HookDecision
    data object ReturnToBrowser : HookDecision
  }

  /**
   * Handler for video requests. [dispatchVideo] returns false while it is unset.
   */
  @Volatile
  var onVideoRequest: ((VideoRequest) -> Boolean)? = null

  data class VideoRequest(
    val platform: String,
    val url: String,
    val title: String,
    val pageUrl: String
  )

  fun dispatchVideo(req: VideoRequest): Boolean {
    return onVideoRequest?.invoke(req) ?: false
  }

  /**
   * Handler for Bilibili requests. [dispatchBili] returns false while it is unset.
   */
  @Volatile
  var onBiliRequest: ((BiliRequest) -> Boolean)? = null

  data class BiliRequest(
    val bvid: String,
    val pageUrl: String,
    val qn: Int,
    val mode: String,
    val title: String
  )

  fun dispatchBili(req: BiliRequest): Boolean {
    return onBiliRequest?.invoke(req) ?: false
  }

  /**
   * Ids start at 1 and are unique within the process, which lets remove find a request by id
   * alone.
   */
  private val seq = AtomicLong(0)
  private val _pending = MutableStateFlow<List<HookRequest>>(emptyList())
  val pending: StateFlow<List<HookRequest>> = _pending.asStateFlow()

  fun submit(url: String, fileName: String, fileSize: Long, pageUrl: String, referer: String, userAgent: String, cookie: String, mime: String, rootDomain: String): HookRequest {
    val id = seq.incrementAndGet()
    val deferred = CompletableDeferred<HookDecision>()
    // Blank values are left out, so an empty cookie yields no Cookie header rather than an empty
    // one.
    val headers = buildMap {
      if (cookie.isNotBlank()) put("Cookie", cookie)
      if (referer.isNotBlank()) put("Referer", referer)
      if (userAgent.isNotBlank()) put("User-Agent", userAgent)
    }
    val req = HookRequest(id, url, fileName, fileSize, pageUrl, referer, userAgent, cookie, mime, rootDomain, headers, deferred)
    // update retries on contention, so concurrent submits are all kept.
    _pending.update { it + req }
    return req
  }

  fun accept(req: HookRequest, saveDir: String, threads: Int) {
    // A deferred completes only once; a later decision on the same request is ignored, but remove
    // still runs harmlessly.
    req.deferred.complete(HookDecision.Accept(saveDir.trim(), threads))
    remove(req)
  }

  fun cancel(req: HookRequest) {
    req.deferred.complete(HookDecision.Cancel)
    remove(req)
  }

  fun returnToBrowser(req: HookRequest) {
    req.deferred.complete(HookDecision.ReturnToBrowser)
    remove(req)
  }

  /**
   * A timeout gives the same ReturnToBrowser decision as an explicit returnToBrowser.
   */
  fun timeout(req: HookRequest) {
    req.deferred.complete(HookDecision.ReturnToBrowser)
    remove(req)
  }

  private fun remove(req: HookRequest) {
    // Removing a request that is already gone leaves the list unchanged.
    _pending.update { list -> list.filterNot { it.id == req.id } }
  }
}
