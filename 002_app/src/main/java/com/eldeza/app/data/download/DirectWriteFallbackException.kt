package com.eldeza.app.data.download

/**
 * 直写路径需降级时抛出。
 */
internal class DirectWriteFallbackException(message: String) : Exception(message)
