/*
 * Talks to the GitHub REST API and keeps what it learns locally. GitHubApi.get is the single
 * request path: it attaches the token from tokenStore, sends If-None-Match from
 * GitHubResponseCache, returns the cached body on 304 and stores the new body and ETag otherwise,
 * and turns failures into GitHubApiException after notifying onUnauthorized on 401. The public
 * methods parse those bodies into repository, tree, release and commit values.
 * GitHubCommitDateCache memoises commit dates per path, GitHubDownloadUrl prefixes download
 * addresses with a mirror, and GitHubTokenStore keeps the token encrypted in the misc preferences.
 */
package com.eldeza.app.data.network

import com.eldeza.app.AppContext
import com.eldeza.app.data.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** 发布附件：名称、字节数与下载地址。 */
data class GitHubAsset(val name: String, val size: Long, val downloadUrl: String)

/**
 * code holds the HTTP status, so callers such as getReadme can branch on 404.
 */
class GitHubApiException(val code: Int, message: String) : Exception(message)

/**
 * GitHub REST 客户端（api.github.com）：仓库、目录、README、发布、用户仓库、路径的最后提交时间、
 * 当前令牌的用户。令牌由 [tokenStore] 提供；服务器拒绝令牌（401）时调用 [onUnauthorized]。
 */
class GitHubApi(private val tokenStore: () -> String? = { GitHubTokenStore.get() }) {
    var onUnauthorized: (() -> Unit)? = null

    private suspend fun get(path: String, accept: String = "application/vnd.github+json"): String = withContext(Dispatchers.IO) {
        // The cache key includes the Accept header, so the raw README and JSON replies for one
        // path are cached separately.
        val key = "$accept $path"
        val cached = GitHubResponseCache.get(key)
        val request = Request.Builder().url("$BASE$path").header("Accept", accept)
            .header("X-GitHub-Api-Version", "2022-11-28")
            .apply { tokenStore()?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") } }
            .apply { cached?.etag?.let { header("If-None-Match", it) } }
            .build()
        // A 304 without a cached entry does not take the early return and, not being 2xx, ends up
        // in the failure branch below.
        HttpClients.apiClient().newCall(request).execute().use { resp ->
            if (resp.code == 304 && cached != null) return@use cached.value
            val body = resp.body?.string().orEmpty()
            // The callback runs before the exception is thrown, so listeners react even if the
            // caller swallows the error.
            if (resp.code == 401) onUnauthorized?.invoke()
            if (!resp.isSuccessful) {
                // The server's message is pulled from the body when it is JSON; otherwise it is
                // empty.
                val msg = runCatching { JSONObject(body).optString("message") }.getOrNull().orEmpty()
                throw GitHubApiException(resp.code, when (resp.code) {
                    401 -> "GitHub Token 无效或已过期"
                    403 -> "GitHub 接口访问受限（可能超出频率限制）：$msg"
                    404 -> "GitHub 上没有找到这个仓库或路径"
                    else -> "GitHub 请求失败（HTTP ${resp.code}）：$msg"
                })
            }
            // Every successful body is cached, with a null ETag if the header is absent.
            GitHubResponseCache.put(key, body, resp.header("ETag"))
            body
        }
    }

    /** 当前令牌对应的用户名；没有令牌或令牌无效时为 null。 */
    suspend fun getUserLogin(): String? {
        // Avoids an anonymous request to /user when there is no token.
        if (tokenStore().isNullOrBlank()) return null
        return runCatching { JSONObject(get("/user")).optString("login").ifBlank { null } }.getOrNull()
    }

    // Throws GitHubApiException with code 404 for an unknown repository.
    suspend fun getRepo(owner: String, repo: String): GitHubRepo = repoOf(JSONObject(get("/repos/$owner/$repo")))

    // Only the first 100 repositories, most recently updated first, are returned.
    suspend fun listUserRepos(owner: String): List<GitHubRepo> =
        JSONArray(get("/users/$owner/repos?per_page=100&sort=updated")).objects().map(::repoOf)

    /** 目录 [path]（根目录为空串）在 [ref] 上的条目；type 为 file / dir。 */
    suspend fun listContents(owner: String, repo: String, path: String, ref: String): List<GitHubTreeEntry> =
        JSONArray(get("/repos/$owner/$repo/contents/${path.trim('/').replace("%", "%25").replace("#", "%23").replace("?", "%3F")}?ref=$ref")).objects().map {
            // A size of 0 is turned into null, which also covers directories.
            GitHubTreeEntry(it.getString("path"), it.getString("type"), it.getString("sha"), it.optLong("size").takeIf { s -> s > 0 })
        }

    /** 仓库 README 的 Markdown 原文；没有 README 时为 null。 */
    suspend fun getReadme(owner: String, repo: String): String? = try {
        get("/repos/$owner/$repo/readme", "application/vnd.github.raw")
    } catch (e: GitHubApiException) {
        // Only a 404 means no README; every other error is rethrown.
        if (e.code == 404) null else throw e
    }

    // Only the first 30 releases are read.
    suspend fun listReleases(owner: String, repo: String): List<GitHubRelease> =
        JSONArray(get("/repos/$owner/$repo/releases?per_page=30")).objects().map { r ->
            GitHubRelease(
                tagName = r.getString("tag_name"),
                name = r.optString("name").ifBlank { null },
                publishedAt = r.optString("published_at").ifBlank { null },
                assets = (r.optJSONArray("assets") ?: JSONArray()).objects().map {
                    // getString makes an asset without name or browser_download_url fail the whole
                    // listing.
                    GitHubAsset(it.getString("name"), it.optLong("size"), it.getString("browser_download_url"))
                },
                prerelease = r.optBoolean("prerelease"),
                draft = r.optBoolean("draft"),
            )
        }

    /** [path] 最后一次提交的时间（ISO 8601）；查不到时为 null。 */
    suspend fun lastCommitDate(owner: String, repo: String, path: String): String? =
        JSONArray(get("/repos/$owner/$repo/commits?per_page=1&path=${URLEncoder.encode(path, "UTF-8")}")).objects().firstOrNull()
            ?.optJSONObject("commit")?.optJSONObject("committer")?.optString("date")?.ifBlank { null }

    // description and language use an explicit isNull check so a JSON null yields null regardless
    // of how optString renders it.
    private fun repoOf(o: JSONObject) = GitHubRepo(
        name = o.getString("name"),
        fullName = o.getString("full_name"),
        description = o.optString("description").takeUnless { o.isNull("description") || it.isBlank() },
        fork = o.optBoolean("fork"),
        parentFullName = o.optJSONObject("parent")?.optString("full_name"),
        defaultBranch = o.optString("default_branch", "main"),
        language = o.optString("language").takeUnless { o.isNull("language") || it.isBlank() },
        updatedAt = o.optString("updated_at").ifBlank { null },
        pushedAt = o.optString("pushed_at").ifBlank { null },
    )

    // Throws if any element is not a JSON object.
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    companion object {
        const val BASE = "https://api.github.com"
    }
}

/**
 * GitHub 接口应答的缓存：按请求存应答与 ETag，下次带 If-None-Match 再问，304 时用缓存（不计入频率限制）；
 * 超过容量时丢掉最早取到的一条。
 */
object GitHubResponseCache {
    /**
     * fetchedAt records when the entry was stored, in epoch milliseconds.
     */
    class Entry<T>(val value: T, val etag: String?, val fetchedAt: Long)

    /**
     * At most 200 entries stay after any put.
     */
    private const val CAPACITY = 200
    private val entries = HashMap<String, Entry<String>>()

    /**
     * get and put lock the same object, so the map is never read while another thread changes it.
     */
    @Synchronized
    fun get(key: String): Entry<String>? = entries[key]

    @Synchronized
    fun put(key: String, value: String, etag: String?) {
        entries[key] = Entry(value, etag, System.currentTimeMillis())
        // Replacing an existing key does not grow the map; only a new key past 200 triggers the
        // removal of one entry chosen by EntryFetchedAtComparator.
        if (entries.size > CAPACITY) entries.entries.minWithOrNull(EntryFetchedAtComparator())?.let { entries.remove(it.key) }
    }
}

/** 同一路径的最后提交时间只问一次。 */
object GitHubCommitDateCache {
    /**
     * Keyed by owner, repo and path joined with slashes.
     */
    private val dates = java.util.concurrent.ConcurrentHashMap<String, String>()

    suspend fun get(owner: String, repo: String, path: String, api: GitHubApi): String? {
        val key = "$owner/$repo/$path"
        // Concurrent first calls for one key may both query GitHub; the later result overwrites
        // the earlier.
        dates[key]?.let { return it }
        // Only non-null dates are stored, so failures and paths without commits are queried again
        // next time.
        return runCatching { api.lastCommitDate(owner, repo, path) }.getOrNull()?.also { dates[key] = it }
    }
}

/** 给 GitHub 文件地址加上镜像前缀（前缀为空时原样返回）。 */
object GitHubDownloadUrl {
    /**
     * A blank prefix or a url that already starts with the prefix is returned unchanged; otherwise
     * a prefix "P/" and url "U" give "P/U".
     */
    fun mirrorUrl(url: String, prefix: String): String =
        if (prefix.isBlank() || url.startsWith(prefix)) url else prefix.trimEnd('/') + "/" + url
}

/**
 * GitHub 令牌：与账号凭证用同一把密钥加密后存放在本机设置里。
 */
object GitHubTokenStore {
    /**
     * The same string is both the preferences key and the name handed to the cipher.
     */
    private const val KEY = "github_token"

    /**
     * The getter treats a missing, blank or undecryptable value as no token; the setter trims,
     * encrypts non-empty values and writes an empty string for null or blank, which the getter
     * then reads as absent.
     */
    @get:JvmName("currentToken") @set:JvmName("storeToken")
    var token: String?
        get() = AppContext.miscPrefs.get<String?>(KEY, null)?.takeIf { it.isNotBlank() }
            ?.let { runCatching { AppDatabase.get().cipher.decrypt(it, KEY) }.getOrNull() }
        set(value) = AppContext.miscPrefs.put(KEY, value?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { AppDatabase.get().cipher.encrypt(it, KEY) }.orEmpty())

    fun get(): String? = token
    fun getToken(): String? = token
    fun setToken(value: String?) { token = value }
    /**
     * Each call decrypts the stored value again, and a value that fails to decrypt counts as no
     * token.
     */
    fun hasToken(): Boolean = token != null
    fun clear() { token = null }
}
