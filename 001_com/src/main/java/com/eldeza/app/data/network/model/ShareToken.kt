/*
 * Carries an stoken, a title and firstFid together as one immutable value.
 */
package com.eldeza.app.data.network.model

data class ShareToken(
    val stoken: String,
    val title: String,
    val firstFid: String
)
