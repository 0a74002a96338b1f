/*
 * Groups a share id with its stoken and title as one immutable value.
 */
package com.eldeza.app.data.network.model

data class ShareSession(
    val shareId: String,
    val stoken: String,
    val title: String
)
