/*
 * Resolves one pasted or clipboard link ahead of time, so that a later acquisition can reuse the
 * result instead of starting from scratch. External links go through a leased worker process,
 * while video and share links are resolved in-process through the matching repositories. The
 * result lands in the shared preparation slot together with an expiry and an auth stamp. The stamp
 * is a digest of preparationGeneration and the current credential, so takePrepared can drop a
 * result once either one changes. takePrepared also drops results that were cancelled or have
 * expired.
 */
package com.eldeza.app.orb

import com.eldeza.app.AppContext
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.ShareLinkParser
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.SourceProtectionException
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.video.VideoHttp
import com.eldeza.app.data.network.video.VideoLinkParser
import com.eldeza.app.data.repository.C139ResolveRepository
import com.eldeza.app.data.repository.ILanzouAccountRepository
import com.eldeza.app.data.repository.ILanzouResolveRepository
import com.eldeza.app.data.repository.LanzouResolveRepository
import com.eldeza.app.data.repository.Pan115ResolveRepository
import com.eldeza.app.data.repository.Pan123ResolveRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.QuarkResolveRepository
import com.eldeza.app.data.repository.ShareResolveRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.UCResolveRepository
import com.eldeza.app.data.repository.VideoAccountRepository
import com.eldeza.app.data.repository.VideoParseRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.File
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * With inputOnly true, only a preparation whose origin is "input" is released, so a clipboard one
 * survives. Otherwise the slot is always released and its origin cleared.
 */
fun OrbCore.releasePreparation(inputOnly: Boolean = false) {
    if (!inputOnly || preparationOrigin == "input") {
        preparation.release()
        preparationOrigin = ""
    }
}

/**
 * Bumping the generation first makes every stamp computed earlier mismatch in takePrepared. This
 * also covers tickets already attached to items.
 */
fun OrbCore.invalidatePreparation() {
    preparationGeneration += 1L
    releasePreparation()
}

/** 为单个输入预先解析资源，供随后的采集直接取用。 */
fun OrbCore.prepareInput(
    text: String,
    automatic: Boolean = false,
    trace: OrbLatency.Trace? = null,
) {
    // Automatic preparation only runs while receiving is set.
    if (automatic && !receiving) return
    // Exactly one parsed input is required; zero or several inputs release the current preparation
    // instead.
    val input = OrbInputParser.parse(text).singleOrNull() ?: return releasePreparation()
    val route = orbPreparationRoute(input) ?: return releasePreparation()
    // An item with the same url and intent whose status is not "已停止" already covers this input, so
    // nothing is prepared.
    if (items.any { it.url == input.url && it.intent == input.intent && it.status != "已停止" }) {
        return releasePreparation()
    }
    // The generation is captured now, so the auth stamp and the worker's authGeneration both
    // reflect request time even if an invalidation follows.
    val generation = preparationGeneration
    val key = orbPreparationKey(input, generation)
    preparationOrigin = if (automatic) "clipboard" else "input"
    val preparationTrace = trace ?: latency.start().also { it.mark("detected") }
    preparation.start(
        key,
        preparationTrace,
    ) { ticket ->
        ticket.onCancel { ticket.trace?.mark("prepare_cancelled") }
        // Polls every 30 ms while any item is "排队中" or "识别中". Promotion or cancellation ends the
        // wait early.
        while (!ticket.cancelled && !ticket.promoted && items.any {
                it.status == "排队中" || it.status == "识别中"
            }
        ) {
            delay(30)
        }
        if (ticket.cancelled) return@start null
        ticket.trace?.mark("prepare_started")
        // The stamp is taken before resolving, so a credential change made during resolution shows
        // up as a mismatch later.
        val authStamp = preparationAuthStamp(input, generation)
        if (route == OrbPreparationRoute.EXTERNAL) {
            withContext(Dispatchers.IO) {
                val requestId = UUID.randomUUID().toString()
                // The worker learns of cancellation through this marker file, whose path is sent
                // as "cancel". It is deleted up front so it starts out absent.
                val cancelMarker = File(AppContext.dataDir, "requests/$requestId-0.cancel")
                cancelMarker.parentFile.mkdirs()
                cancelMarker.delete()
                // This is registered before leasing, so a cancellation that arrives while waiting
                // for a lease still writes the marker.
                ticket.onCancel {
                    recoverOrbIo { cancelMarker.writeText("cancel") }
                }
                var lease: OrbWorkerPool.Lease? = null
                var ready = false
                try {
                    lease = workers.lease(
                        input.url,
                        { ticket.cancelled },
                        false,
                        { ticket.promoted },
                    )
                    val currentLease = lease
                    currentLease.onRelease { cancelMarker.delete() }
                    // A promoted lease is closed on cancel, while an unpromoted one is discarded.
                    ticket.onCancel {
                        if (ticket.promoted) {
                            currentLease.close()
                        } else {
                            currentLease.discard()
                        }
                    }
                    var token = ""
                    // The ttl stays at 20 s when the worker omits prepareTtlMs.
                    var ttl = 20_000L
                    var resolved = false
                    currentLease.execute(
                        JSONObject()
                            .put("action", "resolve")
                            .put("batchSize", 1)
                            .put("id", requestId)
                            .put("requestId", "$requestId:prepare")
                            .put("url", input.url)
                            .put("intent", input.intent)
                            .put("data", File(AppContext.dataDir, "extractor").absolutePath)
                            .put("cancel", cancelMarker.absolutePath)
                            .put("authGeneration", generation),
                        { ticket.cancelled },
                        300L,
                    ) { payload ->
                        if (payload.optString("event") == "resolved") {
                            resolved = true
                            token = payload.optString("prepareToken")
                            // The ttl is clamped to 1..45000 ms; for example, 60000 becomes 45000
                            // and 0 becomes 1.
                            ttl = payload.optLong("prepareTtlMs", 20_000L).coerceIn(1, 45_000)
                            ticket.trace?.mark("prepare_resolved")
                        }
                    }
                    if (resolved && !ticket.cancelled) {
                        ready = true
                        // Milliseconds are converted to nanoTime units: a ttl of 20000 gives now +
                        // 20_000_000_000 ns.
                        val validUntil = System.nanoTime() + ttl * 1_000_000L
                        ticket.limitExpiry(validUntil)
                        OrbPrepared.External(currentLease, token, cancelMarker, authStamp, validUntil)
                    } else {
                        null
                    }
                } finally {
                    // ready is set only when an External result is built, and that result then
                    // owns the lease and the marker. Any other exit, whether null, an exception or
                    // cancellation, discards the lease and removes the marker.
                    if (!ready) {
                        lease?.discard()
                        cancelMarker.delete()
                    }
                }
            }
        } else {
            // The gate limits concurrent in-process preparations. It is released in the outer
            // finally block on every exit, including the early cancel return.
            val gate = nativePreparationGate
            gate.acquire()
            try {
                if (ticket.cancelled) return@start null
                // A private Dispatcher lets cancelAll abort only this preparation's calls.
                val dispatcher = Dispatcher()
                // The interceptor fails each new call with InterruptedIOException once the ticket
                // is cancelled, and every call is capped at 20 s.
                val requestClient = preparationClient().newBuilder()
                    .dispatcher(dispatcher)
                    .addInterceptor { chain ->
                        if (ticket.cancelled) throw InterruptedIOException("准备已取消")
                        chain.proceed(chain.request())
                    }
                    .callTimeout(20, TimeUnit.SECONDS)
                    .build()
                val liveClient = AtomicReference(requestClient)
                val cancellation = ticket.onCancel { dispatcher.cancelAll() }
                // After promotion, liveClient becomes null and clientProvider falls back to
                // HttpClients.apiClient(). Repositories that keep the provider then stop using the
                // private client whose dispatcher is cancelled below.
                ticket.onPromote { liveClient.set(null) }
                val clientProvider: () -> OkHttpClient =
                    { liveClient.get() ?: HttpClients.apiClient() }
                try {
                    when (route) {
                        OrbPreparationRoute.VIDEO -> {
                            withContext(
                                Dispatchers.IO + VideoHttp.RequestClient(
                                    requestClient,
                                ) { ticket.promoted && !ticket.cancelled },
                            ) {
                                val link = VideoLinkParser.parse(input.url) ?: return@withContext null
                                val result = VideoParseRepository(
                                    VideoAccountRepository(db.videoAccountDao()),
                                    clientProvider,
                                ).parse(link)
                                // Every media url, audio url and motion url is gathered, plus the
                                // cover, and orbNativePreparationDeadline turns them into
                                // validUntil.
                                val urls = result.medias.flatMap { listOf(it.url, it.audioUrl, it.motionUrl) } + result.cover
                                OrbPrepared.Video(result, authStamp, orbNativePreparationDeadline(urls))
                            }
                        }
                        OrbPreparationRoute.SHARE -> withContext(Dispatchers.IO) {
                            val share = ShareLinkParser.parse(input.text) ?: return@withContext null
                            val credential = preparationCredential(input)
                            // onSuccess stays a no-op except for QUARK and UC, where it builds the
                            // account repository with the same api. It is stored in the Share
                            // result.
                            var onSuccess: () -> Unit = {}
                            val repository: ShareResolveRepository = when (share.platform) {
                                SharePlatform.QUARK -> {
                                    val api = QuarkApi(clientProvider)
                                    onSuccess = { QuarkAccountRepository(db.quarkAccountDao(), api) }
                                    QuarkResolveRepository(api)
                                }
                                SharePlatform.UC -> {
                                    val api = UCApi(clientProvider)
                                    onSuccess = { UCAccountRepository(db.ucAccountDao(), api) }
                                    UCResolveRepository(api)
                                }
                                // The exception propagates out through both finally blocks, which
                                // release the dispatcher and the gate.
                                SharePlatform.BAIDU -> throw SourceProtectionException("百度网盘请在官网完成下载")
                                SharePlatform.C139 -> C139ResolveRepository(C139Api(clientProvider))
                                SharePlatform.PAN123 -> Pan123ResolveRepository(Pan123Api(clientProvider)) {
                                    db.pan123AccountDao().getAccount()?.accessToken
                                }
                                SharePlatform.PAN115 -> Pan115ResolveRepository(Pan115Api(clientProvider))
                                SharePlatform.LANZOU -> LanzouResolveRepository(LanzouApi(clientProvider))
                                SharePlatform.ILANZOU -> {
                                    val api = ILanzouApi(clientProvider)
                                    ILanzouResolveRepository(api, ILanzouAccountRepository(db.ilanzouAccountDao(), api))
                                }
                                else -> return@withContext null
                            }
                            // getOrThrow turns a failed Result into an exception, which ends the
                            // preparation.
                            val session = repository.createSession(input.text, null, credential).getOrThrow()
                            // Checking here avoids issuing the file listing after a cancel arrives
                            // mid-session.
                            if (ticket.cancelled) return@withContext null
                            val files = repository.listFiles(
                                session,
                                if (share.platform == SharePlatform.BAIDU) "" else "0",
                                credential,
                            ).getOrThrow()
                            // A share result stays valid for 20 s (20_000_000_000 ns).
                            OrbPrepared.Share(
                                share.platform,
                                repository,
                                session,
                                files,
                                authStamp,
                                System.nanoTime() + 20_000_000_000L,
                                onSuccess,
                            )
                        }
                        else -> null
                    }?.also {
                        // Only a non-null result is marked and caps the ticket's expiry via
                        // limitExpiry.
                        ticket.trace?.mark("prepare_resolved")
                        ticket.limitExpiry(it.validUntil)
                    }
                } finally {
                    // This runs on success, failure and cancel. Clearing liveClient redirects
                    // later provider calls to the shared client, cancelAll stops leftover calls,
                    // and closing the handle unregisters the cancel callback.
                    liveClient.set(null)
                    dispatcher.cancelAll()
                    cancellation.close()
                }
            } finally {
                gate.release()
            }
        }
    }
}

/**
 * The platform is taken from the share link only on the SHARE route. Any other route, or share
 * text that fails to parse, falls through to the video account's active cookie. A missing account
 * yields an empty string.
 */
suspend fun OrbCore.preparationCredential(input: OrbInput): String {
    val platform = if (orbPreparationRoute(input) == OrbPreparationRoute.SHARE) {
        ShareLinkParser.parse(input.text)?.platform
    } else {
        null
    }
    return when (platform) {
        SharePlatform.QUARK -> db.quarkAccountDao().getAccount()?.cookie
        SharePlatform.UC -> db.ucAccountDao().getAccount()?.cookie
        SharePlatform.BAIDU -> db.baiduAccountDao().getAccount()?.cookie
        SharePlatform.C139 -> db.c139AccountDao().getAccount()?.cookie
        SharePlatform.PAN123 -> db.pan123AccountDao().getAccount()?.accessToken
        SharePlatform.PAN115 -> db.pan115AccountDao().getAccount()?.cookie
        SharePlatform.LANZOU -> db.lanzouAccountDao().getAccount()?.cookie
        SharePlatform.ILANZOU -> db.ilanzouAccountDao().getAccount()?.appToken
        else -> VideoLinkParser.parse(input.url)?.let {
            VideoAccountRepository(db.videoAccountDao()).activeCookie(it.platform)
        }
    }.orEmpty()
}

/**
 * The stamp digests "generation:credential": generation 3 with cookie c digests "3:c". A new
 * generation or a new credential therefore yields a different stamp.
 */
suspend fun OrbCore.preparationAuthStamp(
    input: OrbInput,
    generation: Long = preparationGeneration,
): String = withContext(Dispatchers.IO) {
    orbDigest("$generation:${preparationCredential(input)}")
}

suspend fun OrbCore.takePrepared(item: OrbItem): OrbPrepared? {
    val ticket = item.preparation ?: return null
    // This suspends until the background preparation finishes or returns null.
    val preparation = ticket.result.await()
    if (preparation == null) {
        item.preparation = null
        return null
    }
    // A cancelled item closes the result, but item.preparation is left as it is.
    if (item.cancelled) {
        preparation.close()
        return null
    }
    val input = OrbInput(item.url, item.input, item.intent)
    // Both sides use nanoTime, so the comparison is immune to wall-clock changes.
    if (System.nanoTime() >= preparation.validUntil) {
        preparation.close()
        item.preparation = null
        return null
    }
    // The stamp is recomputed with the current generation and credential. Any invalidation or
    // account change since preparation makes it stale.
    val fresh = preparation.authStamp == preparationAuthStamp(input)
    if (!fresh) {
        preparation.close()
        item.preparation = null
        return null
    }
    // An External result stays attached to the item, while any other result is detached so it can
    // be taken only once.
    if (preparation is OrbPrepared.External) return preparation
    item.preparation = null
    return preparation
}
