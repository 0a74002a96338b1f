/*
 * An IOException that SourceProtectionInterceptor throws after pausing or restricting a source.
 */
package com.eldeza.app.data.network

import java.io.IOException

class SourceProtectionException(message: String) : IOException(message)
