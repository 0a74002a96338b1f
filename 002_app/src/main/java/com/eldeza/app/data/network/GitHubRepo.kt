/*
 * Holds one repository's fields and derives the owner from the part of fullName before the first
 * slash.
 */
package com.eldeza.app.data.network

data class GitHubRepo(
    val name: String,
    val fullName: String,
    val description: String?,
    val fork: Boolean,
    val parentFullName: String?,
    val defaultBranch: String,
    val language: String? = null,
    val updatedAt: String? = null,
    val pushedAt: String? = null,
) {
    val owner: String
        get() {
            val idx = fullName.indexOf('/')
            // For "a/b" the owner is "a"; with no slash, or a slash at index 0, the whole fullName
            // is returned.
            return if (idx > 0) fullName.substring(0, idx) else fullName
        }
}
