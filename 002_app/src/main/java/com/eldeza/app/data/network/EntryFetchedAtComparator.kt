/*
 * Orders response-cache map entries by each entry's fetchedAt value, ascending, so the
 * earliest-fetched entry sorts first.
 */
package com.eldeza.app.data.network

internal class EntryFetchedAtComparator<T> : Comparator<Map.Entry<String, GitHubResponseCache.Entry<T>>> {
    override fun compare(
        a: Map.Entry<String, GitHubResponseCache.Entry<T>>,
        b: Map.Entry<String, GitHubResponseCache.Entry<T>>,
    ): Int = compareValues(a.value.fetchedAt, b.value.fetchedAt)
}
