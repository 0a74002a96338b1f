/*
 * Turns one HTTP response into either a redirect target or a bounded text body.
 */
package com.eldeza.app.data.download

import kotlin.jvm.internal.Ref

import okhttp3.HttpUrl
import okhttp3.Response

internal suspend fun fetchTextResult(
    response: Response,
    current: Ref.ObjectRef<HttpUrl>,
): Pair<HttpUrl?, String?>? {
    // A redirect is checked first and returns its target with null text.
    HlsDownloader.redirectTarget(response, current.element)
        ?.let { return it to null }
    // A failed response or missing body yields null rather than an error.
    if (!response.isSuccessful) return null
    val body = response.body ?: return null
    val text = HlsDownloader.readBoundedText(body.byteStream(), body.contentLength())
    return null to text
}
