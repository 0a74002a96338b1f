/*
 * Groups an app token, a uuid and a user id into one value visible only in this file.
 */
package com.eldeza.app.ui.viewmodel

private data class ILanzouCredential(
    val appToken: String,
    val uuid: String,
    val userId: String,
)
