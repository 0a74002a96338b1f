/*
 * Supplies a device id through a function object that always returns null.
 */
package com.eldeza.app.data.network

internal object GuangYaApiDeviceIdProvider : () -> String? { override fun invoke(): String? = null }
