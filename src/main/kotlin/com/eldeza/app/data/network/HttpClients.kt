package com.eldeza.app.data.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * 应用共享的 OkHttp 客户端：[apiClient] 用于接口与页面请求，[downloadClient] 用于文件下载。
 * 两者共用连接池与线程池；调用方要改配置时用 `newBuilder()` 派生，派生客户端保留这里加的拦截器。
 *
 * 替身：系统属性 `yunx.standin`（未设置时读环境变量 `YUNX_STANDIN`）给出本机替身服务的基址
 * （如 `http://127.0.0.1:18080`），只在建客户端时读一次。设置后，这里建的每个客户端都把目标主机
 * 不是本机回环地址的请求改发到替身（换掉协议、主机、端口，保留路径与查询），原主机放在
 * [STANDIN_HOST_HEADER] 里，替身据此分派站点；本机回环地址的请求原样发出。
 */
object HttpClients {
    /** 替身据此请求头得知原请求的主机。 */
    const val STANDIN_HOST_HEADER = "X-Standin-Host"

    /** 替身基址；null 表示请求发往真实主机。 */
    val standIn: HttpUrl? = (
        System.getProperty("yunx.standin")?.takeIf { it.isNotBlank() }
            ?: System.getenv("YUNX_STANDIN")?.takeIf { it.isNotBlank() }
        )?.toHttpUrlOrNull()

    private val base: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val api: OkHttpClient by lazy { build(base.newBuilder(), SourceProtectionInterceptor()) }

    private val download: OkHttpClient by lazy {
        build(base.newBuilder().readTimeout(60, TimeUnit.SECONDS), SourceProtectionInterceptor(network = true))
    }

    /** 接口请求用：来源保护会识别限流与风控响应并暂停该来源。 */
    fun apiClient(): OkHttpClient = api

    /** 文件下载用：只检查来源是否已暂停，不读取响应体。 */
    fun downloadClient(): OkHttpClient = download

    /** The stand-in rewrite goes last, so the source protection still sees the real host. */
    private fun build(builder: OkHttpClient.Builder, protection: Interceptor): OkHttpClient =
        builder.addInterceptor(protection)
            .apply { standIn?.let { addInterceptor(StandInInterceptor(it)) } }
            .build()

    private fun isLoopback(host: String): Boolean =
        host == "localhost" || host == "::1" || host == "[::1]" || host.startsWith("127.")

    /**
     * Sends a request for an outside host to the stand-in, and hands back the response as if it came
     * from that host: `response.request.url` and a `Location` header name the real host again.
     * The stand-in writes a redirect to another host as `/__standin/<scheme>/<host>/<path>` on itself,
     * so OkHttp follows it to the stand-in and it is mapped back here.
     */
    private class StandInInterceptor(private val standIn: HttpUrl) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            if (isLoopback(original.url.host)) return chain.proceed(original)
            val sent = original.newBuilder()
                .url(
                    original.url.newBuilder()
                        .scheme(standIn.scheme).host(standIn.host).port(standIn.port)
                        .build(),
                )
                .header(STANDIN_HOST_HEADER, original.url.host)
                .build()
            val response = chain.proceed(sent)
            val servedUrl = response.request.url
            val builder = response.newBuilder()
                .request(response.request.newBuilder().url(realUrl(servedUrl, original.url)).removeHeader(STANDIN_HOST_HEADER).build())
            response.header("Location")?.let { servedUrl.resolve(it) }?.let { builder.header("Location", realUrl(it, original.url).toString()) }
            return builder.build()
        }

        private fun realUrl(url: HttpUrl, original: HttpUrl): HttpUrl {
            if (url.host != standIn.host || url.port != standIn.port) return url
            val segments = url.pathSegments
            if (segments.size >= 3 && segments[0] == "__standin") {
                return HttpUrl.Builder().scheme(segments[1]).host(segments[2])
                    .encodedPath("/" + url.encodedPathSegments.drop(3).joinToString("/"))
                    .encodedQuery(url.encodedQuery)
                    .build()
            }
            return original.newBuilder().encodedPath(url.encodedPath).encodedQuery(url.encodedQuery).build()
        }
    }
}
