/*
 * Immutable account record whose login flag is private and readable only through isLoggedIn().
 */
package com.eldeza.app.ui.screens

data class DriveAccount(
    val id: String,
    val name: String,
    val description: String,
    val avatarText: String,
    private val isLoggedIn: Boolean = false
) {
    fun isLoggedIn(): Boolean = isLoggedIn
}
