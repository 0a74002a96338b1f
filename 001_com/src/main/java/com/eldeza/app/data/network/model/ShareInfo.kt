/*
 * Holds one share link with its passcode, ids, title, expiry type and optional warning.
 */
package com.eldeza.app.data.network.model

data class ShareInfo(
    val shareUrl: String,
    val passcode: String,
    val pwdId: String,
    val title: String,
    val expiredType: Int,
    val warning: String? = null
)
