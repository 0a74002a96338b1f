/*
 * Platforms for ParsedShare; parse matches recognizer platform names to these constants exactly.
 */
package com.eldeza.app.data.network

enum class SharePlatform { QUARK, UC, XUNLEI, BAIDU, C139, PAN123, PAN115, GUANGYA, ILANZOU, LANZOU, GITHUB }
