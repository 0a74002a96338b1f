package com.eldeza.app.data.download

/**
 * 直写下载需要回退时抛出的异常。
 */
class DirectWriteFallbackException(message: String) : Exception(message)
